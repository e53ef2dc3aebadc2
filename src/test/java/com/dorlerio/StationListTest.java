/*
 * Checks the station list through the main activity against the served stub list: download and
 * storage in radiolist.html, reuse of the stored copy on the next start while the download is
 * held, the default station's stored fields, header rows, taps, recreation, and RadioStation's
 * parsing rules. Each test gets a fresh server from setUp and stops it in tearDown; tests edit the
 * served list before launching to change what the app receives.
 */
package com.dorlerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlerio.radiostation.RadioStation;
import com.dorlerio.service.RadioService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Same preferences file that Backend.launch clears and polls.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("comghanawebradio.pref", Context.MODE_PRIVATE);
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = new Backend().serveStub();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Names in adapter order, header rows included, since headers are items too.
	 */
	private static List<String> rows(MainFragmentActivity activity) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < activity.getStationsListAdapter().getCount(); i++) {
			names.add(activity.getStationsListAdapter().getItem(i).getName());
		}
		return names;
	}

	private String stored() throws Exception {
		// The app's stored copy of the list, read with the default charset.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "radiolist.html").toPath()));
	}

	@Test
	public void listIsDownloadedStoredAndShownFromStoreOnNextStart() throws Exception {
		MainFragmentActivity first = Backend.launch().get();
		// Header, featured stations, second header, the rest.
		assertEquals(List.of("Featured stations", "Gold Coast FM", "Volta Sound", "Other stations", "Harbour Talk",
				"Savannah Beats"), rows(first));
		// The stored copy carries each image address in a flag element and has no image element
		// left.
		assertTrue(stored().contains("<flag>" + backend.url("/gold.png") + "</flag>"));
		assertFalse(stored().contains("<image>"));

		backend.edit("Volta Sound", "Volta Sound 2");
		// Holding the download makes the next start show rows before any answer, so equal rows
		// prove they came from the stored copy and not the edited list.
		backend.hold = new CountDownLatch(1);
		// Clearing the title lets the wait below detect that the held download has finished.
		prefs.edit().remove("articletitle").commit();
		MainFragmentActivity next = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Backend.until(() -> null != next.getStationsListAdapter());
		assertEquals(rows(first), rows(next));
		backend.hold.countDown();
		Backend.until(() -> prefs.contains("articletitle"));
		assertTrue(stored().contains("Volta Sound 2"));

		// an error answer keeps the stored list
		backend.files.remove(Backend.LIST);
		Backend.launch();
		assertTrue(stored().contains("Volta Sound 2"));
	}

	@Test
	public void defaultStationIsSelectedStoredAndStarted() {
		MainFragmentActivity activity = Backend.launch().get();

		// The stub's default station is chosen on launch; its phones are stored as a count plus
		// indexed keys.
		assertEquals("2", prefs.getString("stationis", ""));
		assertEquals("Gold Coast FM", prefs.getString("stationname", ""));
		assertEquals(backend.url("/tone.wav?station=gold"), prefs.getString("stationurl", ""));
		assertEquals(backend.url("/gold.png"), prefs.getString("stationimage", ""));
		assertEquals(2, prefs.getInt("stationphonesnumber", 0));
		assertEquals("2333027002", prefs.getString("stationphone0", ""));
		assertEquals("2332447003", prefs.getString("stationphone1", ""));
		// The launch itself starts the radio service for the default station.
		assertEquals(RadioService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals("Gold Coast FM", ((TextView) activity.findViewById(R.id.station_name)).getText().toString());
	}

	@Test
	public void noListShowsNotAvailableAndOkCloses() {
		// A stopped server refuses the connection rather than answering 404.
		backend.stop();
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Backend.until(() -> null != shadowOf(activity).getDialogById(202));

		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(202);
		assertTrue(dialog.isShowing());
		// The progress dialog is gone once the error dialog shows.
		assertNull(shadowOf(activity).getDialogById(MainFragmentActivity.IDD_GETTINGSTATIONSLIST));
		assertEquals("Stations list not available", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK finishes the activity.
		Backend.until(activity::isFinishing);
	}

	@Test
	public void leadArticleWithoutTitleStillShowsListAndArticle() {
		// With the title removed, the wait uses articleurl, since no title is ever stored.
		backend.edit("<title>Stand-in backend goes on air</title>", "");
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Backend.until(() -> prefs.contains("articleurl"));
		assertEquals(6, rows(activity).size());
		assertFalse(prefs.contains("articletitle"));
	}

	@Test
	public void tappingAStationStoresAndStartsItHeaderRowsDoNothing() {
		// Without a default station nothing is picked on launch, so the list stays on screen.
		backend.edit("<default>yes</default>", "<default>no</default>");
		MainFragmentActivity activity = Backend.launch().get();
		ListView list = activity.findViewById(R.id.stations_list);
		assertEquals(6, list.getAdapter().getCount());

		// Row 3 is the second header: no service start and nothing stored.
		shadowOf(list).performItemClick(3);
		assertNull(shadowOf(activity).getNextStartedService());
		assertFalse(prefs.contains("stationname"));

		// Row 4 is Harbour Talk; the tapped index is stored as the scroll position.
		shadowOf(list).performItemClick(4);
		Backend.until(() -> null != activity.findViewById(R.id.station_name));
		assertEquals(4, prefs.getInt("scrollposition", 0));
		assertEquals("Harbour Talk", prefs.getString("stationname", ""));
		assertEquals(backend.url("/tone.wav?station=harbour"), prefs.getString("stationurl", ""));
		assertEquals(RadioService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals("Harbour Talk", ((TextView) activity.findViewById(R.id.station_name)).getText().toString());

		// with the service running, the pick is sent to it
		Backend.serviceRunning(true);
		activity.findViewById(R.id.btn1).performClick();
		Backend.until(() -> null != activity.findViewById(R.id.stations_list));
		// Row 1 is Gold Coast FM.
		shadowOf((ListView) activity.findViewById(R.id.stations_list)).performItemClick(1);
		assertEquals("Gold Coast FM", prefs.getString("stationname", ""));
		assertNull(shadowOf(activity).getNextStartedService());
		assertEquals(RadioService.ACTION_SETSOURCE, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}

	@Test
	public void recreationReadsTheStoredListAndRestoresStationAndList() {
		backend.edit("<default>yes</default>", "<default>no</default>");
		ActivityController<MainFragmentActivity> controller = Backend.launch();
		// Row 5 is Savannah Beats.
		shadowOf((ListView) controller.get().findViewById(R.id.stations_list)).performItemClick(5);
		Backend.until(() -> null != controller.get().findViewById(R.id.station_name));
		// Counted so the end can show recreation never downloads the list again.
		int downloads = Collections.frequency(backend.requests, Backend.LIST);

		// The recreated activity restores the picked station, shown on the station screen.
		controller.recreate();
		MainFragmentActivity activity = controller.get();
		Backend.until(() -> null != activity.mSelectedStation);
		assertEquals("Savannah Beats", activity.mSelectedStation.getName());
		assertEquals("Savannah Beats", ((TextView) activity.findViewById(R.id.station_name)).getText().toString());

		activity.findViewById(R.id.btn1).performClick();
		Backend.until(() -> null != activity.findViewById(R.id.stations_list));
		// Recreating on the list screen restores the stored scroll position as the selected row.
		controller.recreate();
		Backend.until(() -> null != ((ListView) controller.get().findViewById(R.id.stations_list)).getAdapter());
		ListView list = controller.get().findViewById(R.id.stations_list);
		assertEquals(5, list.getSelectedItemPosition());
		assertEquals(downloads, Collections.frequency(backend.requests, Backend.LIST));
	}

	@Test
	public void stationRules() {
		// Featured and default match regardless of case; phones split on slashes with non-digits
		// dropped, so "+233 302 7001" becomes "2333027001", "0244-700-200" becomes "0244700200"
		// and "12345" is dropped.
		RadioStation station = new RadioStation(Jsoup.parse("<station><id>7</id><name>N</name><url>http://s</url>"
				+ "<featured>YES</featured><default>Yes</default><phone>+233 302 7001 / 0244-700-200 / 12345</phone></station>")
				.getElementsByTag("station").first());
		assertTrue(station.isComplete());
		assertTrue(station.isFeatured());
		assertTrue(station.isDefault());
		assertEquals(List.of("2333027001", "0244700200"), station.getPhones());

		for (String missing : new String[] {"<id>7</id>", "<name>N</name>", "<url>http://s</url>"}) {
			// Without any one of id, name or url a station is incomplete.
			String html = "<station><id>7</id><name>N</name><url>http://s</url><featured>no</featured></station>".replace(missing, "");
			assertFalse(new RadioStation(Jsoup.parse(html).getElementsByTag("station").first()).isComplete());
		}
		assertFalse(new RadioStation(Jsoup.parse("<station><featured>no</featured><default>1</default></station>")
				.getElementsByTag("station").first()).isFeatured());
	}

	@Test
	public void headerRowsWithoutFeaturedOrWithoutOtherStations() {
		// Both casings used in the stub are turned off; the featured header stays, and the others
		// follow the second header in the order asserted.
		backend.edit("<featured>yes</featured>", "<featured>no</featured>");
		backend.edit("<featured>Yes</featured>", "<featured>no</featured>");
		assertEquals(List.of("Featured stations", "Other stations", "Harbour Talk", "Gold Coast FM", "Volta Sound",
				"Savannah Beats"), rows(Backend.launch().get()));

		// All featured leaves no second header; deleting the stored copy makes the rows come from
		// this download only.
		backend.edit("<featured>no</featured>", "<featured>yes</featured>");
		new File(app.getFilesDir(), "radiolist.html").delete();
		assertEquals(List.of("Featured stations", "Harbour Talk", "Gold Coast FM", "Volta Sound", "Savannah Beats"),
				rows(Backend.launch().get()));
	}
}
