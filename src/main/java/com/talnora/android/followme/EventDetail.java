/*
 * Shows one scheduled event from the show database, with a bookmark toggle as the only action bar
 * button. onCreate reads the schedule and its session, sets the timed id, and formats the start
 * and end in the show's time zone. Pressing the button flips the bookmark in the user database,
 * redraws the icon, and starts a schedule update when a friend shares the schedule.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One schedule (extra id, a schedules rowid): title, day and times in the show's zone, place and
 * description, with its bookmark in the action bar.
 */
public class EventDetail extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {
	private long scheduleId;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_detail);
		scheduleId = getIntent().getExtras().getLong("id");
		// The LEFT JOIN still returns the schedule when it has no session; the title and
		// description are then null. Column 5, the serverId, becomes the timed id.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.description, schedules.serverId FROM schedules LEFT JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?",
				new String[] { Long.toString(scheduleId) });
		c.moveToFirst();
		setTimedAction("Event Detail");
		setTimedId(c.getString(5));
		actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Event"));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		actionBar.setOnItemPressedListener(this);
		// This must come after addRightButton, because showBookmark sets the image of button 0.
		showBookmark();
		SimpleDateFormat day = new SimpleDateFormat(SyncEngine.localizeString(this, "dateFormatString", "EEEE, MMMM d"));
		SimpleDateFormat time = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
		// Both formats use the show's zone, so the times read as at the venue, not as on the
		// device.
		day.setTimeZone(FMDatabase.getTimeZone(this));
		time.setTimeZone(FMDatabase.getTimeZone(this));
		// date is in seconds and duration in minutes. For example, date 1000 and duration 90 give
		// an end of (1000 + 90 × 60) × 1000 = 6,400,000 ms.
		Date start = new Date(c.getLong(1) * 1000);
		Date end = new Date((c.getLong(1) + c.getLong(2) * 60) * 1000);
		((TextView) findViewById(R.id.title)).setText(c.getString(0));
		((TextView) findViewById(R.id.date)).setText(day.format(start) + " " + time.format(start) + " - " + time.format(end));
		((TextView) findViewById(R.id.location)).setText(c.getString(3));
		((TextView) findViewById(R.id.description)).setText(c.getString(4));
		c.close();
	}

	private void showBookmark() {
		// The icon is chosen from the bookmark state stored right now, so it stays correct after
		// every toggle.
		actionBar.setRightButton(getResources().getDrawable(UserDatabase.isScheduleBookmarked(this, scheduleId) ? R.drawable.favorite_selected_ab : R.drawable.favorite_ab), 0);
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		// The index is not checked, because the bar has only the bookmark button.
		UserDatabase.toggleScheduleBookmark(this, scheduleId);
		showBookmark();
		// The schedule shared with friends is updated, as the events list does.
		if (UserDatabase.queryHasResults(this, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
			SyncEngine.setScheduleUpdateTimer(this);
		}
	}
}
