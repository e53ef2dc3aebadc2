package com.dorlerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstStartShowsProgressOverTheList() {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Backend.until(() -> null != ShadowDialog.getLatestDialog());

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Getting stations list…", org.robolectric.Shadows.shadowOf(dialog).getMessage());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("list").isVisible());
		assertEquals("Station", ((Button) activity.findViewById(R.id.btn1)).getText());
		assertEquals("News", ((Button) activity.findViewById(R.id.btn2)).getText());
	}
}
