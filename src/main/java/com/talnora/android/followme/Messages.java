/*
 * Lists every user message newest first, grouped into sections headed by the day it arrived in the
 * show's time zone, with unread subjects bold and marked by an icon. setupMessagesList builds the
 * sections and records each message's row id and unread state by list position. It runs on create
 * and again on every resume, so read changes made on other screens show up. A tap marks the
 * message read, then opens MeetingResponseDetail when the row carries a meeting id and
 * MessageDetail otherwise.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Messages extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Maps a list position, header rows counted, to the message's rowid; header positions have no
	 * entry.
	 */
	private HashMap<Integer, Long> rowIdMap;
	/**
	 * Holds positions of unread messages only, each mapped to true.
	 */
	public HashMap<Integer, Boolean> unreadMap;
	
	
	private void setupMessagesList() {
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		
		List<Map<String,?>> tempList = new LinkedList<Map<String,?>>();
		rowIdMap = new HashMap<Integer, Long>();  

    	unreadMap = new HashMap<Integer, Boolean>();
    	
    	SeparatedListAdapter adapter = new SeparatedListAdapter(this);
    	
    	SimpleDateFormat sdf;
		// Leading spaces indent the header text; the same format also decides when the day
		// changes.
		sdf = new SimpleDateFormat("  " + SyncEngine.localizeString(this, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
		sdf.setTimeZone(FMDatabase.getTimeZone(this));
		SimpleDateFormat liSdf;
		
    	if (DateFormat.is24HourFormat(this)) {
    		liSdf = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm"));
    	}
    	else {
    		liSdf = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
    	}
    	liSdf.setTimeZone(FMDatabase.getTimeZone(this));
    	
    	
    	Cursor messages = db.query("userMessages", new String[]{"rowid as _id", "subject", "message", "fromAttendeeId", "date", "read"}, null, null, null, null, "date DESC");
    	// Position 0 is the first header, so the first message sits at 1. Suppose A and B arrive
    	// on one day and C on the day before: A gets 1, B gets 2, the second header 3, and C 4.
    	int position = 1;
    	Date messagesDay = null;
    	while(messages.moveToNext()) {
    		Date messageDate = new Date(messages.getLong(4)*1000);

    		// A change of day in the show's zone closes the rows gathered so far into a section
    		// headed by their own day, and reserves one position for the next header.
    		if (messagesDay != null && !sdf.format(messageDate).equals(sdf.format(messagesDay)))
    		{
    			SimpleAdapter aAdapter = new MessagesListAdapter(this, tempList, R.layout.message_list_row, new String[]{"subject", "date", "image"},
    					new int[]{R.id.caption, R.id.date, R.id.bookmark});
    			adapter.addSection(sdf.format(messagesDay), aAdapter);

    			tempList = new LinkedList<Map<String,?>>();
    			position++;
    		}
    		messagesDay = (Date) messageDate.clone();

    		Map<String,Object> item = new HashMap<String,Object>();
    		
    		item.put("subject", messages.getString(1));
    		
    		item.put("date", liSdf.format(new Date(messages.getLong(4)*1000)));

    		// read 0 means unread; other values leave out "image" and "unread", so the row shows
    		// no icon and plain text.
    		if(messages.getInt(5) == 0) {
	    		item.put("image", R.drawable.messages);
	    		unreadMap.put(position, true);
	    		item.put("unread", true);
    		}

    		tempList.add(item);
    		
    		rowIdMap.put(position, messages.getLong(0));
    		position++;
    	}
    	messages.close();
    	// The last day's rows are still gathered here; with no messages at all, no section is
    	// added.
    	if (tempList.size() > 0) {
    		
			SimpleAdapter aAdapter = new MessagesListAdapter(this, tempList, R.layout.message_list_row, new String[]{"subject", "date", "image"},
					new int[]{R.id.caption, R.id.date, R.id.bookmark});
			adapter.addSection(sdf.format(messagesDay), aAdapter);
    	}
    	
    	// Replaces any adapter from an earlier call, so each resume shows a freshly built list.
    	setListAdapter(adapter);
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setTimedAction("Messages");
    	
    	setContentView(R.layout.messages_list);
    	
    	ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
    	actionBar.clearButtons();
    	actionBar.setText(SyncEngine.localizeString(this, "Messages"));
        actionBar.setOnItemPressedListener(this);
    	
    	setupMessagesList();
        getListView().setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
    	setupMessagesList();
        getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		
	}
	
	/**
	 * Adds bold captions for unread rows on top of SimpleAdapter's normal binding.
	 */
	private static class MessagesListAdapter extends SimpleAdapter {
		
        SimpleDateFormat format;
		public MessagesListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			if (DateFormat.is24HourFormat(context)) {
	    		format = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(context, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm"));
	    	}
	    	else {
	    		format = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(context, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
	    	}
			format.setTimeZone(FMDatabase.getTimeZone(context));
 		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			

			TextView text = (TextView)view.findViewById(R.id.caption);
			// Both branches are needed because a recycled row keeps the typeface of the item it
			// last showed.
			if(((Map)getItem(position)).containsKey("unread"))
				text.setTypeface(Typeface.DEFAULT_BOLD);
			else
				text.setTypeface(Typeface.DEFAULT);
			
	        return view;
	    }
	}



	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// The position counts headers too, matching how rowIdMap was filled.
		long rowId = rowIdMap.get(position);

    	// Marking read here lets the bold clear when onResume rebuilds the list.
    	UserDatabase.getDatabase(Messages.this).execSQL("UPDATE userMessages SET read = 1 WHERE rowId = ?", new String[]{Long.toString(rowId)});

    	// Rows whose meetingId is SQL null or the text 'null' are skipped, so only a real meeting
    	// id leads to MeetingResponseDetail.
    	Cursor c = UserDatabase.getDatabase(Messages.this).rawQuery("SELECT meetingId, read FROM userMessages WHERE rowId = ? AND meetingId IS NOT null AND meetingId IS NOT 'null'", new String[]{Long.toString(rowId)});
    	Intent i;
    	if(c.moveToFirst()) {
    		i = new Intent(this, MeetingResponseDetail.class);
	    	i.putExtra("meetingid", c.getString(0));
    	}
    	else {
    		i = new Intent(this, MessageDetail.class);
	    	i.putExtra("id", rowId);
    	}
    	c.close();
    	startActivity(i);
    	parent.clearFocus();
		
	}
}
