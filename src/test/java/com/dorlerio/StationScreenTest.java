/*
 * Drives the station screen of the main activity after a launch that selects the default station:
 * station name, image and dialled phones, the lead article and its links, the play button against
 * audio state broadcasts and the running-service list, error dialogs, the volume bar, the two
 * buttons, the logo and quitting. Helpers wrap findViewById, clicks that return the next started
 * activity, and faked RadioService audio state broadcasts, each followed by one looper idle.
 */
package com.dorlerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlerio.service.RadioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("comghanawebradio.pref", Context.MODE_PRIVATE);
	private Backend backend;
	private ActivityController<MainFragmentActivity> controller;

	@Before
	public void setUp() throws Exception {
		backend = new Backend().serveStub();
		// Every test begins on the station screen of the default station.
		controller = Backend.launch();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private <T extends View> T view(int id) {
		return controller.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Clicks the view and returns the activity it started, if any. */
	private Intent click(int id) {
		view(id).performClick();
		// A condition that is already true just idles the main looper once.
		Backend.until(() -> true);
		// Null when the click started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	private void audioState(int state) {
		app.sendBroadcast(new Intent(RadioService.ACTION_AUDIOSTATE).putExtra(RadioService.PS_KEY_AUDIOSTATE, state));
		Backend.until(() -> true);
	}

	private int icon() {
		// Resource id the play button's drawable was created from.
		return shadowOf(((ImageButton) view(R.id.play_btn)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void stationScreenShowsTheStationAndDialsItsPhones() {
		for (String name : new String[] {"Gold Coast FM", "Stored FM"}) {
			// Only the stored name changes on recreation, so the image and phones checked below
			// are still the default station's.
			if (!name.startsWith("Gold")) {
				// recreated, the screen has no station object and reads the preferences
				prefs.edit().putString("stationname", name).commit();
				controller.recreate();
			}
			assertEquals(name, text(R.id.station_name));
			assertEquals(backend.url("/gold.png"), shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
			ListView phones = view(R.id.phones_list);
			// Phones show with a leading "+", and a tap dials the same text as a tel: address.
			assertEquals("+2332447003", ((TextView) phones.getAdapter().getView(1, null, phones)).getText().toString());
			shadowOf(phones).performItemClick(1);
			Intent dial = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:+2332447003", dial.getDataString());
		}
	}

	@Test
	public void leadArticleShowsAndOpensInTheBrowser() {
		assertEquals("Stand-in backend goes on air", text(R.id.news_title));
		assertEquals(backend.url("/lead.png"), shadowOf((WebView) view(R.id.news_image)).getLastLoadedUrl());
		assertEquals("Read more", text(R.id.news_link));
		// The title, click area and link all open the same article.
		for (int id : new int[] {R.id.news_title, R.id.click_area, R.id.news_link}) {
			Intent browser = click(id);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(backend.url("/article.html"), browser.getDataString());
		}

		// An empty article address makes a tap open nothing.
		prefs.edit().putString("articleurl", "").commit();
		assertNull(click(R.id.news_title));
	}

	@Test
	public void playPauseFollowsTheServiceAndIgnoresBlockedTaps() {
		// Clears the launch's own start so the first tap, before any audio state has arrived, can
		// be seen to start nothing.
		shadowOf(app).clearStartedServices();
		click(R.id.play_btn);
		assertNull(shadowOf(app).getNextStartedService());

		audioState(RadioService.AUDIOSTATE_PLAYINGBACK);
		assertEquals(R.drawable.ic_action_pause, icon());
		Backend.serviceRunning(true);
		// Playing with the service running, a tap stops the service and shows the play icon.
		click(R.id.play_btn);
		assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.ic_action_play, icon());
		// A second tap is ignored: nothing else is stopped.
		click(R.id.play_btn);
		assertNull(shadowOf(app).getNextStoppedService());

		audioState(RadioService.AUDIOSTATE_IDLE);
		Backend.serviceRunning(false);
		// Idle with no service running, a tap starts the service and shows the pause icon.
		click(R.id.play_btn);
		assertEquals(RadioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.ic_action_pause, icon());

		// another station playing: the tap switches the running service to this one
		audioState(RadioService.AUDIOSTATE_PREPARING);
		Backend.serviceRunning(true);
		// The stored name differs from the selected station, so the running service is told to
		// switch.
		prefs.edit().putString("stationname", "Other").commit();
		shadowOf(app).clearBroadcastIntents();
		click(R.id.play_btn);
		assertEquals(RadioService.ACTION_SETSOURCE, shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertNull(shadowOf(app).getNextStartedService());

		// before any station is selected
		audioState(RadioService.AUDIOSTATE_IDLE);
		// With no selected station a tap broadcasts nothing.
		controller.get().mSelectedStation = null;
		shadowOf(app).clearBroadcastIntents();
		click(R.id.play_btn);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void audioStateDialogsOpenAndOkDismisses() {
		// Each row holds the audio state, the dialog id it opens and the message string id.
		int[][] dialogs = {{RadioService.AUDIOSTATE_CONNECTIONPROBLEMS, 203, R.string.connectionerror_text},
				{RadioService.AUDIOSTATE_INTERNALERRORONSTART, 204, R.string.internalerror_text}};
		for (int[] expected : dialogs) {
			audioState(expected[0]);
			AlertDialog dialog = (AlertDialog) shadowOf(controller.get()).getDialogById(expected[1]);
			assertTrue(dialog.isShowing());
			assertEquals(app.getString(expected[2]), shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Backend.until(() -> !dialog.isShowing());
		}
	}

	@Test
	public void volumeBarFollowsTheMusicStream() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = view(R.id.volume_bar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());

		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Calls the listener around setProgress as a user drag would; the stop call writes the
		// music stream volume.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(3);
		drag.onStopTrackingTouch(bar);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// The volume broadcast makes the bar follow the stream set above.
		app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
		Backend.until(() -> 7 == bar.getProgress());
	}

	@Test
	public void btn1SwitchesBetweenListAndStation() {
		assertEquals("Stations list", text(R.id.btn1));
		click(R.id.btn1);
		assertEquals(6, ((ListView) view(R.id.stations_list)).getAdapter().getCount());
		assertEquals("Station", text(R.id.btn1));
		click(R.id.btn1);
		assertEquals("Gold Coast FM", text(R.id.station_name));
		assertEquals("Stations list", text(R.id.btn1));

		click(R.id.btn1);
		// A stored name matching no listed station keeps btn1 on the list screen.
		prefs.edit().putString("stationname", "Gone FM").commit();
		click(R.id.btn1);
		assertNull(view(R.id.station_name));
		assertEquals("Station", text(R.id.btn1));
	}

	@Test
	public void btn2AndLogoOpenTheNewsPortal() {
		for (int id : new int[] {R.id.btn2, R.id.ghanaweblogo}) {
			Intent browser = click(id);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			// Both open the same fixed portal address.
			assertEquals("http://www.newsportal.example", browser.getDataString());
		}
	}

	@Test
	public void quitAndBackStopTheServiceAndEndTheProcess() throws Exception {
		// Pass 0 quits through menu item 400, pass 1 through back; each must stop the service,
		// finish and kill the process once destroyed.
		for (int pass = 0; pass < 2; pass++) {
			if (1 == pass) {
				// Clears the kill recorded by pass 0 so pass 1 checks its own.
				ShadowProcess.clearKilledProcesses();
				controller = Backend.launch();
			}
			Backend.serviceRunning(true);
			if (0 == pass) {
				shadowOf(controller.get()).clickMenuItem(400);
			} else {
				controller.get().onBackPressed();
			}
			assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		}
	}
}
