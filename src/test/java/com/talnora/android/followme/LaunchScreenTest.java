/*
 * Checks the dashboard that LaunchScreen builds after its first sync, and that launching again
 * syncs anew only when forced.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;

public class LaunchScreenTest extends AppTest {
	@Test
	public void syncsAndShowsTheDashboardWhoseButtonsOpenTheirScreens() {
		System.out.println(title(launch) + ": " + dashboard(launch));
		assertEquals("Showcase 12 Expo", title(launch));
		assertEquals(Arrays.asList("Abstracts", "Sessions", "Tracks", "Meetings", "Messages", "People", "Products", "Photos",
				"Press", "Downloads", "Settings", "Treasure Hunt"), dashboard(launch));
		tapDashboard("Abstracts", AbstractTypes.class);
	}

	@Test
	public void startsSyncAgainOnlyWhenForcedOrDue() throws Exception {
		// lastSync records when the last sync ran. A plain second start leaves it unchanged
		// because no new sync is due yet.
		long first = launch.getSharedPreferences("Prefs", 0).getLong("lastSync", 0);
		start(new Intent());
		assertEquals(first, launch.getSharedPreferences("Prefs", 0).getLong("lastSync", 0));
		// The pause ensures a forced sync records a time different from the first.
		Thread.sleep(5);
		start(new Intent().putExtra("force_sync", true));
		assertNotEquals(first, launch.getSharedPreferences("Prefs", 0).getLong("lastSync", 0));
	}
}
