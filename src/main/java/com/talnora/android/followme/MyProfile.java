/*
 * Edits the user's name, company and email, stored in private preferences. Three parallel arrays
 * tie each preference key to its view and hint. Saving commits all fields, sends them on a
 * background thread, and closes the screen at once.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talnora.android.followme.showcase12.R;

/**
 * The user's profile, kept in the prefs FM_Profile and sent with the user's information.
 */
public class MyProfile extends TimedActivity implements View.OnClickListener {
	/**
	 * The arrays are parallel: index i links a preference key, a view id and a hint.
	 */
	static final String[] FIELDS = { "firstName", "lastName", "company", "email" };
	private static final int[] VIEWS = { R.id.firstName, R.id.lastName, R.id.company, R.id.email };
	private static final String[] HINTS = { "First Name", "Last Name", "Company", "Email" };

	/** Filled out once the name and the email are given. */
	public static boolean profileFilledOut(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		// The company is not required. A missing key reads as "" and so counts as not filled.
		return prefs.getString("firstName", "").length() > 0 && prefs.getString("lastName", "").length() > 0
				&& prefs.getString("email", "").length() > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("My Profile");
		setContentView(R.layout.my_profile);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "MyProfile"));
		SharedPreferences prefs = getSharedPreferences("FM_Profile", MODE_PRIVATE);
		for (int i = 0; i < FIELDS.length; i++) {
			EditText field = (EditText) findViewById(VIEWS[i]);
			field.setHint(SyncEngine.localizeString(this, HINTS[i]));
			field.setText(prefs.getString(FIELDS[i], ""));
		}
		Button save = (Button) findViewById(R.id.btnSave);
		save.setText(SyncEngine.localizeString(this, "Save"));
		save.setOnClickListener(this);
	}

	public void onClick(View v) {
		SharedPreferences.Editor editor = getSharedPreferences("FM_Profile", MODE_PRIVATE).edit();
		for (int i = 0; i < FIELDS.length; i++) {
			editor.putString(FIELDS[i], ((EditText) findViewById(VIEWS[i])).getText().toString());
		}
		// commit writes the values before it returns, so the thread started next reads the new
		// ones.
		editor.commit();
		// The application context lets the send go on after finish without holding this activity.
		final Context app = getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				SyncEngine.sendUserInformation(app);
			}
		}).start();
		finish();
	}
}
