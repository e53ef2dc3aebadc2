/*
 * Plays an internet radio stream on one dedicated high-priority thread, using either the platform
 * MediaPlayer or a native decoder that feeds PCM into an AudioTrack, chosen by a check on the URL.
 * The station name and URL are read from shared preferences at creation and again on every
 * set-source broadcast. That broadcast ends the current playback loop and makes the thread start a
 * new pass with the new URL. Broadcasts registered in onCreate drive the service: source changes,
 * activity resume, stop requests, and phone-state changes, which mute output during calls. Each
 * state change is broadcast as an audio-state code, and a failure or the end of the thread stops
 * the service, which then restores the saved Wi-Fi sleep policy.
 */
package com.dorlerio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorlerio.MainFragmentActivity;
import com.dorlerio.R;
import com.dorlerio.log.Log;

public class RadioService extends Service{
	

	/**
	 * Keys for the PREFERENCE_NAME preferences and for intent extras. Only the station name and
	 * URL are read here, and the audio-state key names the extra carried by ACTION_AUDIOSTATE
	 * broadcasts.
	 */
	public final static String PS_KEY_SCROLLPOS = "scrollposition";
	public final static String PS_KEY_STATIONNAME = "stationname";
	public final static String PS_KEY_STATIONPHONESNUMBER = "stationphonesnumber";
	public final static String PS_KEY_STATIONURL = "stationurl";
	public final static String PS_KEY_IMAGEURL = "imageurl";
	public final static String PS_KEY_ARTICLEURL  = "articleurl";
	public final static String PS_KEY_ARTICLETITLE = "articletitle";
	public final static String PS_KEY_ARTICLETEXT  = "articletext"; 
	public final static String PS_KEY_ACTIVITYRESUMED = "activityresumed";
	public final static String PS_KEY_CONTROLSBLOCKED = "controlsblocked";
	public final static String PS_KEY_AUDIOSTATE      = "audiostate";
	public final static String PS_KEY_STATIONIMAGE = "stationimage";
	public final static String PS_KEY_STATIONPHONE = "stationphone";
	public final static String PS_KEY_STATIONID = "stationis";
	
	// audio states
	public static final int AUDIOSTATE_PREPARING = 2000;
	public static final int AUDIOSTATE_PLAYINGBACK = 2001;
	public static final int AUDIOSTATE_CONNECTIONPROBLEMS = 2002;
	public static final int AUDIOSTATE_INTERNALERROR = 2003;
	public static final int AUDIOSTATE_INTERNALERRORONSTART = 2005;
	public static final int AUDIOSTATE_IDLE = 2006;
	
	public static final String PREFERENCE_NAME = "comghanawebradio.pref";

	private ContentResolver mResolver;
	private NotificationManager mNManager;
	
	/**
	 * The audio thread clears this at the start of each pass, so another pass runs only if
	 * onSetSource sets it again. It starts true so that the first pass runs.
	 */
	private volatile boolean mUpdateSource = true;
	private boolean mActivityIsResumed = true;
	
	// player's state
	private int mAudioState = AUDIOSTATE_PREPARING;
	
	
	// broadcast messages
	public static final String ACTION_SETSOURCE = "com.dorlerio.broadcastmessage.setsource";
	public static final String ACTION_ACTIVITYSTATE = "com.dorlerio.broadcastmessage.activitystate";
	public static final String ACTION_STOPSERVICE = "com.dorlerio.broadcastmessage.stopservice";
	public static final String ACTION_AUDIOSTATE = "com.dorlerio.broadcastmessage.audiostate";
	
	/**
	 * Written on the receiver's thread and read by the audio thread, which mutes output whenever
	 * this is not CALL_STATE_IDLE. Its default of 0 equals CALL_STATE_IDLE, so playback starts
	 * unmuted.
	 */
	private volatile int mPhoneState;
	
	// decoder/player variables
	private String mCurrentStationName = "";
	/**
	 * Volatile because onSetSource writes it while the audio thread reads it and rewrites it when
	 * resolving redirect-style links.
	 */
	private volatile String mCurrentStationUrl = "";

	private final IBinder mBinder = new LocalBinder();
	private ServiceBroadcastReceiver mReceiver;

	private int mWiFiPolicy;
	private AudioManager mAm;
	private AudioTrack mTrack;
	private int mMinBufferSize;
	private byte[] mOutbuff;
	/**
	 * One id is used for every notify and cancel, so at most one station notification exists at a
	 * time.
	 */
	private static final int IDN_CURRENTSTATION = 1000;
	private Notification mNotification;
	
	// calls self destroy
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message aMsg) 
		{
			// handleSelfDestroy calls this method directly instead of posting a message. stopSelf
			// therefore runs at once on the calling thread, normally the audio thread.
			if (MSG_SELFDESTROY == aMsg.what)
			{
				stopSelf();
			}
		}
	};
	
	public static final int MSG_SELFDESTROY = 500;
	/**
	 * Created lazily by handleSelfDestroy and reused on every later call.
	 */
	private Message mMessage;
		
	@Override
	public IBinder onBind(Intent intent) {	
		// Clients in the same process use LocalBinder to get this instance and call its public
		// methods.
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		
		SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);

		// An empty URL is kept as is; the player path that runs with it then reports the outcome
		// through the audio state.
		mCurrentStationName = pref.getString(PS_KEY_STATIONNAME, "");
		mCurrentStationUrl = pref.getString(PS_KEY_STATIONURL, "");
		
		mAm = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		mAm.setSpeakerphoneOn(false);
		mAm.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_HEADSET, 0);
		
		mReceiver = new ServiceBroadcastReceiver(this);
	
		IntentFilter _if = new IntentFilter();
		_if.addAction(ACTION_SETSOURCE);
		_if.addAction(ACTION_ACTIVITYSTATE);
		_if.addAction(ACTION_STOPSERVICE);
		_if.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		
		// Unregistered in onDestroy; the service's own handlers receive all four actions through
		// ServiceBroadcastReceiver.
		registerReceiver(mReceiver, _if);

		mResolver = getContentResolver();
		// Saves the current Wi-Fi sleep policy (0 if unset), then forces it to never sleep while
		// the service lives. onDestroy writes the saved value back.
		mWiFiPolicy = Settings.System.getInt(mResolver, android.provider.Settings.System.WIFI_SLEEP_POLICY, 0);
		Settings.System.putInt(mResolver, android.provider.Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);

		mNManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		
		mAudioThread = new Thread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Each pass plays one URL until its loop flag is cleared or it fails.
						// onSetSource sets mUpdateSource before stopping the loop, so the while
						// check sees it and starts a new pass with the new URL.
						while (mUpdateSource)
						{
							mAudioThreadRunning = true;
							mUpdateSource = false;

							mAudioState = AUDIOSTATE_PREPARING;
				
							// A URL that passes checkUrlForException goes to MediaPlayer; every
							// other URL goes to the native decoder.
							if (MediaStreamUtils.checkUrlForException(mCurrentStationUrl)) {
								Log.d(TAG, "MediaPlayer");
								audio_proc_mediaplayer();
							} else {
								Log.d(TAG, "FFmpeg");
								audio_proc_ffmpeg();
							}
						}
		
						// Reached only when no new source was requested. The idle state is
						// broadcast and the service stops itself from this thread.
						mAudioState = AUDIOSTATE_IDLE;
						
						// broadcast current audio state
						Intent i = new Intent();
						i.setAction(RadioService.ACTION_AUDIOSTATE);
						i.putExtra(RadioService.PS_KEY_AUDIOSTATE, mAudioState);
						sendBroadcast(i);
						
						Log.d(TAG, "Audiostate: " + mAudioState);

						handleSelfDestroy();
					}
				});
		
		// Started here, so playback begins as soon as the service is created, using the URL stored
		// in preferences.
		mAudioThread.setPriority(Thread.MAX_PRIORITY);
		mAudioThread.start();

		Log.d(TAG, "OnCreate: " + mCurrentStationName + "|" + mCurrentStationUrl);

	}

	@Override
	public void onDestroy() {

		// Clears both loop flags so the audio thread leaves its playback loop without starting
		// another pass. The thread is not joined here.
		onStopService();

		unregisterReceiver(mReceiver);
	
		// Removes the ongoing notification that showNotification posted.
		mNManager.cancel(IDN_CURRENTSTATION);
		
		// revert wi-fi policy to previous
		Settings.System.putInt(mResolver, android.provider.Settings.System.WIFI_SLEEP_POLICY, mWiFiPolicy);
	}
	
	
	public void showNotification() {
		// Set the icon, scrolling text and timestamp
		CharSequence text = mCurrentStationName;

		// Cancels the old notification first so the new station name replaces it.
		mNManager.cancel(IDN_CURRENTSTATION);
		
		mNotification = new Notification(R.drawable.ic_launcher, null,
				System.currentTimeMillis());
		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainFragmentActivity.class), 0);
		// Set the info for the views that show in the notification panel.
		mNotification.setLatestEventInfo(this,
				getText(R.string.app_name),
				text, contentIntent);

		// Ongoing and no-clear, so the user cannot swipe it away; only the cancel calls here
		// remove it.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_NO_CLEAR;
		
		
		mNManager.notify(IDN_CURRENTSTATION, mNotification);
	}
	
	/**
	 * Broadcast the current audio state
	 */
	private void sendAudioState() {
		// send audio state status to activity
		Intent i = new Intent();
		i.setAction(RadioService.ACTION_AUDIOSTATE);
		i.putExtra(RadioService.PS_KEY_AUDIOSTATE, mAudioState);
		sendBroadcast(i);
		
		Log.d(TAG, "Audiostate: " + mAudioState);
	}

	private MediaPlayer mMediaPlayer;
	private Thread mAudioThread;
	private volatile boolean mAudioThreadRunning;
	private float mMaxVolume;
	private boolean mAudioMute = true;

	/**
	 * MediaPlayer path: it checks the stream, resolves a Shoutcast URL, prepares and starts the
	 * player, then polls it until the loop flag is cleared. Each failure broadcasts a connection
	 * problem and stops the service.
	 */
	private void audio_proc_mediaplayer() {

		if (!MediaStreamUtils.checkStream(mCurrentStationUrl)) {
			mAudioState = AUDIOSTATE_CONNECTIONPROBLEMS;
			sendAudioState();
			handleSelfDestroy();
			return;
		}
		
		// The resolved URL replaces the field, so the log and any later pass use it.
		mCurrentStationUrl = MediaStreamUtils.extractShoutcastUrl(mCurrentStationUrl);
		Log.d(TAG, "Url: " + mCurrentStationUrl);

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mMediaPlayer.setDataSource(mCurrentStationUrl);
			// prepare blocks the audio thread until the stream is ready or throws, and a throw is
			// handled by the catch below.
			mMediaPlayer.prepare();
			mMediaPlayer.setVolume(1.0f, 1.0f);
			mAudioMute = false;
			mMediaPlayer.start();
		} catch (final Exception e) {
			Log.e(TAG, "Exception on MediaPlayer start: " + e);
			try {
				mMediaPlayer.release();
			} catch (final Exception e2) {
				
			}
			mMediaPlayer = null;

			mAudioState = AUDIOSTATE_CONNECTIONPROBLEMS;
			sendAudioState();
			handleSelfDestroy();
			
			return;
		}
		
		mAudioState = AUDIOSTATE_PLAYINGBACK;
		showNotification();
		sendAudioState();

		// Polls roughly every millisecond to apply call muting and to notice that playback has
		// ended on its own.
		while (mAudioThreadRunning)
		{
			if ((mPhoneState == TelephonyManager.CALL_STATE_IDLE) && mAudioMute)
			{
				mMediaPlayer.setVolume(1.0f, 1.0f);

				mAudioMute = false;
			}
			
			if ((mPhoneState != TelephonyManager.CALL_STATE_IDLE) && !mAudioMute )
			{
				mMediaPlayer.setVolume(0.0f, 0.0f);
				
				mAudioMute = true;
			}

			// A player that stops by itself, for example at end of stream or on a network error,
			// is reported as a connection problem.
			if (!mMediaPlayer.isPlaying())
			{
				Log.e(TAG, "MediaPlayer Has stopped for some reason");
				try {
					mMediaPlayer.release();
				} catch (final Exception e) {
				}
				mMediaPlayer = null;
				
				mAudioState = AUDIOSTATE_CONNECTIONPROBLEMS;
				sendAudioState();
				handleSelfDestroy();

				return;
			}

			try {
				Thread.sleep(1);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
		// cleanup
		
		try {
			// Normal exit after the loop flag was cleared; the player is released and no state is
			// broadcast here.
			mMediaPlayer.release();
		} catch (final Exception e) {
			
		}
		
		mMediaPlayer = null;
		
	
	}
	
	/**
	 * Native path: it resolves mms and .asx links, opens the decoder (retrying once with an mmsh
	 * scheme), then builds a streaming AudioTrack from the decoder's sample rate and channel
	 * count. It then decodes into mOutbuff and writes to the track until the loop flag is cleared
	 * or decoding fails.
	 */
	private void audio_proc_ffmpeg()
	{
		// if URL starts with 'mms'
		if (mCurrentStationUrl.startsWith("mms"))
		{
			// parse special URL to streaming URL
			mCurrentStationUrl = MediaStreamUtils.parseMmsUrl(this, mCurrentStationUrl);
			Log.d(TAG, "MMS ref: " + mCurrentStationUrl);
		}

		// if URL ends with '.asx'
		if ((null != mCurrentStationUrl) && mCurrentStationUrl.endsWith(".asx"))
		{
			// parse special URL to streaming URL
			mCurrentStationUrl = MediaStreamUtils.parseAsxUrl(this, mCurrentStationUrl);
			Log.d(TAG, "ASX ref: " + mCurrentStationUrl);
		}

		// a link that could not be followed leaves no stream to open
		if (null == mCurrentStationUrl)
		{
			mAudioState = AUDIOSTATE_CONNECTIONPROBLEMS;
			sendAudioState();
			handleSelfDestroy();
			return;
		}
		
		// Only 0 is treated as success.
		final int _res1 = initDecoder(mCurrentStationUrl);
		
		Log.d(TAG, "Init code1: " + _res1);
		
		if (0 != _res1)
		{
			// compose proper mms link for mms protocol
			
			if (mCurrentStationUrl.startsWith("https://"))
			{
				mCurrentStationUrl = mCurrentStationUrl.replaceFirst("https", "mmsh");
			} else if (mCurrentStationUrl.startsWith("http://"))
			{
				mCurrentStationUrl = mCurrentStationUrl.replaceFirst("http", "mmsh");
			}
			
			Log.d(TAG, "Modified URL: " + mCurrentStationUrl);
			
			final int _res = initDecoder(mCurrentStationUrl);
			
			Log.d(TAG, "Init code2: " + _res);
			
			if (0 != _res)
			{
			
				// A second failure of -2 is reported as a connection problem; any other code
				// counts as an internal error on start.
				if (-2 == _res)
				{
					mAudioState = AUDIOSTATE_CONNECTIONPROBLEMS;
				} else {
					mAudioState = AUDIOSTATE_INTERNALERRORONSTART;
				}
				sendAudioState();
					
				Log.e(TAG, "Error on decoder init: " + _res);

				handleSelfDestroy();

				return;
			}
		}
		
		// One fixed 400000-byte buffer serves as both the decode target and the AudioTrack buffer
		// size.
		mMinBufferSize = 400000;

		mOutbuff = new byte[mMinBufferSize];
		final int _samplerate = getSampleRate();
		
		// Exactly 2 channels gives stereo; any other count is played as mono.
		final int _chlayout = (2 == getChannelsNumber()) ? 
				AudioFormat.CHANNEL_OUT_STEREO :
				AudioFormat.CHANNEL_OUT_MONO;
	

		
		// Only logged; the track always uses 16-bit PCM.
		final int _format   = getSampleFormat();
		// create new audio track for current session
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
								_samplerate,
								_chlayout,
								AudioFormat.ENCODING_PCM_16BIT,
								mMinBufferSize,
								AudioTrack.MODE_STREAM);
		


		mMaxVolume = AudioTrack.getMaxVolume();
	
		mTrack.setStereoVolume(1.0f, 1.0f);
		mAudioMute = false;

		Log.d(TAG, "Samplerate: " + _samplerate +
				 "; channels: " + _chlayout +
				 "; format: " + _format);
		
		mTrack.play();	

		while (mAudioThreadRunning)
		{
		
			if ((mPhoneState == TelephonyManager.CALL_STATE_IDLE) && mAudioMute)
			{
				mTrack.setStereoVolume(1.0f, 1.0f);
				
				mAudioMute = false;
			}
			
			if ((mPhoneState != TelephonyManager.CALL_STATE_IDLE) && !mAudioMute )
			{
				mTrack.setStereoVolume(0.0f, 0.0f);
				
				mAudioMute = true;
			}
			
			
			// The result is used as the number of bytes placed in mOutbuff, and a negative value
			// means decoding failed.
			final int _nread = decodeStream(mOutbuff, mOutbuff.length);
			
			Log.d(TAG, "Decoded: " + _nread);
			// show notification once playback starts

			if (_nread >= 0)
			{
				// The first successful decode after preparing switches to the playing state, shows
				// the notification and broadcasts the change once.
				if (AUDIOSTATE_PLAYINGBACK != mAudioState)
				{
					mAudioState = AUDIOSTATE_PLAYINGBACK;

					showNotification();
					
					sendAudioState();
				} 
			} else {
				// The teardown runs only on the first failure, and it returns, so the release code
				// after the loop is not reached twice.
				if (AUDIOSTATE_CONNECTIONPROBLEMS != mAudioState)
				{
					destroyDecoder();
					mTrack.pause();
					mTrack.flush();
					mTrack.stop();
					mTrack.release();
					mTrack = null;
					mOutbuff = null;
					
					mAudioState = AUDIOSTATE_CONNECTIONPROBLEMS;
				
					sendAudioState();
					
					handleSelfDestroy();

					return;
				}
			}
			
			int i = 0;
				
			final int _wstep = 5000;
			// never write past the decoded data
			int _tw = Math.min(_wstep, _nread);
				
			while (i < _nread)
			{
				i += mTrack.write(
								mOutbuff,
								i,
								_tw);
				if ((_nread - i) < _wstep)
				{
					_tw = _nread - i;
				}
					
				// Muting is rechecked between chunks so a call silences output without waiting for
				// the whole buffer.
				if ((mPhoneState == TelephonyManager.CALL_STATE_IDLE) && mAudioMute)
				{
					mTrack.setStereoVolume(1.0f, 1.0f);
					
					mAudioMute = false;
				}
				
				if ((mPhoneState != TelephonyManager.CALL_STATE_IDLE) && !mAudioMute )
				{
					mTrack.setStereoVolume(0.0f, 0.0f);
					
					mAudioMute = true;
				}
			}
				
			try {
				Thread.sleep(1);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
			
	
		// stop player and release resources
		destroyDecoder();	
		
		mTrack.pause();
		mTrack.flush();
		mTrack.stop();
		mTrack.release();
		mTrack = null;
		mOutbuff = null;
		
	}
	
	
	
	/**
	 * The intent must carry extras, because getExtras() is used directly. On resume, the current
	 * state is re-sent so the activity can refresh its display.
	 */
	public void onActivityState(Intent intent) {
		
		// check for definite bundle into this intent
		
		if (intent.getExtras().containsKey(PS_KEY_ACTIVITYRESUMED))
		{
			mActivityIsResumed = intent.getExtras().getBoolean(PS_KEY_ACTIVITYRESUMED);
				

			if (mActivityIsResumed)
			{
				// broadcast current audio state
				Intent i = new Intent();
				i.setAction(RadioService.ACTION_AUDIOSTATE);
				i.putExtra(RadioService.PS_KEY_AUDIOSTATE, mAudioState);
				sendBroadcast(i);
			}
				
		}
	}
	
	public void onSetSource(Intent intent)
	{
		SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);

		mCurrentStationName = pref.getString(PS_KEY_STATIONNAME, "");
		mCurrentStationUrl = pref.getString(PS_KEY_STATIONURL, "");
		
		// This flag must be set before the loop flag is cleared, so the audio thread's outer while
		// sees a pending source when the current pass returns.
		mUpdateSource     = true;
		mAudioThreadRunning   = false;
		
		Log.d(TAG, "OnSetSource: " + mCurrentStationName + "|" + mCurrentStationUrl);

	}

	public void onPhoneStateChanged()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Read fresh from TelephonyManager; the broadcast's extras are not used.
		mPhoneState = tm.getCallState();
		
		Log.d(TAG, "Phone state: "+mPhoneState);
	}
	
	public void onStopService() {

		Log.d(TAG, "On Stop Service");
		
		mUpdateSource = false;
		mAudioThreadRunning   = false;
	
	}

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can get the instance through the
		 * binder.
		 */
		RadioService getService() {
			return RadioService.this;
		}
	}
	
	private void handleSelfDestroy()
	{
		if (null == mMessage)
		{
			mMessage = new Message();
		}
		
		mMessage.what = MSG_SELFDESTROY;
		// Runs synchronously through the handler's method, not through the message queue, so
		// stopSelf happens before this returns.
		mHandler.handleMessage(mMessage);
	}
	
	private static final String TAG = "ghanawebradioservice";
	
	// native methods declaration
	protected native int initDecoder(String url);
	protected native int   decodeStream(byte[] buff, int buffsize);
	protected native int   getSampleRate();
	protected native int   getChannelsNumber();
	protected native int   getSampleFormat();
	protected native int   destroyDecoder();
		
	static {
		// Loaded when the class loads, so the native decoder methods are bound before any instance
		// uses them.
		System.loadLibrary("gwr_native");
	}

}
