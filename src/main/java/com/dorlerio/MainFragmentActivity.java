/*
 * Hosts a radio player that swaps a station list screen and a station info screen in one
 * container, with a bottom button toggling between them. The station list is requested from
 * RadioListLoader once per activity instance, from the first onResume, and arrives through
 * showRadioStationsList or onStationsListNotAvailable. Whenever a station is chosen, it is written
 * to a private preferences file before the service is started or sent a setsource broadcast that
 * carries no extras. A controlsblocked flag in the same file is set with every play or stop
 * request and cleared in onAudioState, so play taps are ignored in between. The receiver
 * registered between onResume and onPause is built with this activity, and audio state and volume
 * changes come back through onAudioState and onVolumeChanged.
 */
package com.dorlerio;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorlerio.adapters.StationsListAdapter;
import com.dorlerio.log.Log;
import com.dorlerio.radiostation.RadioListLoader;
import com.dorlerio.radiostation.RadioStation;
import com.dorlerio.service.ActivityBroadcastReceiver;
import com.dorlerio.service.RadioService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class MainFragmentActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Id of the indeterminate progress dialog; this class only removes it, once the list has
	 * arrived or has failed.
	 */
	public static final int IDD_GETTINGSTATIONSLIST = 200;

	/**
	 * Values held by mCurrentFragment and accepted by switchToFragment; any other type is ignored
	 * there.
	 */
	public static final int FRAGMENT_LIST = 100;
	public static final int FRAGMENT_RADIOSTATION = 101;

	private static final String TAG = "gwactivity";

	/**
	 * Dialog ids built in onCreateDialog; each dialog is created on first show and reused
	 * afterwards.
	 */
	private static final int IDD_STATIONSLISTNOTAVAILABLE = 202;
	private static final int IDD_CONNECTIONPROBLEMS = 203;
	private static final int IDD_INTERNALERROR = 204;
	private static final int MSG_AFTERRESUME = 300;
	private static final int MENU_ID_QUIT = 400;

	/**
	 * Tags that let onCreate find the fragments again after the fragment manager restores them on
	 * recreation.
	 */
	private static final String FG_LIST_TAG = "list";
	private static final String FG_INFO_TAG = "info";

	private AlertDialog.Builder mBuilder;
	public ProgressDialog mProgressDialog = null;

	/**
	 * A copy of the loader's list; showStation indexes into it with the same positions the adapter
	 * shows.
	 */
	protected ArrayList<RadioStation> mStationsList;
	protected StationsListAdapter mAdapter;
	/**
	 * Stays null until a station is restored, defaulted or picked; onPlayClicked does nothing
	 * while it is null.
	 */
	protected RadioStation mSelectedStation;

	private RadioListLoader mRadioListLoader;

	private ActivityBroadcastReceiver mReceiver;
	private RadioInfoFragment mRadioInfoFragment;
	private RadioStationsFragment mRadioStationsFragment;

	private String mArticleUrl;
	private String mImageUrl;
	private String mArticleTitle;

	/**
	 * Set in onCreate and cleared by the first onResume, so the list is requested once per
	 * instance rather than on every resume.
	 */
	private boolean mRequestStationsList;
	private FragmentManager mFragmentManager;
	/**
	 * -1 until a fragment is shown or found visible after recreation.
	 */
	private int mCurrentFragment = -1;
	/**
	 * Set only by back and the quit menu item, so onDestroy kills the process only on those exits
	 * and not on recreation.
	 */
	private boolean mKillFlag = false;

	private int mAudioState;
	private boolean mFromSavedInstance = false;

	private Button mBtn1;
	private Button mBtn2;
	private Typeface mTf1;
	private Typeface mTf2;

	private ImageView mGhanaWebLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "OnCreate");

		// Window features have to be requested before setContentView, which is why this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.fragmentscontainer_layout);

		mTf1 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		mTf2 = Typeface
				.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

		mFragmentManager = getSupportFragmentManager();

		// On a fresh start the list fragment is added. After recreation the fragment manager has
		// already restored the fragments, so only the references and the current type are
		// recovered.
		if (null == savedInstanceState) {
			switchToFragment(FRAGMENT_LIST);
			Log.d(TAG, "Saved Instance: NULL");
		} else {
			Log.d(TAG, "Saved Instance: NOT NULL");
			mFromSavedInstance = true;
			mRadioInfoFragment = (RadioInfoFragment) mFragmentManager
					.findFragmentByTag(FG_INFO_TAG);
			mRadioStationsFragment = (RadioStationsFragment) mFragmentManager
					.findFragmentByTag(FG_LIST_TAG);

			if ((null != mRadioInfoFragment) && mRadioInfoFragment.isVisible()) {
				mCurrentFragment = FRAGMENT_RADIOSTATION;
			}

			// Checked second, so if both fragments report visible, the list wins; if neither does,
			// mCurrentFragment stays -1.
			if ((null != mRadioStationsFragment)
					&& mRadioStationsFragment.isVisible()) {
				mCurrentFragment = FRAGMENT_LIST;
			}
		}

		mBtn1 = (Button) findViewById(R.id.btn1);
		mBtn2 = (Button) findViewById(R.id.btn2);

		mGhanaWebLogo = (ImageView) findViewById(R.id.ghanaweblogo);

		mBtn1.setOnClickListener(this);
		mBtn2.setOnClickListener(this);
		mGhanaWebLogo.setOnClickListener(this);

		mBtn1.setTypeface(mTf1);
		mBtn2.setTypeface(mTf1);

		// Created once here but registered only while the activity is resumed.
		mReceiver = new ActivityBroadcastReceiver(this);

		mRequestStationsList = true;

		mRadioListLoader = new RadioListLoader(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "OnResume");

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorlerio.broadcastmessage.audiostate");
		// Besides the service's audio state, system volume changes are listened to so the info
		// screen's volume bar can follow them.
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");

		registerReceiver(mReceiver, filter);

		// Tells other components the activity is now in the foreground; onPause sends the same
		// action with false.
		Intent broadcast = new Intent();
		broadcast.setAction("com.dorlerio.broadcastmessage.activitystate");
		broadcast.putExtra("activityresumed", true);

		sendBroadcast(broadcast);

		if (mRequestStationsList) {
			mRequestStationsList = false;
			Message msg = new Message();
			msg.what = MSG_AFTERRESUME;

			// dispatchMessage calls handleMessage directly on this thread, so afterResume runs
			// before onResume returns.
			mHandler.dispatchMessage(msg);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// would throw.
		unregisterReceiver(mReceiver);

		Intent broadcast = new Intent();
		broadcast.setAction("com.dorlerio.broadcastmessage.activitystate");
		broadcast.putExtra("activityresumed", false);

		sendBroadcast(broadcast);

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only after back or quit has stopped the service is the whole process ended. A destroy
		// caused by recreation leaves it alive.
		if (mKillFlag) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onBackPressed() {
		mKillFlag = true;
		stopService();

		super.onBackPressed();
	}

	/**
	 * Each call builds a new fragment instance and replaces the container contents, so the
	 * previous fragment's state is not kept.
	 */
	protected void switchToFragment(int fragmentType) {
		if ((FRAGMENT_LIST != fragmentType)
				&& (FRAGMENT_RADIOSTATION != fragmentType)) {
			return;
		}

		// Skips the transaction while the activity is closing.
		if (isFinishing()) {
			return;
		}

		FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();

		switch (fragmentType) {
		case FRAGMENT_LIST:
			mRadioStationsFragment = new RadioStationsFragment();
			fragmentTransaction.replace(R.id.fragmentscontainer,
					mRadioStationsFragment, FG_LIST_TAG);
			// Allows the switch to commit even after state has been saved, since it can be
			// triggered from loader callbacks.
			fragmentTransaction.commitAllowingStateLoss();

			// When stations are already loaded, such as when coming back from the station screen,
			// the new list fragment gets the existing adapter.
			if ((null != mAdapter) && (null != mStationsList)) {
				mRadioStationsFragment.showList(mAdapter);
			}

			break;

		case FRAGMENT_RADIOSTATION:
			mRadioInfoFragment = new RadioInfoFragment();
			fragmentTransaction.replace(R.id.fragmentscontainer,
					mRadioInfoFragment, FG_INFO_TAG);
			fragmentTransaction.commitAllowingStateLoss();
			break;
		}

		mCurrentFragment = fragmentType;
	}

	public void showRadioStationsList(ArrayList<RadioStation> stationsList) {
		// ArrayList.clone copies the list but shares the RadioStation objects, so the loader's
		// list can change without changing what the adapter shows.
		mStationsList = (ArrayList<RadioStation>) stationsList.clone();

		Log.d(TAG,
				"ShowRadioStationsList: " + mStationsList.size() + "|"
						+ mFromSavedInstance);

		// The stored selection is read here for the restore branch below; the key "stationis" must
		// match the one used in every writer.
		SharedPreferences prefs = getSharedPreferences("comghanawebradio.pref",
				MODE_PRIVATE);
		String stationId = prefs.getString("stationis", "");
		String stationName = prefs.getString("stationname", "");
		String stationUrl = prefs.getString("stationurl", "");

		removeDialog(IDD_GETTINGSTATIONSLIST);

		mAdapter = new StationsListAdapter(MainFragmentActivity.this,
				R.layout.radiostation_item_layout, mStationsList, mTf1);

		// The visible list gets the adapter on a fresh start and after recreation alike.
		if (FRAGMENT_LIST == mCurrentFragment) {
			mRadioStationsFragment.showList(mAdapter);
		}

		if (mFromSavedInstance) {

			// A row matches only when it is a station, not a header, and its id, name and lower-cased
			// URL all equal the stored values. Stored URLs are always written lower-cased.
			for (RadioStation station : mStationsList) {
				if (station.getStationType() == RadioStation.RADIOSTATION) {
					if (station.getId().equals(stationId)
							&& station.getName().equals(stationName)
							&& station.getUrl().toLowerCase(Locale.ENGLISH)
									.equals(stationUrl)) {
						mSelectedStation = station;
						break;
					}
				}
			}

			return;
		}

		// On a fresh start the first station marked default is selected, stored and started. If
		// none is default, nothing is selected and the list, which got the adapter above, stays
		// shown.
		for (RadioStation station : mStationsList) {
			if (station.getStationType() == RadioStation.RADIOSTATION) {
				if (station.isDefault()) {
					mSelectedStation = station;

					SharedPreferences.Editor editor = prefs.edit();

					editor.putString("stationis", station.getId());
					editor.putString("stationname", station.getName());
					editor.putString("stationurl", station.getUrl()
							.toLowerCase(Locale.ENGLISH));
					editor.putString("stationimage",
							station.getImage());
					editor.putInt("stationphonesnumber", station
							.getPhones().size());

					// Phones are stored as a count plus numbered keys. Two phones give
					// stationphonesnumber 2, stationphone0 and stationphone1.
					for (int i = 0; i < station.getPhones().size(); i++) {
						editor.putString("stationphone" + String.valueOf(i), station.getPhones().get(i));
					}

					// Play taps are ignored until the service reports an audio state.
					editor.putBoolean("controlsblocked", true);

					// commit writes synchronously, so the selection is stored before the service
					// is started.
					editor.commit();

					startService();

					switchToFragment(FRAGMENT_RADIOSTATION);

					break;
				}
			}
		}
	}

	/**
	 * The article lives in the preferences, so it is stored even when no info fragment exists yet;
	 * an existing fragment is told to refresh.
	 */
	public void showArticle(String articleTitle, String imageUrl,
			String articleText, String articleUrl) {

		SharedPreferences prefs = getSharedPreferences("comghanawebradio.pref",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("articletitle", articleTitle);
		editor.putString("imageurl", imageUrl);
		editor.putString("articletext", articleText);
		editor.putString("articleurl", articleUrl);
		editor.commit();

		if (null != mRadioInfoFragment) {
			mRadioInfoFragment.updateArticle();
		}
	}

	public void showStation(int stationIndex) {
		// An index outside the list throws IndexOutOfBoundsException from ArrayList.get.
		mSelectedStation = mStationsList.get(stationIndex);

		Log.d(TAG, mSelectedStation.getImage());

		Log.d(TAG, "Changing radio station");
		SharedPreferences prefs = getSharedPreferences("comghanawebradio.pref",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("stationis", mSelectedStation.getId());
		editor.putString("stationname", mSelectedStation.getName());
		editor.putString("stationurl", mSelectedStation.getUrl()
				.toLowerCase(Locale.ENGLISH));
		editor.putString("stationimage", mSelectedStation.getImage());
		editor.putInt("stationphonesnumber", mSelectedStation
				.getPhones().size());

		for (int i = 0; i < mSelectedStation.getPhones().size(); i++) {
			editor.putString("stationphone" + String.valueOf(i), mSelectedStation.getPhones().get(i));
		}

		editor.putBoolean("controlsblocked", true);

		editor.commit();

		// A running service is redirected with the setsource broadcast rather than restarted; the
		// broadcast carries nothing, so the selection must already be committed.
		if (isServiceRunning()) {
			Intent broadcast = new Intent();
			broadcast
					.setAction("com.dorlerio.broadcastmessage.setsource");

			sendBroadcast(broadcast);
		} else {
			startService();
		}

		switchToFragment(FRAGMENT_RADIOSTATION);
	}

	public void afterResume() {
		Log.d(TAG, "AfterResume");

		// The flag tells the loader whether this instance was recreated, which
		// showRadioStationsList also uses to skip auto-starting.
		mRadioListLoader.requestStationsList(mFromSavedInstance);
	}

	public void onAudioState(Intent intent) {

		SharedPreferences prefs = getSharedPreferences("comghanawebradio.pref",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Any reported state unblocks the play button, including error states.
		editor.putBoolean("controlsblocked", false);
		editor.commit();

		Bundle data = intent.getExtras();

		// Bundle.getInt returns 0 when the key is missing.
		mAudioState = data.getInt("audiostate");

		Log.d(TAG, "Audio state: " + mAudioState);

		// Preparing and playing back are the active states reported by the service
		if ((RadioService.AUDIOSTATE_PLAYINGBACK == mAudioState)
				|| (RadioService.AUDIOSTATE_PREPARING == mAudioState)) {
			if (null != mRadioInfoFragment) {
				mRadioInfoFragment
						.setPlayButtonDrawable(R.drawable.ic_action_pause);
			}
		} else {
			if (null != mRadioInfoFragment) {
				mRadioInfoFragment
						.setPlayButtonDrawable(R.drawable.ic_action_play);
			}
		}

		// Both error dialogs are non-cancelable and closed only by their OK buttons.
		if (RadioService.AUDIOSTATE_CONNECTIONPROBLEMS == mAudioState) {
			showDialog(IDD_CONNECTIONPROBLEMS);
		}

		if (RadioService.AUDIOSTATE_INTERNALERRORONSTART == mAudioState) {
			showDialog(IDD_INTERNALERROR);
		}
	}

	public void onPlayClicked(ImageButton button) {
		SharedPreferences prefs = getSharedPreferences("comghanawebradio.pref",
				MODE_PRIVATE);
		boolean controlsBlocked = prefs.getBoolean("controlsblocked",
				false);

		// Taps are ignored while a request is pending or before any station is selected.
		if (controlsBlocked || (null == mSelectedStation)) {
			return;
		}

		// Starts or switches when the service is not running or is on another station; otherwise
		// the tap stops playback.
		if (!isStationPlayed(mSelectedStation)) {
			Log.d(TAG, "Changing radio station");

			// The icon changes at once. onAudioState later sets it from the state the service
			// actually reports.
			button.setImageResource(R.drawable.ic_action_pause);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("stationis", mSelectedStation.getId());
			editor.putString("stationname", mSelectedStation.getName());
			editor.putString("stationurl", mSelectedStation.getUrl()
					.toLowerCase(Locale.ENGLISH));
			editor.putString("stationimage", mSelectedStation.getImage());
			editor.putInt("stationphonesnumber", mSelectedStation
					.getPhones().size());

			for (int i = 0; i < mSelectedStation.getPhones().size(); i++) {
				editor.putString("stationphone" + String.valueOf(i), mSelectedStation.getPhones().get(i));
			}

			editor.putBoolean("controlsblocked", true);

			editor.commit();

			if (isServiceRunning()) {
				Intent broadcast = new Intent();
				broadcast
						.setAction("com.dorlerio.broadcastmessage.setsource");
				sendBroadcast(broadcast);
			} else {
				startService();
			}
		} else {
			Log.d(TAG, "Stop pressed");

			SharedPreferences.Editor editor = prefs.edit();
			// Stopping also blocks the controls until the next audio state broadcast clears the
			// flag.
			editor.putBoolean("controlsblocked", true);

			editor.commit();

			button.setImageResource(R.drawable.ic_action_play);

			stopService();
		}
	}

	protected boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Compares class names over every running service the system reports, with no upper limit
		// on the count.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (RadioService.class.getName().equals(
					service.service.getClassName())) {
				Log.d(TAG, "Running service found");
				return true;
			}
		}

		Log.d(TAG, "Running service is not found");
		return false;
	}

	/**
	 * Overloads Context.startService(Intent) and does nothing when the service is already running,
	 * so callers need not check first.
	 */
	private void startService() {
		Log.d(TAG, "Starting service");

		if (!isServiceRunning()) {
			startService(new Intent(this, RadioService.class));
		}
	}

	/**
	 * Likewise does nothing when no instance of the service is found.
	 */
	private void stopService() {
		Log.d(TAG, "Stopping service");

		if (isServiceRunning()) {
			stopService(new Intent(this, RadioService.class));
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dlg = null;

		switch (dialogId) {

		case IDD_GETTINGSTATIONSLIST:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.gettingstationslist_text));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);

			dlg = mProgressDialog;
			break;

		case IDD_STATIONSLISTNOTAVAILABLE:
			// With no list the activity cannot work, so OK finishes it; back cannot dismiss this
			// dialog.
			mBuilder = new AlertDialog.Builder(MainFragmentActivity.this);
			mBuilder.setTitle(R.string.stationslistnotavailable_title);
			mBuilder.setMessage(R.string.stationslistnotavailable_text);
			mBuilder.setPositiveButton(R.string.okbutton_text,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			mBuilder.setCancelable(false);

			dlg = mBuilder.create();
			break;

		case IDD_CONNECTIONPROBLEMS:
			mBuilder = new AlertDialog.Builder(MainFragmentActivity.this);
			mBuilder.setIcon(R.drawable.ic_launcher);
			mBuilder.setTitle(getString(R.string.connectionerror_title));
			mBuilder.setMessage(getString(R.string.connectionerror_text));
			mBuilder.setPositiveButton(getString(R.string.okbtn_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dismissDialog(IDD_CONNECTIONPROBLEMS);
						}
					});
			mBuilder.setCancelable(false);

			dlg = mBuilder.create();
			break;

		case IDD_INTERNALERROR:
			mBuilder = new AlertDialog.Builder(MainFragmentActivity.this);
			mBuilder.setIcon(R.drawable.ic_launcher);
			mBuilder.setTitle(getString(R.string.internalerror_title));
			mBuilder.setMessage(getString(R.string.internalerror_text));
			mBuilder.setPositiveButton(getString(R.string.okbtn_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dismissDialog(IDD_INTERNALERROR);
						}
					});
			mBuilder.setCancelable(false);

			dlg = mBuilder.create();
			break;

		default:
			dlg = super.onCreateDialog(dialogId);
			break;
		}

		return dlg;
	}

	public void onStationsListNotAvailable() {
		// The progress dialog is removed first so it cannot remain above the error dialog.
		removeDialog(IDD_GETTINGSTATIONSLIST);
		showDialog(IDD_STATIONSLISTNOTAVAILABLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_ID_QUIT, Menu.NONE,
				getString(R.string.quit_text));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		case MENU_ID_QUIT:
			// Quit behaves like back, stopping the service and marking the process to be killed in
			// onDestroy, but it finishes directly.
			quit();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private void quit() {
		mKillFlag = true;
		stopService();

		finish();
	}

	/**
	 * Returns true only when the service is running and this station matches the stored one. A
	 * header row never counts as playing.
	 */
	protected boolean isStationPlayed(RadioStation station) {
		boolean result = false;

		if (isServiceRunning()) {
			SharedPreferences prefs = getSharedPreferences("comghanawebradio.pref",
					MODE_PRIVATE);
			String stationId = prefs.getString("stationis", "");
			String stationName = prefs.getString("stationname", "");
			String stationUrl = prefs.getString("stationurl", "");

			if (station.getStationType() == RadioStation.RADIOSTATION) {
				if (station.getId().equals(stationId)
						&& station.getName().equals(stationName)
						&& station.getUrl().toLowerCase(Locale.ENGLISH)
								.equals(stationUrl)) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Created during construction, so it is bound to the main thread's looper; only
	 * MSG_AFTERRESUME is handled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_AFTERRESUME:
				afterResume();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The first button toggles screens. From the list, it opens the station screen only if the
		// stored station is found in the current list; otherwise nothing happens.
		if (mBtn1 == v) {
			switch (mCurrentFragment) {
			case FRAGMENT_LIST:
				SharedPreferences prefs = getSharedPreferences("comghanawebradio.pref",
						MODE_PRIVATE);
				String stationId = prefs.getString("stationis", "");
				String stationName = prefs
						.getString("stationname", "");
				String stationUrl = prefs.getString("stationurl", "");

				Iterator<RadioStation> it = mStationsList.iterator();

				while (it.hasNext()) {
					RadioStation station = it.next();

					if (station.getStationType() == RadioStation.RADIOSTATION) {
						if (station.getId().equals(stationId)
								&& station.getName().equals(stationName)
								&& station.getUrl()
										.toLowerCase(Locale.ENGLISH)
										.equals(stationUrl)) {

							mSelectedStation = station;

							// Sets the button label and mCurrentFragment before switching, so the
							// label names the screen being shown.
							setTextForFragment(FRAGMENT_RADIOSTATION,
									isServiceRunning());
							switchToFragment(FRAGMENT_RADIOSTATION);
							break;
						}
					}
				}

				break;

			case FRAGMENT_RADIOSTATION:
				setTextForFragment(FRAGMENT_LIST, false);
				switchToFragment(FRAGMENT_LIST);
				break;
			}
		}

		// The second button and the logo both open a fixed web address through ACTION_VIEW.
		if ((mBtn2 == v) || (mGhanaWebLogo == v)) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://www.newsportal.example"));
			startActivity(intent);
		}
	}

	protected void setTextForFragment(int fragment, boolean isBeingPlayed) {
		// mCurrentFragment is updated here as well as in switchToFragment. A value other than the
		// two screen types changes the field but leaves the label as it was.
		mCurrentFragment = fragment;

		switch (mCurrentFragment) {
		case FRAGMENT_LIST:
			mBtn1.setText(getString(R.string.btn1_listtext));
			break;

		case FRAGMENT_RADIOSTATION:
			mBtn1.setText(getString(R.string.btn1_infotext));
			break;
		}
	}

	/**
	 * May be null until the first list arrives.
	 */
	protected StationsListAdapter getStationsListAdapter() {
		return mAdapter;
	}

	protected Typeface getTypeface1() {
		return mTf1;
	}

	protected Typeface getTypeface2() {
		return mTf2;
	}

	/**
	 * Returns the list itself, not a copy, so changes by a caller show up in the adapter.
	 */
	protected ArrayList<RadioStation> getStatonsList() {
		return mStationsList;
	}

	public void onVolumeChanged() {
		// Volume changes are ignored while no info fragment exists.
		if (null != mRadioInfoFragment) {
			mRadioInfoFragment.updateVolumeBar();
		}
	}
}
