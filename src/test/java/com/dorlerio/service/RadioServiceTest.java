/*
 * Runs RadioService under Robolectric against local servers and records every audio state
 * broadcast in order, while AudioTrack output is paced in real time and its format captured. Each
 * test stores a station name and address in the service's preferences, creates the service, then
 * waits on states or on the captured format; tearDown destroys the service and waits for IDLE
 * before stopping the server. The last test calls MediaStreamUtils directly for its URL rules and
 * stream check.
 */
package com.dorlerio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorlerio.Backend;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver, read by until conditions.
	 */
	private final List<Integer> states = new CopyOnWriteArrayList<>();
	/**
	 * Written on the AudioTrack writing thread, read on the test thread.
	 */
	private volatile AudioFormat format;
	private Backend backend;
	private ServiceController<RadioService> service;

	@Before
	public void setUp() throws Exception {
		backend = new Backend();
		// A ten-second stereo tone at 22050 Hz is still playing when tests assert on it.
		backend.files.put("/tone.wav", Backend.wav(22050, 2, 10000));
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				states.add(intent.getIntExtra(RadioService.PS_KEY_AUDIOSTATE, 0));
			}
		}, new IntentFilter(RadioService.ACTION_AUDIOSTATE));
		ShadowAudioTrack.addAudioDataListener((track, pcm, audioFormat) -> format = audioFormat);
		// Both listeners run for every chunk: one records the format, one sleeps for its playing
		// time.
		Backend.playInRealTime();
	}

	@After
	public void tearDown() {
		if (null != service) {
			service.destroy();
			// Waiting for IDLE lets the service's background work end before the server stops.
			Backend.until(() -> states.contains(RadioService.AUDIOSTATE_IDLE));
		}
		backend.stop();
	}

	private void store(String name, String url) {
		// Name and address the service reads when created.
		context.getSharedPreferences(RadioService.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
				.putString(RadioService.PS_KEY_STATIONNAME, name).putString(RadioService.PS_KEY_STATIONURL, url).commit();
	}

	private void play(String name, String url) {
		store(name, url);
		service = Robolectric.buildService(RadioService.class).create();
	}

	private void send(String action) {
		// Every broadcast carries the activity-resumed flag set to true.
		context.sendBroadcast(new Intent(action).putExtra(RadioService.PS_KEY_ACTIVITYRESUMED, true));
	}

	@Test
	public void reachableStreamPlaysIntoTheAudioTrack() {
		play("Tone FM", backend.url("/tone.wav"));

		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_PLAYINGBACK));
		assertEquals(22050, format.getSampleRate());
		assertEquals(AudioFormat.CHANNEL_OUT_STEREO, format.getChannelMask());
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Tone FM", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification shows the station name and is marked ongoing.
		assertTrue(0 != (notification.flags & Notification.FLAG_ONGOING_EVENT));
	}

	@Test
	public void unreachableStreamIsAConnectionProblemAndNoAudioAnInternalError() throws Exception {
		// Started and stopped at once, so its port refuses connections.
		Backend gone = new Backend();
		gone.stop();
		play("Gone", gone.url("/tone.wav"));
		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_IDLE));
		// Exactly two states, then the service stops itself.
		assertEquals(List.of(RadioService.AUDIOSTATE_CONNECTIONPROBLEMS, RadioService.AUDIOSTATE_IDLE), states);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		states.clear();
		backend.files.put("/page.html", "<html><body>no audio here</body></html>".getBytes());
		// An HTML page reached over HTTP ends as an internal error on start.
		play("Page", backend.url("/page.html"));
		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_IDLE));
		assertEquals(List.of(RadioService.AUDIOSTATE_INTERNALERRORONSTART, RadioService.AUDIOSTATE_IDLE), states);

		// a playlist without a ref leaves no stream
		states.clear();
		// An .asx address whose body has no ref ends as a connection problem.
		backend.files.put("/error.asx", "<html><body>not found</body></html>".getBytes());
		play("Asx", backend.url("/error.asx"));
		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_IDLE));
		assertEquals(List.of(RadioService.AUDIOSTATE_CONNECTIONPROBLEMS, RadioService.AUDIOSTATE_IDLE), states);
	}

	@Test
	public void mmsAndAsxLinksAreFollowedToTheStream() {
		backend.files.put("/mono.wav", Backend.wav(8000, 1, 10000));
		backend.files.put("/list.asx", ("<asx version=\"3.0\"><entry><ref href=\"" + backend.url("/mono.wav")
				+ "\"/></entry></asx>").getBytes());
		backend.files.put("/live", ("[Reference]\nRef1=" + backend.url("/list.asx") + "\n").getBytes());
		// The mms address leads to a reference file, whose Ref1 leads to an ASX playlist, whose
		// ref leads to the mono tone; 8000 Hz mono output proves the whole chain was followed.
		play("Mms", backend.url("/live").replace("http", "mms"));

		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_PLAYINGBACK));
		assertEquals(8000, format.getSampleRate());
		assertEquals(AudioFormat.CHANNEL_OUT_MONO, format.getChannelMask());
	}

	@Test
	public void setSourceSwitchesAndStopServiceBroadcastEnds() {
		backend.files.put("/mono.wav", Backend.wav(8000, 1, 10000));
		play("Mono", backend.url("/mono.wav"));
		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_PLAYINGBACK));

		store("Tone FM", backend.url("/tone.wav"));
		send(RadioService.ACTION_SETSOURCE);
		// The switch shows as the captured sample rate changing to the stereo tone's 22050.
		Backend.until(() -> 22050 == format.getSampleRate());

		send(RadioService.ACTION_STOPSERVICE);
		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_IDLE));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void listedHostsPlayThroughMediaPlayerMutedDuringACall() {
		// The server drops the query, so the link below is answered from the root path.
		backend.files.put("/", "ICY 200 OK".getBytes());
		String stream = backend.url("/tone.mp3");
		// Lets the shadow player prepare this source: 600000 ms long, no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
		play("Cast", backend.url("/?http://www.makeavoice.com/shoutcast/tuneinlinks.php&host=127.0.0.1&port=")
				+ stream.substring(stream.lastIndexOf(':') + 1));

		// The player is a private field, read by reflection once the service has created it.
		Backend.until(() -> null != ReflectionHelpers.getField(service.get(), "mMediaPlayer"));
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(service.get(), "mMediaPlayer"));
		assertEquals(DataSource.toDataSource(stream), player.getDataSource());
		Backend.until(() -> 1.0f == player.getLeftVolume() && player.isReallyPlaying());
		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_PLAYINGBACK));
		assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// An off-hook call mutes the player to 0; idle restores 1.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		send(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		Backend.until(() -> 0.0f == player.getLeftVolume());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		send(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		Backend.until(() -> 1.0f == player.getLeftVolume());
	}

	@Test
	public void activityResumeIsAnsweredAndDestroyRestoresWifiPolicy() throws Exception {
		// Starts from the default policy; the service sets never while created and puts it back on
		// destroy.
		Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		play("Tone FM", backend.url("/tone.wav"));
		assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY));
		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_PLAYINGBACK));

		states.clear();
		// The service answers the activity-state broadcast with its current state again.
		send(RadioService.ACTION_ACTIVITYSTATE);
		Backend.until(() -> states.contains(RadioService.AUDIOSTATE_PLAYINGBACK));

		// Destroys the service now and clears the field so the later tearDown only stops the
		// server.
		tearDown();
		service = null;
		assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT, Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY));
	}

	@Test
	public void exceptionHostsAndShoutcastLinks() throws Exception {
		// Only http addresses of these hosts count as exceptions; the same host over mms and other
		// hosts do not.
		assertTrue(MediaStreamUtils.checkUrlForException("http://s1.primcast.com:8000/live"));
		assertTrue(MediaStreamUtils.checkUrlForException("http://radio.serverroom.us:5000"));
		assertFalse(MediaStreamUtils.checkUrlForException("mms://s1.primcast.com/live"));
		assertFalse(MediaStreamUtils.checkUrlForException("http://stream.example.org/live"));

		assertEquals("http://10.1.2.3:8002", MediaStreamUtils.extractShoutcastUrl(
				"http://www.makeavoice.com/shoutcast/tuneinlinks.php?name=x&host=10.1.2.3&port=8002"));
		assertEquals("http://stream.example.org/live", MediaStreamUtils.extractShoutcastUrl("http://stream.example.org/live"));

		// the check hangs up once it has looked
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> MediaStreamUtils.checkStream("http://127.0.0.1:" + server.getLocalPort() + "/live")).start();
			Socket client = server.accept();
			client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nICY".getBytes());
			client.setSoTimeout(5000);
			// read returns -1 only once the check closes its end; the 5000 ms timeout fails the
			// test if it never hangs up.
			while (-1 != client.getInputStream().read()) {
			}
		}
	}
}
