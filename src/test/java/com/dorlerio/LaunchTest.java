/*
 * Starts the main activity while the station list answer is held and checks the first-start
 * screen: the progress dialog over the list fragment with both buttons labelled, then releases the
 * answer and waits for the dialog to go and the lead article title to be stored.
 */
package com.dorlerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.Button;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstStartShowsProgressOverTheList() throws Exception {
		Backend backend = new Backend().serveStub();
		// One count keeps the list answer pending, so the dialog is still up when asserted.
		backend.hold = new CountDownLatch(1);
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Backend.until(() -> null != shadowOf(activity).getDialogById(MainFragmentActivity.IDD_GETTINGSTATIONSLIST));

		ProgressDialog dialog = (ProgressDialog) shadowOf(activity).getDialogById(MainFragmentActivity.IDD_GETTINGSTATIONSLIST);
		assertTrue(dialog.isShowing());
		assertEquals("Getting stations list…", shadowOf(dialog).getMessage());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("list").isVisible());
		assertEquals("Station", ((Button) activity.findViewById(R.id.btn1)).getText());
		assertEquals("News", ((Button) activity.findViewById(R.id.btn2)).getText());

		// Releases the waiting handler thread, which then sends the list.
		backend.hold.countDown();
		Backend.until(() -> null == shadowOf(activity).getDialogById(MainFragmentActivity.IDD_GETTINGSTATIONSLIST));
		Backend.until(() -> activity.getSharedPreferences("comghanawebradio.pref", 0).contains("articletitle"));
		backend.stop();
	}
}
