/*
 * The first screen. It starts a sync, then builds dashboard buttons from the stored screen JSON
 * once the sync engine calls back syncDone. The JSON has a "content" array of blocks. Each block
 * of type buttonGrid holds its own "content" array of buttons with a target and a title. Each
 * button routes its target through FMUriLauncher under the show's scheme.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talnora.android.followme.showcase12.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: syncs the show (forced by the extra force_sync), then shows the dashboard's buttons,
 * the buttonGrid blocks of the screens row "dashboard". A button opens scheme://target.
 */
public class LaunchScreen extends Activity implements SyncEngine.Delegate {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_screen);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Syncing..."));
		// This activity is the delegate, so syncDone builds the screen after the sync; force_sync
		// defaults to false.
		SyncEngine.sync(this, this, getIntent().getBooleanExtra("force_sync", false));
	}

	public void syncDone() {
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.getShowRecord(this).optString("name"));
		LinearLayout dashboard = (LinearLayout) findViewById(R.id.dashboard);
		// Clearing first keeps the buttons from doubling if syncDone runs again.
		dashboard.removeAllViews();
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { "dashboard" });
		try {
			// With no dashboard row the array is empty, and no buttons are added.
			JSONArray blocks = c.moveToFirst() ? new JSONObject(c.getString(0)).getJSONArray("content") : new JSONArray();
			for (int i = 0; i < blocks.length(); i++) {
				// optString gives "" when "type" is missing, so such blocks are skipped.
				if (blocks.getJSONObject(i).optString("type").equals("buttonGrid")) {
					JSONArray grid = blocks.getJSONObject(i).getJSONArray("content");
					for (int j = 0; j < grid.length(); j++) {
						addButton(dashboard, grid.getJSONObject(j));
					}
				}
			}
		} catch (JSONException e) {
			// A parse error stops adding the remaining buttons; those already added stay.
			e.printStackTrace();
		}
		c.close();
	}

	private void addButton(LinearLayout dashboard, JSONObject button) {
		// For example, the target "events" becomes "<abbreviation>://events", which FMUriLauncher
		// treats as its own scheme.
		final Uri target = Uri.parse(SyncEngine.abbreviation(this) + "://" + button.optString("target"));
		Button b = new Button(this);
		b.setText(SyncEngine.localizeString(this, button.optString("title")));
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FMUriLauncher.launchUri(LaunchScreen.this, target);
			}
		});
		dashboard.addView(b);
	}
}
