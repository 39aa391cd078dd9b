/*
 * Base class for the app's Robolectric tests. Before each test it builds LaunchScreen and runs the
 * main looper until the dashboard has buttons, so every subclass starts from a synced app. The
 * static helpers drive screens the way a user would: they tap dashboard buttons, list rows and
 * action-bar items, then take each started Intent from the shadow's queue to build the next
 * screen. Test data is changed through the same databases the screens read, so a screen sees a
 * change only if it is built after it.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts the app as a user does: LaunchScreen syncs from the show server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Kept so subclasses can tap the dashboard, launch links and reach the databases through this
	 * activity.
	 */
	protected LaunchScreen launch;

	@Before
	public void startApp() throws Exception {
		launch = start(new Intent());
	}

	static LaunchScreen start(Intent intent) throws Exception {
		final LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class, intent).setup().get();
		// Setup returns while the sync is still running, and the dashboard is only filled after it
		// ends, so its first button marks the sync as done.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) screen.findViewById(R.id.dashboard)).getChildCount() > 0;
			}
		});
		return screen;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Idling runs the tasks the sync has posted to the main thread, and the sleep gives
			// background work time to post more before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static List<String> dashboard(LaunchScreen screen) {
		List<String> titles = new ArrayList<String>();
		ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.dashboard);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			titles.add(((Button) buttons.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/** Taps the dashboard's button of that title and starts the screen it opens. */
	<T extends Activity> T tapDashboard(String title, Class<T> screen) {
		ViewGroup buttons = (ViewGroup) launch.findViewById(R.id.dashboard);
		// A title that is not on the dashboard gives index -1, getChildAt then returns null, and
		// the click throws.
		buttons.getChildAt(dashboard(launch).indexOf(title)).performClick();
		return next(launch, screen);
	}

	/** Starts the screen that from asked for last, which must be of that class. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Taking the intent removes it from the shadow's queue, so each call sees the next screen
		// that was started. If none was queued, the intent is null and the test fails with an
		// exception.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String title(Activity screen) {
		// Child 0 of the action bar is the title, and the right-hand buttons follow it, which is
		// why pressRightButton adds one to its index.
		return ((TextView) ((ViewGroup) screen.findViewById(R.id.action_bar)).getChildAt(0)).getText().toString();
	}

	static void pressRightButton(Activity screen, int index) {
		((ViewGroup) screen.findViewById(R.id.action_bar)).getChildAt(1 + index).performClick();
	}

	static View row(AdapterView<?> list, int position) {
		// Builds a fresh row with nothing to recycle, so the row reflects the adapter's data and
		// not whatever the list last laid out.
		return ((Adapter) list.getAdapter()).getView(position, null, list);
	}

	static List<String> rows(AdapterView<?> list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	static void tapRow(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	static void setFeature(Activity ctx, String name, boolean on) throws Exception {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		// Only the stored show record changes, so the flag reaches just those screens built after
		// this call.
		show.getJSONObject("features").put(name, on);
		FMDatabase.getDatabase(ctx).execSQL("UPDATE show SET json = ?", new Object[] { show.toString() });
	}

	static String page(HTMLView screen) {
		// The last HTML the screen passed to its web view together with a base URL.
		return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
	}

	static boolean followLink(HTMLView screen, String url) {
		// True when the screen's client handles the link itself rather than letting the web view
		// load it.
		return shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
	}
}
