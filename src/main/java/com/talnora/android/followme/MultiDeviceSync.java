/*
 * Shows this install's code and sends the code typed for another device to the show server with
 * this install's id. The server's JSON reply decides the result, and the screen always closes
 * after one attempt.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import org.json.JSONObject;

/**
 * Links this install with another through the show server: each device shows its own code and
 * takes the other's. The result is RESULT_OK when linked, RESULT_FIRST_USER when not.
 */
public class MultiDeviceSync extends TimedActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Multi Device Sync");
		setContentView(R.layout.multi_device_sync);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Multi Device Sync"));
		((TextView) findViewById(R.id.code)).setText(SyncEngine.localizeString(this, "Your code: ") + SyncEngine.getFmid(this));
		((EditText) findViewById(R.id.etCode)).setHint(SyncEngine.localizeString(this, "Code of your other device"));
		Button link = (Button) findViewById(R.id.btnLink);
		link.setText(SyncEngine.localizeString(this, "Link"));
		link.setOnClickListener(this);
	}

	public void onClick(View v) {
		// This starts as true, so any exception, from the network or from parsing, counts as
		// failure.
		boolean error = true;
		try {
			String code = ((EditText) findViewById(R.id.etCode)).getText().toString();
			// Both values are escaped with Uri.encode. Only a reply with "error" explicitly false
			// gives RESULT_OK; a reply without the key counts as an error.
			error = new JSONObject(SyncEngine.fetch(SyncEngine.showUrl(this, "android/multiDeviceSync?install_id="
					+ Uri.encode(Installation.id(this)) + "&code=" + Uri.encode(code)), null, null)).optBoolean("error", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setResult(error ? RESULT_FIRST_USER : RESULT_OK);
		finish();
	}
}
