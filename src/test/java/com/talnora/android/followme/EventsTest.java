/*
 * Checks the schedule screens against the synced show data. Events groups schedules by day and
 * narrows them by track, booth or type, EventDetail shows one schedule, and Tracks leads through
 * subtracks to Events. Some tests add rows to the show database before building a screen so that
 * the screen reads them. The bookmark tests link a second install to this device and poll the
 * server until that install receives the shared schedule.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EventsTest extends AppTest {
	/**
	 * Builds Events straight from an intent, bypassing the dashboard, so the extras chosen here
	 * are the only filter.
	 */
	private static Events events(Intent intent) {
		return Robolectric.buildActivity(Events.class, intent).setup().get();
	}

	/**
	 * Reads the child titles of one day group in adapter order.
	 */
	private static List<String> titles(Events events, int group) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < events.getChildrenCount(group); i++) {
			titles.add((String) events.getChild(group, i));
		}
		return titles;
	}

	/**
	 * Asks the adapter for a new child view with nothing to recycle, as the list would when it
	 * first shows the row.
	 */
	private static View child(Events events, int group, int child) {
		return events.getChildView(group, child, false, null, events.getExpandableListView());
	}

	@Test
	public void listsOneGroupADayWithTimesAndColoursInTheShowsZone() {
		Events events = events(new Intent());
		// The unfiltered list has one group per day that has schedules, and group labels spell out
		// the weekday.
		assertEquals(2, events.getGroupCount());
		assertEquals("Wednesday, June 10", events.getGroup(0));
		assertEquals("Thursday, June 11", events.getGroup(1));
		assertEquals(Arrays.asList("Opening Keynote", "Ocean Posters", "Energy Talks"), titles(events, 0));
		View keynote = child(events, 0, 0);
		assertEquals("June 10 at 9:00 AM - 10:00 AM", text(keynote, R.id.date));
		// The keynote row gets a fixed background colour from its schedule's data.
		assertEquals(0xFFDDEEFF, ((ColorDrawable) keynote.getBackground()).getColor());
		// Passing the keynote row as the view to recycle for child 1 checks that the adapter
		// clears a colour left behind by an earlier child.
		assertNull("a recycled row keeps no colour", events.getChildView(0, 1, false, keynote, events.getExpandableListView()).getBackground());
		// In the full list the groups start collapsed, whereas a filtered list opens its first
		// group, as the next test shows.
		assertFalse(events.getExpandableListView().isGroupExpanded(0));
		events.onChildClick(events.getExpandableListView(), keynote, 0, 0, events.getChildId(0, 0));
		// Clicking a row starts EventDetail with the schedule's id, which is 1 for the keynote.
		assertEquals(1, next(events, EventDetail.class).getIntent().getLongExtra("id", 0));
	}

	@Test
	public void aTrackABoothOrATypeListsJustItsSchedules() throws Exception {
		// Each filter extra keeps only the schedules that belong to it: track 3 leaves one event
		// and booth 7 leaves a different one.
		Events track = events(new Intent().putExtra("trackId", 3L));
		assertEquals(Arrays.asList("Energy Talks"), titles(track, 0));
		assertTrue(track.getExpandableListView().isGroupExpanded(0));
		assertEquals(Arrays.asList("Ocean Posters"), titles(events(new Intent().putExtra("boothId", 7L)), 0));
		// The type filter is tested after EventFiltering is switched on in the stored show record,
		// and the screen is built after that change.
		setFeature(launch, "EventFiltering", true);
		Events entertainment = events(new Intent().putExtra("type", "Entertainment"));
		// A type filter also becomes the screen's action-bar title.
		assertEquals("Entertainment", title(entertainment));
		assertEquals(Arrays.asList("Evening Concert", "Comedy Night"), titles(entertainment, 0));
		// Without a type extra, the unfiltered list still shows the same three events even with
		// filtering on.
		assertEquals(Arrays.asList("Opening Keynote", "Ocean Posters", "Energy Talks"), titles(events(new Intent()), 0));
	}

	@Test
	public void aDayWithNothingListedHasNoHeader() {
		// SCH6 is marked unlisted, so its day should not add a group.
		FMDatabase.getDatabase(launch).execSQL("INSERT INTO schedules (serverId, sessionId, date, duration, unlisted) VALUES ('SCH6', 1, 1781272800, 60, 1)");
		// SCH7 is listed and falls on a day that has no other schedule, which adds the third group
		// checked below.
		FMDatabase.getDatabase(launch).execSQL("INSERT INTO schedules (serverId, sessionId, exhibitorServerId, date, duration) VALUES ('SCH7', 3, 'EX1', 1781359200, 60)");
		Events all = events(new Intent());
		assertEquals(3, all.getGroupCount());
		assertEquals("Saturday, June 13", all.getGroup(2));
		assertEquals(1, events(new Intent().putExtra("trackId", 3L)).getGroupCount());
	}

	@Test
	public void eventsLinksOpenTracksForSeveralTracksAndEventsForOne() {
		// A bare events link opens Tracks.
		FMUriLauncher.launchUri(launch, Uri.parse("showcase12://events"));
		assertEquals(Tracks.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		// With the entertainment flag, the link opens Tracks with type Entertainment while that
		// type spans several tracks.
		FMUriLauncher.launchUri(launch, Uri.parse("showcase12://events?entertainment=1"));
		Intent tracks = shadowOf(launch).getNextStartedActivity();
		assertEquals(Tracks.class.getName(), tracks.getComponent().getClassName());
		assertEquals("Entertainment", tracks.getStringExtra("type"));
		// Removing track 6's sessions leaves Entertainment with one track, so the same link goes
		// straight to Events and keeps the type.
		FMDatabase.getDatabase(launch).execSQL("DELETE FROM trackSessions WHERE trackId = 6");
		FMUriLauncher.launchUri(launch, Uri.parse("showcase12://events?entertainment=1"));
		Intent events = shadowOf(launch).getNextStartedActivity();
		assertEquals(Events.class.getName(), events.getComponent().getClassName());
		assertEquals("Entertainment", events.getStringExtra("type"));
	}

	@Test
	public void theStarBookmarksWarnsOfOverlapsAndSendsTheSharedSchedule() throws Exception {
		final Events events = events(new Intent());
		ImageView keynote = (ImageView) child(events, 0, 0).findViewById(R.id.bookmark);
		// The first bookmark has nothing to clash with, so no toast appears and the star switches
		// to its selected drawable.
		keynote.performClick();
		assertTrue(UserDatabase.isScheduleBookmarked(events, 1));
		assertEquals(R.drawable.favorite_selected, shadowOf(keynote.getDrawable()).getCreatedFromResId());
		assertEquals(0, ShadowToast.shownToastCount());
		// Ocean Posters overlaps the keynote's hour, so bookmarking it shows a toast naming the
		// keynote and its times.
		child(events, 0, 1).findViewById(R.id.bookmark).performClick();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Your Schedule already contains Opening Keynote between 9:00 AM and 10:00 AM", ShadowToast.getTextOfLatestToast());
		child(events, 0, 2).findViewById(R.id.bookmark).performClick();
		assertEquals("one toast for Ocean Posters, none for the keynote that only touches", 2, ShadowToast.shownToastCount());
		// Unbookmarking the keynote leaves exactly the two later bookmarks, which is the list the
		// linked device must receive.
		keynote.performClick();
		assertFalse(UserDatabase.isScheduleBookmarked(events, 1));

		waitForSharedSchedule(events, "[{\"serverId\":\"SCH2\"},{\"serverId\":\"SCH3\"}]");
	}

	/** Another device linked to this one gets the shared schedule once it has been sent. */
	private static void waitForSharedSchedule(Activity from, final String items) throws Exception {
		// A new install id on each run keeps server state from earlier runs from matching.
		final String other = "other-" + System.nanoTime();
		final String server = SyncEngine.SERVER + "showcase12/android/";
		// The first sync registers the other install, and the second links it to this device by
		// using this device's fmid as the code.
		SyncEngine.fetch(server + "sync?install_id=" + other, null, null);
		SyncEngine.fetch(server + "multiDeviceSync?install_id=" + other + "&code=" + SyncEngine.getFmid(from), null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The comparison is on exact JSON text, so both the order and the fields of the
				// items must match. It is polled because the bookmark is sent in the background.
				return new JSONObject(SyncEngine.fetch(server + "sync?install_id=" + other, null, null)).getJSONArray("userScheduleItems").toString().equals(items);
			}
		});
	}

	@Test
	public void eventDetailShowsTheScheduleAndTogglesItsSharedBookmark() throws Exception {
		// Built directly with schedule id 4 instead of being reached through a list row.
		EventDetail detail = Robolectric.buildActivity(EventDetail.class, new Intent().putExtra("id", 4L)).setup().get();
		assertEquals("Evening Concert", text(detail, R.id.title));
		assertEquals("Thursday, June 11 7:00 PM - 9:00 PM", text(detail, R.id.date));
		assertEquals("Main Stage", text(detail, R.id.location));
		assertEquals("Music.", text(detail, R.id.description));
		// Right-hand button 0 of the detail screen toggles the bookmark.
		pressRightButton(detail, 0);
		assertTrue(UserDatabase.isScheduleBookmarked(detail, 4));
		// The test waits for the send before unbookmarking, so the server is seen holding SCH4
		// alone.
		waitForSharedSchedule(detail, "[{\"serverId\":\"SCH4\"}]");
		pressRightButton(detail, 0);
		assertFalse(UserDatabase.isScheduleBookmarked(detail, 4));
	}

	@Test
	public void tracksLeadToSubtracksThenToTheirEvents() {
		FMDatabase.getDatabase(launch).execSQL("UPDATE tracks SET upperHierarchyTest = 9 WHERE rowid = 3");
		FMDatabase.getDatabase(launch).execSQL("INSERT INTO tracks (rowid, serverId, parentServerId, title, lowerHierarchyTest, upperHierarchyTest) VALUES (7, 'T7', 'T3', 'Solar', 5, 6), (8, 'T8', 'T3', 'Wind', 7, 8)");
		FMDatabase.getDatabase(launch).execSQL("INSERT INTO trackSessions (trackId, sessionId) VALUES (7, 3), (8, 3)");
		Tracks tracks = tapDashboard("Tracks", Tracks.class);
		assertEquals(Arrays.asList("Comedy", "General", "Music", "Science"), rows(tracks.getListView(), android.R.id.text1));
		assertEquals("All Sessions", text(tracks, R.id.allEventsButton));
		// Row 3 of the sorted top-level list is Science, which has subtracks, so tapping it opens
		// another Tracks screen.
		tapRow(tracks.getListView(), 3);
		Tracks science = next(tracks, Tracks.class);
		assertEquals(Arrays.asList("Energy", "oceans"), rows(science.getListView(), android.R.id.text1));
		// Row 1, oceans, has no subtracks listed, so tapping it opens Events filtered to its
		// track, id 2.
		tapRow(science.getListView(), 1);
		assertEquals(2, next(science, Events.class).getIntent().getLongExtra("trackId", 0));
		// The top-level screen's All Sessions button opens Events with no track filter.
		tracks.findViewById(R.id.allEventsButton).performClick();
		next(tracks, Events.class);
		Tracks music = Robolectric.buildActivity(Tracks.class, new Intent().putExtra("type", "Entertainment")).setup().get();
		// With a type, only that type's tracks are listed, and in this order rather than
		// alphabetically.
		assertEquals(Arrays.asList("Music", "Comedy"), rows(music.getListView(), android.R.id.text1));
		Tracks plain = Robolectric.buildActivity(Tracks.class, new Intent()).setup().get();
		plain.findViewById(R.id.allEventsButton).performClick();
		assertNull("the type chosen before is not kept", next(plain, Events.class).getIntent().getStringExtra("type"));
	}
}
