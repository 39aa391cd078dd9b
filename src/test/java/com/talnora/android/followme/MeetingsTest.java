/*
 * Tests meeting booking from end to end. MeetingSchedule draws each day's free slots for one staff
 * member or for all staff of an exhibitor, and a tap on a slot opens MeetingRequestDetail. That
 * screen checks the fields, the length and staff availability, then stores the meeting and sends
 * it. The helpers lay out and draw the schedule view at a fixed width, then tap at a y of hours ×
 * 44. They also call the server's staff endpoint to answer a request and let the answer sync back
 * into the user's schedule.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.talnora.android.followme.MeetingScheduleView.MeetingBlock;
import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MeetingsTest extends AppTest {
	/** 2026-06-10 00:00 in the show's zone, America/Chicago (UTC-5 in June). */
	private static final long JUNE_10 = 1781067600000L;

	/**
	 * Converts a day number and hour into epoch milliseconds in the show's zone. For example,
	 * at(11, 9.5) = JUNE_10 + 86,400,000 + 34,200,000.
	 */
	private static long at(int day, double hours) {
		return JUNE_10 + (day - 10) * 86400000L + (long) (hours * 3600000);
	}

	/** Draws the chosen day and taps the schedule at that hour of it. */
	private static void tapAt(MeetingSchedule schedule, int position, double hours) {
		// Calls the spinner callback directly, so the day is chosen without any user interaction
		// with the spinner.
		schedule.onItemSelected(null, null, position, position);
		MeetingScheduleView view = (MeetingScheduleView) schedule.findViewById(R.id.schscheduleview);
		// The width is fixed at 480 and the height left free, so the view chooses its own height
		// for the day's hours.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, 480, view.getMeasuredHeight());
		view.draw(new Canvas(Bitmap.createBitmap(480, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		// The tap lands at x 100 and y hours × 44, which relies on the view drawing 44 pixels per
		// hour from the start of the day. For example, 10.75 gives y 473.
		view.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, (float) (hours * 44), 0));
	}

	private static List<String> days(MeetingSchedule schedule) {
		Spinner spinner = (Spinner) schedule.findViewById(R.id.schdaypicker);
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			days.add((String) spinner.getItemAtPosition(i));
		}
		return days;
	}

	@Test
	public void oneMembersSlotsAreDrawnFromStartToEndAndATapOpensTheRequest() throws Exception {
		FMUriLauncher.launchUri(launch, Uri.parse("showcase12://meetings?exhibitor=EX1&attendee=A1"));
		MeetingSchedule schedule = next(launch, MeetingSchedule.class);
		assertEquals(Arrays.asList("Wednesday, Jun 10", "Thursday, Jun 11"), days(schedule));
		// Neither this tap nor the next opens a request. The single check below covers both,
		// because the queue would still hold an intent from the first tap.
		tapAt(schedule, 0, 8);
		tapAt(schedule, 1, 9.25);
		assertNull("9:15 is before the 9:30-11:00 slot", shadowOf(schedule).getNextStartedActivity());
		// 10:45 lies inside the 9:30–11:00 slot, so the request carries the whole slot, at(11,
		// 9.5) to at(11, 11), rather than the tapped time.
		tapAt(schedule, 1, 10.75);
		Intent request = shadowOf(schedule).getNextStartedActivity();
		assertEquals("A1", request.getStringExtra("attendeeid"));
		JSONObject slot = new JSONObject(request.getStringExtra("meetingjson"));
		assertEquals(at(11, 9.5), slot.getLong("start_time"));
		assertEquals(at(11, 11), slot.getLong("end_time"));
		MeetingScheduleView view = (MeetingScheduleView) schedule.findViewById(R.id.schscheduleview);
		// A long press at the same point records the slot under it for the context menu.
		view.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, (float) (10.75 * 44), 0));
		assertEquals("the long-pressed slot of the day shown", 2, view.contextMenuRowid);
		// A successful request closes the schedule as well.
		shadowOf(schedule).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(schedule.isFinishing());
	}

	@Test
	public void allStaffAreMergedIntoOneSetOfSlots() throws Exception {
		// Opened from the dashboard with no attendee, so every staff member's slots are merged.
		MeetingSchedule schedule = tapDashboard("Meetings", MeetingSchedule.class);
		tapAt(schedule, 0, 12.5);
		Intent request = shadowOf(schedule).getNextStartedActivity();
		assertNull(request.getStringExtra("attendeeid"));
		JSONObject slot = new JSONObject(request.getStringExtra("meetingjson"));
		// The merged slot around 12:30 may begin at 10:30 or earlier, but it must end at 13:00.
		assertTrue(slot.getLong("start_time") <= at(10, 10.5));
		assertEquals(at(10, 13), slot.getLong("end_time"));
	}

	@Test
	public void anUnknownStaffMemberOrExhibitorOpensWithNoSlots() throws Exception {
		Intent nobody = new Intent().putExtra("exhibitorserverid", "EX1").putExtra("attendeeid", "NOBODY");
		// An attendee the exhibitor does not have, or an exhibitor with no data, leaves the day
		// picker empty.
		assertEquals(Arrays.asList(), days(Robolectric.buildActivity(MeetingSchedule.class, nobody).setup().get()));
		Intent unknown = new Intent().putExtra("exhibitorserverid", "EX9");
		assertEquals(Arrays.asList(), days(Robolectric.buildActivity(MeetingSchedule.class, unknown).setup().get()));
		String slot = new JSONObject().put("start_time", at(10, 9)).put("end_time", at(10, 10)).toString();
		MeetingRequestDetail detail = Robolectric.buildActivity(MeetingRequestDetail.class, unknown.putExtra("attendeeid", "A1").putExtra("meetingjson", slot)).setup().get();
		// For an unknown exhibitor the staff name stays empty.
		assertEquals("", text(detail, R.id.etEmployeeName));
		assertTrue("no busy_slots key is no busy block", MeetingSchedule.convertToMeetingBlock(null, "A1").isEmpty());
	}

	/**
	 * Cuts one slot by one busy block for the same attendee on the first day. Each remaining piece
	 * is returned as hours since JUNE_10, such as "10.0-12.0".
	 */
	private static List<String> cut(double start, double end, double busyStart, double busyEnd) {
		MeetingBlock slot = new MeetingBlock(new Date(at(10, start)), new Date(at(10, end)));
		MeetingBlock busy = new MeetingBlock(new Date(at(10, busyStart)), new Date(at(10, busyEnd)));
		slot.attendeeId = busy.attendeeId = "A1";
		List<String> hours = new ArrayList<String>();
		for (MeetingBlock b : MeetingSchedule.handleConflicts(new ArrayList<MeetingBlock>(Arrays.asList(slot)), new ArrayList<MeetingBlock>(Arrays.asList(busy)), "A1")) {
			hours.add((b.start.getTime() - JUNE_10) / 3600000.0 + "-" + (b.end.getTime() - JUNE_10) / 3600000.0);
		}
		return hours;
	}

	@Test
	public void busyBlocksCutSlots() {
		// A busy block cuts the slot wherever it overlaps: one over the start trims the start, one
		// inside splits the slot in two, and one that covers it removes it. A block that only
		// touches the slot's end, as in 12–13 against 9–12, leaves it whole.
		assertEquals(Arrays.asList("10.0-12.0"), cut(9, 12, 8, 10));
		assertEquals(Arrays.asList("10.0-12.0"), cut(9, 12, 9, 10));
		assertEquals(Arrays.asList(), cut(9, 12, 8, 13));
		assertEquals(Arrays.asList(), cut(9, 12, 9, 12));
		assertEquals(Arrays.asList("9.0-10.0", "11.0-12.0"), cut(9, 12, 10, 11));
		assertEquals(Arrays.asList("9.0-11.0"), cut(9, 12, 11, 13));
		assertEquals(Arrays.asList("9.0-12.0"), cut(9, 12, 12, 13));
	}

	/**
	 * A null attendee stands for the Any choice.
	 */
	private static MeetingRequestDetail request(String attendee, double start, double end) throws Exception {
		JSONObject slot = new JSONObject().put("start_time", at(10, start)).put("end_time", at(10, end));
		return Robolectric.buildActivity(MeetingRequestDetail.class, new Intent().putExtra("exhibitorserverid", "EX1")
				.putExtra("attendeeid", attendee).putExtra("meetingjson", slot.toString())).setup().get();
	}

	/**
	 * Clicking the time button opens a picker, and the time is set and confirmed there as a user
	 * would.
	 */
	private static void pickTime(MeetingRequestDetail detail, int button, int hour, int minute) {
		detail.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aGoodRequestIsStoredSentAndThenBusy() throws Exception {
		final MeetingRequestDetail detail = request("A1", 9, 10);
		assertEquals("Robin Hale", text(detail, R.id.etEmployeeName));
		assertEquals("9:00 AM", text(detail, R.id.start_time_btn));
		// For the 9:00–10:00 slot, the end defaults to 30 minutes after the start rather than to
		// the slot's end.
		assertEquals("9:30 AM", text(detail, R.id.end_time_btn));
		EditText topic = (EditText) detail.findViewById(R.id.etTopic);
		// The topic is flagged before anything is typed, and the error clears as soon as text is
		// entered.
		assertEquals("Required", topic.getError().toString());
		detail.findViewById(R.id.btnSchedule).performClick();
		assertEquals("Please complete all required fields.", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		topic.setText("Buoys");
		assertNull(topic.getError());
		((EditText) detail.findViewById(R.id.etLocation)).setText("Booth 12");
		// An end of 9:10 gives a 10-minute meeting, which is below the 15-minute minimum.
		pickTime(detail, R.id.end_time_btn, 9, 10);
		detail.findViewById(R.id.btnSchedule).performClick();
		assertEquals("Meetings must be at least 15 minutes long", ShadowToast.getTextOfLatestToast());
		// An end of 10:30 passes the length check but is refused because no staff member covers
		// the whole span, and the screen stays open.
		pickTime(detail, R.id.end_time_btn, 10, 30);
		detail.findViewById(R.id.btnSchedule).performClick();
		assertEquals("No staff is available from 9:00 AM to 10:30 AM", ShadowToast.getTextOfLatestToast());
		// 9:00–9:30 is accepted, so the screen returns RESULT_OK and finishes.
		pickTime(detail, R.id.end_time_btn, 9, 30);
		detail.findViewById(R.id.btnSchedule).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
		// Sending happens in the background, so the test polls until the row is marked synced and
		// has a server id. The stored date holds 14:00 UTC, which is 9:00 in the show's zone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UserDatabase.queryHasResults(detail, "SELECT rowid FROM meetings WHERE topic = 'Buoys' AND location = 'Booth 12' AND attendeeId = 'A1' AND date = '2606101400' AND duration = 30 AND synced = 1 AND serverId IS NOT NULL", null);
			}
		});
		// After the sync, the exhibitor's meeting data lists the booked half hour as busy.
		assertTrue(SyncEngine.getMeetingJSON(detail, "EX1").getJSONObject(0).getJSONArray("busy_slots").toString()
				.contains("{\"start\":\"Wed, 10 Jun 2026 14:00:00 GMT\",\"end\":\"Wed, 10 Jun 2026 14:30:00 GMT\"}"));
		// Booked after the given 10:00-10:30 block, 9:00-9:30 is no longer offered.
		FMUriLauncher.launchUri(launch, Uri.parse("showcase12://meetings?exhibitor=EX1&attendee=A1"));
		MeetingSchedule schedule = next(launch, MeetingSchedule.class);
		tapAt(schedule, 0, 9.25);
		assertNull(shadowOf(schedule).getNextStartedActivity());
		// The slot under 9:45 now starts at 9:30, where the booked half hour ends.
		tapAt(schedule, 0, 9.75);
		assertEquals(at(10, 9.5), new JSONObject(shadowOf(schedule).getNextStartedActivity().getStringExtra("meetingjson")).getLong("start_time"));
	}

	@Test
	public void aClosedScheduleNoLongerHearsTaps() {
		Intent intent = new Intent().putExtra("exhibitorserverid", "EX1").putExtra("attendeeid", "A1");
		// Only the open screen is tapped, and the destroyed one, built from the same intent, must
		// start nothing in response.
		MeetingSchedule closed = Robolectric.buildActivity(MeetingSchedule.class, intent).setup().destroy().get();
		MeetingSchedule open = Robolectric.buildActivity(MeetingSchedule.class, intent).setup().get();
		tapAt(open, 1, 10.75);
		assertNotNull(shadowOf(open).getNextStartedActivity());
		assertNull(shadowOf(closed).getNextStartedActivity());
	}

	private static boolean answerRefused(String password, String meeting) throws Exception {
		// Posts a staff answer for one meeting and returns the server's error flag, which is true
		// when the answer is refused.
		return new JSONObject(SyncEngine.fetch(SyncEngine.SERVER + "showcase12/staff/answerMeeting", ("email=robin%40bluelabs.example&password=" + password
				+ "&meeting=" + meeting + "&status=accepted").getBytes(), "application/x-www-form-urlencoded")).getBoolean("error");
	}

	private static String meetingServerId(String attendee) {
		// Reads the first meeting for that attendee, and throws if there is none.
		Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery("SELECT serverId FROM meetings WHERE attendeeId = ?", new String[] { attendee });
		c.moveToFirst();
		return c.getString(0);
	}

	@Test
	public void theStaffsAnswerReachesTheUserAndAnAcceptedMeetingJoinsTheSchedule() throws Exception {
		// Two unsynced requests are made: one with A1 and one with A2, on a later day.
		UserDatabase.getDatabase(launch).execSQL("INSERT INTO meetings (name, attendeeId, exhibitorServerId, topic, location, date, duration, synced) VALUES "
				+ "('Robin Hale', 'A1', 'EX1', 'Buoys', 'Booth 12', '2606101400', 30, 0), ('Casey Wong', 'A2', 'EX1', 'Trackers', 'Booth 12', '2606121400', 30, 0)");
		// Sending the requests gives them server ids, which the staff answers refer to.
		SyncEngine.sendUserInformation(launch);
		// The staff answer is refused for a wrong password.
		assertTrue(answerRefused("wrong", meetingServerId("A1")));
		assertTrue("not made with Robin", answerRefused("staffpass", meetingServerId("A2")));
		assertFalse(answerRefused("staffpass", meetingServerId("A1")));
		// Fetching updates brings the answer back in the background, so the test polls until the
		// status is stored.
		SyncEngine.updateFriends(launch);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UserDatabase.queryHasResults(launch, "SELECT rowid FROM meetings WHERE attendeeId = 'A1' AND status = 'accepted'", null);
			}
		});
		// 1781100000 is JUNE_10 / 1000 + 32,400 seconds, which is 9:00 on the first day. The
		// accepted meeting joins the user's schedule at that time and for that length.
		assertTrue(UserDatabase.queryHasResults(launch, "SELECT rowid FROM userScheduleItems WHERE serverId = ? AND name = 'Buoys' AND date = 1781100000 AND duration = 30",
				new String[] { meetingServerId("A1") }));
		Messages messages = tapDashboard("Messages", Messages.class);
		// Row 1 of Messages opens the staff's answer to the meeting.
		tapRow(messages.getListView(), 1);
		assertEquals("accepted - Robin Hale", text(next(messages, MeetingResponseDetail.class), R.id.status));
	}

	@Test
	public void anyFindsAStaffMemberFreeForTheWholeSpanElseAToast() throws Exception {
		MeetingRequestDetail free = request(null, 10.5, 13);
		// With no attendee, the staff field reads Any, and the times pass because some staff
		// member is free for the whole 10:30–13:00 span.
		assertEquals("Any", text(free, R.id.etEmployeeName));
		assertTrue(free.validateTimes());
		MeetingRequestDetail none = request(null, 10.5, 13);
		((EditText) none.findViewById(R.id.etTopic)).setText("Tracker");
		((EditText) none.findViewById(R.id.etLocation)).setText("Booth 12");
		// For 11:00–12:30 no single staff member is free for the whole span, so a toast appears
		// and the screen stays open.
		pickTime(none, R.id.start_time_btn, 11, 0);
		pickTime(none, R.id.end_time_btn, 12, 30);
		none.findViewById(R.id.btnSchedule).performClick();
		assertEquals("No staff is available from 11:00 AM to 12:30 PM", ShadowToast.getTextOfLatestToast());
		assertTrue(!none.isFinishing());
	}
}
