/*
 * Shows a meeting read from the user database by server id. The stored start string is parsed as
 * GMT, reformatted in the show's time zone, and shown with the duration in minutes. The status, or
 * "requested" when none is set, is localized and followed by the name.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The meeting that a message answers (extra meetingid, the meeting's server id): topic, place,
 * time in the show's zone and status.
 */
public class MeetingResponseDetail extends TimedActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String meetingId = getIntent().getStringExtra("meetingid");
		setTimedAction("Meeting Response Detail");
		setTimedId(meetingId);
		setContentView(R.layout.meeting_response_detail);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Meeting"));
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT topic, location, date, duration, status, name FROM meetings WHERE serverId = ?", new String[] { meetingId });
		// When no meeting matches, the screen stays blank.
		if (c.moveToFirst()) {
			// Meetings store their start as yyMMddHHmm in GMT, as MeetingRequestDetail writes it.
			SimpleDateFormat stored = new SimpleDateFormat("yyMMddHHmm");
			stored.setTimeZone(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat shown = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
			shown.setTimeZone(FMDatabase.getTimeZone(this));
			try {
				// A string that does not fit the pattern throws ParseException; only the time
				// stays empty, and the other fields are still filled.
				Date start = stored.parse(c.getString(2));
				((TextView) findViewById(R.id.time)).setText(shown.format(start) + " (" + c.getLong(3) + " min)");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			((TextView) findViewById(R.id.topic)).setText(c.getString(0));
			((TextView) findViewById(R.id.location)).setText(c.getString(1));
			((TextView) findViewById(R.id.status)).setText(SyncEngine.localizeString(this, c.isNull(4) ? "requested" : c.getString(4)) + " - " + c.getString(5));
		}
		c.close();
	}
}
