/*
 * Plays the device host under Robolectric: it resolves and starts the launcher activity, then for
 * eight seconds mirrors the app's service starts and stops onto real service controllers, keeps
 * ActivityManager's running list in step, and idles the main looper. Audio chunks are paced in
 * real time through Backend. At the end it prints the showing dialog's message, every audio state
 * broadcast and the text and icons of the visible view tree.
 */
package com.dorlerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: Robolectric is the Android host here. This launches the manifest's
 * launcher activity, runs the services the app starts and stops (Robolectric only records them),
 * plays the AudioTrack's PCM in real time as a device does, lets the main looper deliver for a
 * few seconds and prints what the screen then shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The activity class is taken from the manifest's launch intent rather than named here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		Backend.playInRealTime();

		Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		// Each 50 ms round drains newly started services, then stopped ones, then updates the
		// running list and idles the looper.
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end;) {
			Intent intent;
			while (null != (intent = shadowOf(app).getNextStartedService())) {
				String name = intent.getComponent().getClassName();
				// A repeated start of the same class reuses its controller and only delivers
				// another start command, as the platform does for a running service.
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				}
				// Every start command gets flags 0 and start id 1.
				services.get(name).startCommand(0, 1);
			}
			while (null != (intent = shadowOf(app).getNextStoppedService())) {
				// A stop for a class with no controller is ignored.
				ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
				if (null != stopped) {
					stopped.destroy();
				}
			}
			// Lists RadioService as running whenever any service controller is alive.
			Backend.serviceRunning(!services.isEmpty());
			shadowOf(Looper.getMainLooper()).idle();
			Backend.pause(50);
		}

		// the activity's managed dialog: Robolectric forgets a removed one without dismissing it
		Integer id = shadowOf(activity).getLastShownDialogId();
		// No dialog id is recorded when the activity never showed a managed dialog.
		Dialog dialog = (null == id) ? null : shadowOf(activity).getDialogById(id);
		if (null != dialog && dialog.isShowing()) {
			System.out.println("dialog: " + ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage());
		}
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// Prints audio states in the order they were broadcast.
			if (sent.hasExtra("audiostate")) {
				System.out.println("audio state: " + sent.getIntExtra("audiostate", 0));
			}
		}
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// Hidden or gone views are skipped with their whole subtree.
		if (View.VISIBLE != view.getVisibility()) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && 0 != shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) {
			System.out.println("icon: " + view.getResources().getResourceEntryName(
					shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Rows are built from the adapter with no recycled view, so every item prints, not
			// only attached children; a null adapter prints nothing.
			for (int i = 0; null != list.getAdapter() && i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
