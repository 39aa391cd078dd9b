/*
 * Lists scheduled sessions grouped by calendar day in an expandable list, with the activity acting
 * as its own adapter. onCreate picks a query scope from the intent extras: a booth, a track, a
 * session type when the EventFiltering feature is on, or all listed sessions. It then collects the
 * distinct event days and builds formatters in the FMDatabase time zone. getGroupCursor loads each
 * day's rows lazily into a cached cursor, which the child accessors share and onDestroy closes. A
 * row's star toggles a bookmark after warning about overlaps with saved items, and tapping a row
 * opens EventDetail; handleEventsAction decides whether to show this screen or Tracks.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.showcase12.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class Events extends TimedExpandableListActivity implements ExpandableListView.OnChildClickListener, ExpandableListAdapter {
	
    /**
     * Whole days spanned from the first to the last event, inclusive, computed in onCreate from
     * startDate and the end date.
     */
    private int numberOfDays;
    /**
     * Number of distinct days that have at least one event; it also sizes eventsByGroup.
     */
    private int numberOfDaysWithEvents;
    private SimpleDateFormat dateFormatter, timeFormatter, conflictTimeFormatter, endFormatter;
    /**
     * Earliest event time, truncated to 00:00:00 of its day in onCreate.
     */
    private Date startDate;
    /**
     * One Date per distinct event day in ascending order, because the source queries are ordered
     * by date; the list index is the group position, and later code uses only each entry's
     * calendar day.
     */
    ArrayList<Date> eventStartDates;
    /**
     * Per-day cursor cache filled lazily by getGroupCursor; a slot stays null until its group is
     * first requested, and all open slots are closed in onDestroy.
     */
    private Cursor[] eventsByGroup;
    View buttonView;
    boolean showBookmarkToast;
    /**
     * SharedPreferences file name; its "showbookmarktoast" flag defaults to true when absent.
     */
    public static final String PREFS_NAME = "bookmarkToast";
    
 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTimedAction("Events");
        
        setContentView(R.layout.events_list);
        
        // Get toast preference
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	showBookmarkToast = settings.getBoolean("showbookmarktoast", true);
        
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        
       // Time-only patterns are chosen by the device's 24-hour setting.
       if (android.text.format.DateFormat.is24HourFormat(this)) {
    	   timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
    	   conflictTimeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
       } else {
       		timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
        
       		conflictTimeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
       }
       
       // Conflict toasts print times in the FMDatabase time zone, not the device zone.
       conflictTimeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        
        Cursor dates, allDates;
        // Scope precedence is boothId, then trackId, then the type filter, which applies only when
        // EventFiltering is on. Each branch pairs a min/max query with a full date list that uses
        // the same filters.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("boothId")){
        	String boothId =Long.toString(getIntent().getExtras().getLong("boothId"));
        	dates = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE schedules.parentServerId is NULL AND boothSchedules.boothId = ? ORDER BY schedules.date", new String[]{boothId});	// if booth events, get the boothId schedule's startdate and enddate
        	allDates = db.rawQuery("SELECT date FROM schedules INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE schedules.parentServerId is NULL AND boothSchedules.boothId = ? ORDER BY schedules.date", new String[]{boothId});	
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("trackId")){			
	        dates = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN trackSessions ON trackSessions.sessionId = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.exhibitorServerId IS NULL AND schedules.unlisted = 0 AND trackSessions.trackId = ?", new String[]{Long.toString(getIntent().getExtras().getLong("trackId"))});// if track page, get the trackId schedule's startdate and enddate
	        allDates = db.rawQuery("SELECT date FROM schedules INNER JOIN trackSessions ON trackSessions.sessionId = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.exhibitorServerId IS NULL AND schedules.unlisted = 0 AND trackSessions.trackId = ? ORDER BY date", new String[]{Long.toString(getIntent().getExtras().getLong("trackId"))});	// if track page, get the trackId schedule's startdate and enddate
        } else if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
	        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
		        dates = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.unlisted = 0 AND schedules.sessionId IS NOT NULL AND sessions.type = ?", new String[]{getIntent().getExtras().getString("type")});
		        allDates = db.rawQuery("SELECT date FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.sessionId IS NOT NULL AND schedules.unlisted = 0 AND sessions.type = ? ORDER BY date", new String[]{getIntent().getExtras().getString("type")});
	        } else {
		        // Under filtering without a type extra, only sessions whose type is NULL are
		        // listed.
		        dates = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.unlisted = 0 AND schedules.sessionId IS NOT NULL AND sessions.type IS NULL", null);
		        allDates = db.rawQuery("SELECT date FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.sessionId IS NOT NULL AND schedules.unlisted = 0 AND sessions.type IS NULL ORDER BY date", null);
	        }
        } else {
        	dates = db.rawQuery("SELECT min(date), max(date) FROM schedules WHERE schedules.sessionId IS NOT NULL AND schedules.parentServerId IS NULL AND schedules.unlisted = 0", null);	// if event list, get start and end dates from session schedules only
	        allDates = db.rawQuery("SELECT date FROM schedules WHERE schedules.sessionId IS NOT NULL AND schedules.parentServerId IS NULL AND schedules.unlisted = 0 ORDER BY date", null);	// if event list, get start and end dates from session schedules only
        }
        
        // Dates are stored as seconds since the epoch, so multiplying by 1000 gives the
        // milliseconds Date expects.
        dates.moveToFirst();
        startDate = new Date((long) (dates.getDouble(0)*1000));
        Date endDate = new Date((long) (dates.getDouble(1)*1000));
        dates.close();
        
        eventStartDates = new ArrayList<Date>();
        ArrayList<Integer> tempDatesList = new ArrayList<Integer>();
        // Only the first event of each DAY_OF_YEAR adds an entry. For example, sessions at 09:00
        // and 10:00 on the same day yield a single group.
        while(allDates.moveToNext()) {
        	Date tempDate = new Date(allDates.getLong(0)*1000);
    	    GregorianCalendar tempCal = new GregorianCalendar(FMDatabase.getTimeZone(this));
    	    tempCal.setTime(tempDate);
    	    tempCal.set(GregorianCalendar.HOUR, 0);
    	    tempCal.set(GregorianCalendar.MINUTE, 0);
    	    tempCal.set(GregorianCalendar.SECOND, 0);
    	    tempCal.set(GregorianCalendar.MILLISECOND, 0);
    	    tempDate = tempCal.getTime();
    	    if(!(tempDatesList.contains(tempCal.get(GregorianCalendar.DAY_OF_YEAR)))) {
    	    	eventStartDates.add(tempDate);
    	    	tempDatesList.add(tempCal.get(GregorianCalendar.DAY_OF_YEAR));
    	    }
        }
        
        // startDate moves to 00:00:00 of its day and the end date to 23:59:59 of its day, so the
        // span covers whole days.
        GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));
        calendar.setTime(startDate);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        startDate = calendar.getTime();
        calendar.setTime(endDate);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        calendar.set(GregorianCalendar.MINUTE, 59);
        calendar.set(GregorianCalendar.SECOND, 59);
        long diff = calendar.getTime().getTime() - startDate.getTime();
        // If the first and last events fall on the same day, diff is just under 86,400,000 ms, or
        // about 0.99999 days, and ceil turns that into 1. Events on consecutive days give 2.
        numberOfDays = (int) Math.ceil((diff/24.0)/60/60/1000);
        allDates.close();

        numberOfDaysWithEvents = eventStartDates.size();
        // One cache slot per day with events, matching getGroupCount.
        eventsByGroup = new Cursor[numberOfDaysWithEvents];
        dateFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "dateFormatString", "EEEE, MMMM d"));
        dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        
        // timeFormatter is replaced here with a date-and-time pattern for the rows. conflictTimeFormatter
        // stays time-only for the conflict message.
        if (android.text.format.DateFormat.is24HourFormat(this)) {
        	timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidEventsDateTimeFormatString24", "MMMM d 'at' HH:mm"));
        	endFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
        } else {
        	timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidEventsDateTimeFormatString", "MMMM d 'at' h:mm a"));     
        	endFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
        }

        // Both row formatters render in the FMDatabase zone, so printed times line up with the day
        // windows used by getGroupCursor.
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        endFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
        	// A type extra also titles the screen with its localized name.
        	ActionBar ab = ((ActionBar)findViewById(R.id.action_bar));
        	ab.setText(SyncEngine.localizeString(this, getIntent().getExtras().getString("type")));
        }
        
        // The adapter methods read eventStartDates and eventsByGroup, so both are set before the
        // activity registers itself here.
        setListAdapter(this);
        getExpandableListView().setOnChildClickListener(this);
        
        // When there is a single day, its group is expanded so its events show without a tap.
        if (numberOfDaysWithEvents == 1) {
			ExpandableListView elv = (ExpandableListView) findViewById(android.R.id.list);
			if (elv != null) {
				elv.expandGroup(0);
			} else {
				System.out.println("elv is null");
			}
		}
    	
    }
    
    @Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
    	// id is the child id from getChildId, which is schedules.rowid; EventDetail receives it as
    	// the "id" extra.
    	Intent i = new Intent(this, EventDetail.class);
    	i.putExtra("id", id);
    	startActivity(i);
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// All child accessors share the cached cursor and reposition it on each call, so no caller
		// can rely on an earlier position.
		Cursor c = getGroupCursor(groupPosition);
		c.moveToPosition(childPosition);
		return c.getString(1);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Cursor c = getGroupCursor(groupPosition);
		c.moveToPosition(childPosition);
		// Child ids are schedules.rowid (column 0), which backs the stable ids that hasStableIds
		// reports.
		return c.getLong(0);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Asking for the count triggers the lazy query for this day if it has not run yet.
		return getGroupCursor(groupPosition).getCount();
	}
	
	public void setUpButtons(ImageView button, Long scheduleId) {
		// Bookmark state is read from UserDatabase on every call, so a recycled view picks up the
		// current icon.
		if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			Drawable d = getResources().getDrawable(R.drawable.favorite_selected);
			button.setImageDrawable(d);
		} else {
			Drawable d = getResources().getDrawable(R.drawable.favorite);
			button.setImageDrawable(d);
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Column layout from getGroupCursor: 0 is rowid, 1 is title, 2 is start in seconds, 3 is
		// duration in minutes, and 6 is rowColor.
		Cursor c = getGroupCursor(groupPosition);
		c.moveToPosition(childPosition);
		
		// Held as final so the click listener acts on this row's schedule even after the shared
		// cursor moves to other rows.
		final long scheduleId = c.getLong(0);
		
		View view;
		// Recycled views are reused as they are; the listener, icon, texts and background set
		// below overwrite whatever the previous row left.
		if (convertView != null) {
			view = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.events_list_event, null);
		}

		final ImageView button = (ImageView)view.findViewById(R.id.bookmark);
		setUpButtons(button, scheduleId);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Order matters here. The conflict check runs only while the schedule is not yet
				// bookmarked, so it must come before the toggle, and the icon is refreshed
				// afterwards to show the new state.
				eventConflictCheck(Events.this, scheduleId);
			
				
		        UserDatabase.toggleScheduleBookmark(Events.this, scheduleId);
		        setUpButtons(button, scheduleId);
		        
		        
		     // Update the schedule shared with friends
				if (UserDatabase.queryHasResults(Events.this, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
					// Scheduled only when at least one friend row has shareSchedule = 1.
					SyncEngine.setScheduleUpdateTimer(Events.this);
				}	        
				
			}
		});
		
		TextView tv = (TextView)view.findViewById(R.id.title);
		tv.setText(c.getString(1));

		TextView tv1 = (TextView)view.findViewById(R.id.date);
		Date date = new Date((long) (c.getDouble(2)*1000));
		// The end is start seconds × 1000 plus duration minutes × 60,000 ms. For example, a start
		// of 1,000,000 s with 90 minutes ends at 1,005,400 s; only the end's time is printed,
		// after the start's date and time.
		tv1.setText(timeFormatter.format(date) + " - " + endFormatter.format(new Date((long) (c.getDouble(2)*1000 + c.getDouble(3)*1000*60))));
		
		int color = c.getInt(6);
		
		// A value of -1 means no row color and clears the background. Otherwise the alpha byte is
		// forced opaque, so 0x336699 becomes 0xFF336699.
		if (color != -1) {
			view.setBackgroundColor(0xFF000000 | color);
		} else {
			view.setBackgroundDrawable(null);
		}
		
		view.invalidate();
		
		return view;
		
	}
	
	/* Check if event overlaps another event the user has saved */
	public void eventConflictCheck(final Context ctx, long scheduleId){
		// The check runs only when a bookmark is about to be added; removing one skips it. Each
		// overlapping saved item produces its own toast.
		if(!UserDatabase.isScheduleBookmarked(this, scheduleId)){	
			
			// Saved items flagged as deleted, and those without a positive date, are left out.
			Cursor savedEvent = UserDatabase.getDatabase(this).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
			Cursor event = FMDatabase.getDatabase(this).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
			
			// Nothing is shown if the schedule row is missing or the user has no saved items.
			if(event.moveToFirst() && savedEvent.moveToFirst()){
				// Calculate start and end time for new event.
				long newEventStartTime = event.getLong(event.getColumnIndex("date"));
				long newEventDuration = event.getLong(event.getColumnIndex("duration"));
				
				// date is in seconds and duration in minutes, hence 60 × duration.
				long newEventEndTime = newEventStartTime + (60*newEventDuration);
				
				// Loop through saved events and calculate start and end time + check for overlaps.
				while(!savedEvent.isAfterLast()){
					long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
					long savedEventDuration = savedEvent.getLong(savedEvent.getColumnIndex("duration"));
					
					long savedEventEndTime = savedEventStartTime + (60*savedEventDuration);
					
					// Events overlap if each one starts before the other ends
					boolean timeConflict = !( newEventStartTime >= savedEventEndTime || savedEventStartTime >= newEventEndTime );				
								
					if(timeConflict) {
						int duration = Toast.LENGTH_SHORT;
						
						GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
	        			// Seconds are turned into milliseconds for the formatter; the calendar
	        			// only round-trips the Date.
	        			cal.setTime(new Date(savedEventStartTime*1000));
	        			Date start = cal.getTime();
	        			cal.setTime(new Date(savedEventEndTime*1000));
	        			Date end = cal.getTime();
						
						// Fallback wording for when the saved item's name is empty.
						String name = "an event";
						if(savedEvent.getString(2).length() != 0){
							name = savedEvent.getString(2);
						}
						
						CharSequence message = "Your Schedule already contains "+name+" between "+conflictTimeFormatter.format(start)+" and "+conflictTimeFormatter.format(end);

						Toast toast = Toast.makeText(ctx, message, duration);
						toast.show();

					}
					
					// The cursor is advanced by hand, and the loop ends once it passes the last
					// row.
					savedEvent.moveToNext();
				}			
			}
			// Both cursors are closed whenever the bookmark check passes, whether or not any rows
			// matched.
			event.close();
			savedEvent.close();
		} 
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// The group id fills the high 32 bits and the child id is ORed into the low bits. For
		// example, group 2 with child 5 gives 8,589,934,597.
		return (groupId << 32) | childId;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		// Group ids are shifted the same way, which leaves the low 32 bits zero.
		return groupId << 32;
	}

	@Override
	public Object getGroup(int groupPosition) {
		GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));
		calendar.setTime(eventStartDates.get(groupPosition));
		// Header text is the day formatted by dateFormatter, which under the default pattern is
		// the weekday name followed by month and day.
		String format = dateFormatter.format(calendar.getTime());
		return format;
	}

	@Override
	public int getGroupCount() {
		return eventStartDates.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the position, which stays stable because eventStartDates does not change
		// after onCreate.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v;
		// A fresh header view is inflated on every call and convertView is not reused. A group
		// that displayGroup rejects gets an empty view with visibility GONE.
		if (displayGroup(groupPosition)) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.events_list_date, null);
			TextView tv = (TextView)v.findViewById(R.id.caption);
			tv.setText((String)getGroup(groupPosition));
		} else {
			v = new View(this);
			v.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		
	}

	/**
	 * Observers are not stored, so this adapter sends the list no change notifications;
	 * resetGroups is how shown rows get refreshed.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}
	
	/**
	 * Returns true for every position, so every group gets its header.
	 */
	private boolean displayGroup(int groupPosition) {
		GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));
		calendar.setTime(startDate);
		calendar.add(GregorianCalendar.DATE, groupPosition);
		return true;
	}
	
	private Cursor getGroupCursor(int groupPosition) {
		// Each group's query runs once and the cursor is cached; later calls return the same
		// object.
		if (eventsByGroup[groupPosition] == null) {
			GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));
			calendar.setTime(eventStartDates.get(groupPosition));
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
			calendar.set(GregorianCalendar.MINUTE, 0);
			calendar.set(GregorianCalendar.SECOND, 0);
			calendar.set(GregorianCalendar.MILLISECOND, 0);
			// The day window runs from 00:00:00.000 to 23:59:59.999 in the FMDatabase zone. It is
			// divided by 1000 below because schedules.date is stored in seconds.
			long thisDayStart = calendar.getTimeInMillis();
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
			calendar.set(GregorianCalendar.MINUTE, 59);
			calendar.set(GregorianCalendar.SECOND, 59);
			calendar.set(GregorianCalendar.MILLISECOND, 999);
			long thisDayEnd = calendar.getTimeInMillis();
			SQLiteDatabase db = FMDatabase.getDatabase(this);
			// Uses the same scope precedence as onCreate, so each group's rows match the days
			// found there.
			if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("boothId")){
				eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE schedules.parentServerId is NULL AND date >= ? AND date < ? AND boothSchedules.boothId = ? ORDER BY schedules.date, UPPER(sessions.title)", new String[]{Long.toString(thisDayStart/1000), Long.toString(thisDayEnd/1000), Long.toString(getIntent().getExtras().getLong("boothId"))});
			} else if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("trackId")) {
				eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM trackSessions INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId INNER JOIN schedules ON trackSessions.sessionId = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.exhibitorServerId IS NULL AND schedules.date >= ? AND schedules.date < ? AND trackSessions.trackId = ? AND schedules.unlisted = 0 ORDER BY schedules.date", new String[]{Long.toString(thisDayStart/1000), Long.toString(thisDayEnd/1000), Long.toString(getIntent().getExtras().getLong("trackId"))});
			} else if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
				if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
					eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.date >= ? AND schedules.date < ? AND schedules.unlisted = 0 AND schedules.unlisted = 0 AND sessions.type = ? ORDER BY schedules.date", new String[]{Long.toString(thisDayStart/1000), Long.toString(thisDayEnd/1000), getIntent().getExtras().getString("type")});
				} else {
					eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.date >= ? AND schedules.date < ? AND schedules.unlisted = 0 AND schedules.unlisted = 0 AND sessions.type IS NULL ORDER BY schedules.date", new String[]{Long.toString(thisDayStart/1000), Long.toString(thisDayEnd/1000)});
				}
			} else {
				eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.date >= ? AND schedules.date < ? AND schedules.unlisted = 0 AND schedules.unlisted = 0 ORDER BY schedules.date", new String[]{Long.toString(thisDayStart/1000), Long.toString(thisDayEnd/1000)});
			}
		}
		return eventsByGroup[groupPosition];
	}
	
	/**
	 * Collapsing and re-expanding each open group makes the list rebuild its child rows, whose
	 * bookmark icons re-read UserDatabase after the user returns from another screen.
	 */
	public void resetGroups() {
		ExpandableListView elv = (ExpandableListView) findViewById(android.R.id.list);
		int[] wasGroupExpanded = new int[elv.getCount()];
		
		if (elv != null) {		
			
			for (int index = 0; index < elv.getCount() -1; index ++) {
				if (elv.isGroupExpanded(index) == true) {
					wasGroupExpanded[index] = 1;
				} else {
					wasGroupExpanded[index] = 0;
				}
			}
			
			// Only groups recorded as expanded are cycled; the rest are left collapsed.
			for (int index = 0; index <= wasGroupExpanded.length - 1; index ++) {
				if (wasGroupExpanded[index] == 1) {
					elv.collapseGroup(index);
					elv.expandGroup(index);
				} 
			}
			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes every cursor getGroupCursor opened; null slots belong to groups that were never
		// requested.
		for (Cursor c : eventsByGroup) {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate.
		resetGroups();
	}
	
	/**
	 * Chooses the screen for an events action. More than one matching track opens the Tracks list,
	 * and otherwise this screen opens directly. Only the presence of the "entertainment" key in
	 * parameters is checked.
	 */
	public static Intent handleEventsAction (Context ctx, HashMap<String, String> parameters) {
		Intent nextAction;
		
    	if (parameters.containsKey("entertainment")) {
			// Counts distinct tracks that contain at least one session of type Entertainment.
			Cursor entertainment = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT trackId FROM trackSessions INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.type = 'Entertainment'", null);
			
			if (entertainment.getCount() > 1) {
				nextAction = new Intent(ctx, Tracks.class);
				nextAction.putExtra("type", "Entertainment");
			} else {
				// Exactly one track still opens Events but logs a "Tracks" action, while zero
				// tracks logs nothing.
				if (entertainment.getCount() == 1) {
					UserDatabase.logAction(ctx, "Tracks");
				}
				nextAction = new Intent(ctx, Events.class);
				nextAction.putExtra("type", "Entertainment");
			}
			entertainment.close();
			
		} else {
			// Non-entertainment here means a session type that is NULL or empty.
			Cursor nonEntertainment = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT trackId FROM trackSessions INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.type IS NULL OR sessions.type = ''", null);
			
			if (nonEntertainment.getCount() > 1) {
				// No type extra is added on this path.
				nextAction = new Intent(ctx, Tracks.class);
			} else {
				if (nonEntertainment.getCount() == 1) {
					UserDatabase.logAction(ctx, "Tracks");
				}
				nextAction = new Intent(ctx, Events.class);
			}			
			nonEntertainment.close();
		}
	
		return nextAction;
	}
	
}
