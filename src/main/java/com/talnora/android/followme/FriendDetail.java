/*
 * Shows a friend read from the user database by rowid and lets the user write to them. The server
 * id read in onCreate is kept for the button, which opens SendMessage. Whatever SendMessage
 * returns is handed to MessageDetail.sendResult.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

/**
 * One friend (extra id, a friends rowid): name and details, and a button to write to them.
 */
public class FriendDetail extends TimedActivity implements View.OnClickListener {
	private String friendServerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Friend Detail");
		setContentView(R.layout.friend_detail);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Friend"));
		// Friends live in the user database, not in the show database.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId, firstName, lastName, company, email FROM friends WHERE rowid = ?",
				new String[] { Long.toString(getIntent().getExtras().getLong("id")) });
		c.moveToFirst();
		// The server id is kept because SendMessage is given a server id in its "id" extra, while
		// this screen was given a rowid.
		friendServerId = c.getString(0);
		setTimedId(friendServerId);
		((TextView) findViewById(R.id.name)).setText(c.getString(1) + " " + c.getString(2));
		((TextView) findViewById(R.id.company)).setText(c.getString(3));
		((TextView) findViewById(R.id.email)).setText(c.getString(4));
		c.close();
		Button send = (Button) findViewById(R.id.btnSendMessage);
		send.setText(SyncEngine.localizeString(this, "Send Message"));
		send.setOnClickListener(this);
	}

	public void onClick(View v) {
		Intent i = new Intent(this, SendMessage.class);
		i.putExtra("id", friendServerId);
		// Request code 0 is the only request made, so onActivityResult does not check the code.
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, including a cancel, is passed on unchanged.
		MessageDetail.sendResult(this, resultCode);
	}
}
