/*
 * Gives list screens such as People resume-to-pause logging: onResume opens a timedActions row and
 * onPause closes it. With no action set, timeAction writes nothing.
 */
package com.talnora.android.followme;

import android.app.ListActivity;

/**
 * A ListActivity whose time on screen is logged: from resume to pause, under the action and id set.
 */
public class TimedListActivity extends ListActivity {
	private String timedAction;
	private String timedId;

	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		timedId = id;
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserDatabase.timeAction(this, timedAction, timedId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UserDatabase.stopTimingAction(this, timedAction, timedId);
	}
}
