/*
 * Shows one user message and lets the reader reply or open the sender's friend profile. onCreate
 * takes the row id and an optional server id from the launching intent. Each onResume marks the
 * matching row read, loads it, and fills the sender, subject, date and body views. The action bar
 * button starts SendMessage with a reply subject, and sendResult turns its result into a toast. A
 * tap on the layout opens FriendDetail only when the sender was found among friends.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.showcase12.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MessageDetail extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener, View.OnClickListener {

	/**
	 * Starts as the intent's id; onResume replaces it with the row actually found, and the reply
	 * then uses that row.
	 */
	private long rowid;
	String serverId;
	/**
	 * Set only when the sender matches a friends row; onClick does nothing while it is null.
	 */
	private String friendRowId;
	private String fromAttendee;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_detail);

        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(MessageDetail.this, "Message"));
        actionBar.setOnItemPressedListener(this);
        actionBar.addRightButton(this.getResources().getDrawable(R.drawable.messages));

    	Bundle extras = getIntent().getExtras();
    	// A missing "id" extra reads as 0 from the Bundle.
    	rowid = extras.getLong("id");
    	
    	// Kept non-null so the string argument lists in onResume never hold null.
    	serverId = "";
    	if(extras.getString("serverId") != null)
    		serverId = extras.getString("serverId");
 	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	//setup message object to turn off unread setting for a single message
    	UserDatabase.getDatabase(this).execSQL("UPDATE userMessages SET read = 1 WHERE rowId = ? OR serverId = ?", new String[]{Long.toString(rowid), serverId});
    	
    	// setup message object
    	Cursor message = UserDatabase.getDatabase(this).rawQuery("SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid FROM userMessages WHERE rowid = ? OR serverId = ?", new String[]{Long.toString(rowid), serverId});
    	// The first matching row is used; other rows with the same rowid or serverId are ignored.
    	message.moveToFirst();
    	fromAttendee = message.getString(0);
    	rowid = message.getLong(5);
    	// lookup friends name; an exhibitor's message has no friend to name or open
    	Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[]{"firstName", "lastName", "rowId"}, "serverId = ?", new String[]{String.valueOf(fromAttendee)}, null, null, null);
    	TextView tvFrom = (TextView)findViewById(R.id.tvFrom);
    	if (friend.moveToFirst()) {
    		friendRowId = friend.getString(2);
    		tvFrom.setText("From: " + friend.getString(0) + " " + friend.getString(1));
    	}
    	friend.close();
    	
    	// setup subject
    	TextView tvSubject = (TextView)findViewById(R.id.tvSubject);
    	tvSubject.setText("Subject: " + message.getString(4));
    	
    	// setup date
    	SimpleDateFormat sdf;
    	if (DateFormat.is24HourFormat(this)) {
    		sdf = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm"));
    	}
    	else {
    		sdf = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
    	}
    	sdf.setTimeZone(FMDatabase.getTimeZone(this));
    	TextView tvDate = (TextView)findViewById(R.id.tvDate);
    	// The date column holds seconds since the epoch, so it is scaled to milliseconds; 1000
    	// becomes 1,000,000 ms.
    	tvDate.setText(sdf.format(new Date(message.getLong(1)*1000)));
    	
    	// setup body
    	TextView tvBody = (TextView)findViewById(R.id.tvBody);
    	tvBody.setText(message.getString(3));
    	// Lets links in the body text respond to taps.
    	tvBody.setMovementMethod(LinkMovementMethod.getInstance());
    	message.close();
    	
    	// add on click listener
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout);
    	layout.setOnClickListener(this);
	}

	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 is the single right button added in onCreate.
		if(index == 0) {
			messageReply(rowid);
		}
	}
	
	/**
	 * Re-reads sender and subject from the row, so the reply goes to whoever sent it, with that
	 * subject.
	 */
	public void messageReply(long rowId) {
    	// setup id
    	Cursor friend = UserDatabase.getDatabase(this).rawQuery("SELECT fromAttendeeId, subject, message, date FROM userMessages WHERE rowId = ?", new String[]{String.valueOf(rowId)});
    	friend.moveToFirst();
    	String friendId = friend.getString(friend.getColumnIndex("fromAttendeeId"));
    	String friendMessageSubject = friend.getString(friend.getColumnIndex("subject"));
    	friend.close();
    	
    	Intent i = new Intent(this, SendMessage.class);
    	i.putExtra("id", friendId);
    	String subject = "";
    	// The localized prefix is added once: "Lunch" becomes "Re: Lunch", while "Re: Lunch" stays
    	// as it is.
    	if(!friendMessageSubject.startsWith(SyncEngine.localizeString(this, "Re") + ": ")) {
    		subject = SyncEngine.localizeString(this, "Re") + ": ";
    	}
    	subject += friendMessageSubject;
    	i.putExtra("subject", subject);
    	// The request code is never checked; onActivityResult handles every result the same way.
    	startActivityForResult(i, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sendResult(this, resultCode);
	}

	/** Tells how SendMessage ended; FriendDetail tells it the same way. */
	static void sendResult(Context ctx, int resultCode) {
		// Only these two codes show a toast and refresh friends; any other code, such as a cancel,
		// does nothing.
		if(resultCode == RESULT_FIRST_USER)
			message(ctx, "Message sent successfully");
		else if(resultCode == RESULT_OK)
			message(ctx, "There was an error sending your message");
	}
	
	/**
	 * Each toast is paired with a friends sync through SyncEngine.
	 */
	private static void message(Context ctx, String message) {
		Toast toast = Toast.makeText(ctx, SyncEngine.localizeString(ctx, message), Toast.LENGTH_SHORT);
		toast.show();
		SyncEngine.updateFriends(ctx);
	}

	@Override
	public void onClick(View v) {
		if (friendRowId == null) {
			return;
		}
		Intent i = new Intent(this, FriendDetail.class);
		i.putExtra("id", Long.parseLong(friendRowId));
		startActivity(i);
	}	
	

}
