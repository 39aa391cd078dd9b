/*
 * Lets the user write to one attendee and posts the text to the show server as a URL-encoded form.
 * The screen finishes at once with a result code that tells the caller whether the server accepted
 * the message. The recipient id from the intent is also the timed id, so time on this screen is
 * logged per recipient.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talnora.android.followme.showcase12.R;

import org.json.JSONObject;

/**
 * Writes a message to the attendee of the extra id, with the extra subject filled in. The result
 * is RESULT_FIRST_USER when sent, RESULT_OK when sending failed, RESULT_CANCELED when left.
 */
public class SendMessage extends TimedActivity implements View.OnClickListener {
	private EditText subject;
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Send Message");
		setTimedId(getIntent().getStringExtra("id"));
		setContentView(R.layout.send_message);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Send Message"));
		subject = (EditText) findViewById(R.id.etSubject);
		subject.setHint(SyncEngine.localizeString(this, "Subject"));
		subject.setText(getIntent().getStringExtra("subject"));
		message = (EditText) findViewById(R.id.etMessage);
		message.setHint(SyncEngine.localizeString(this, "Message"));
		Button send = (Button) findViewById(R.id.btnSend);
		send.setText(SyncEngine.localizeString(this, "Send"));
		send.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Starts as failed, and only an answer that parses and holds error=false clears it. A
		// network failure, an unreadable reply or a reply without the key all count as failure.
		boolean error = true;
		try {
			String form = "install_id=" + Uri.encode(Installation.id(this)) + "&to=" + Uri.encode(getIntent().getStringExtra("id"))
					+ "&subject=" + Uri.encode(subject.getText().toString()) + "&message=" + Uri.encode(message.getText().toString());
			error = new JSONObject(SyncEngine.fetch(SyncEngine.showUrl(this, "android/sendMessage"),
					form.getBytes("UTF-8"), "application/x-www-form-urlencoded")).optBoolean("error", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Either way the screen closes and the typed text is dropped. Callers tell the outcomes
		// apart by code alone, and RESULT_FIRST_USER means sent.
		setResult(error ? RESULT_OK : RESULT_FIRST_USER);
		finish();
	}
}
