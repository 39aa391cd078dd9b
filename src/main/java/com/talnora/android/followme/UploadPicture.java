/*
 * Shows an image handed over in a share intent, lets the user add a caption, and posts the image
 * bytes with the caption to the show's picture upload. The screen closes on success. The whole
 * image is read into memory and sent in one request, with the caption in the query string.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnora.android.followme.showcase12.R;

/**
 * Shows the picked image (extra EXTRA_STREAM) with a caption field, and uploads both to the
 * show's gallery.
 */
public class UploadPicture extends TimedActivity implements View.OnClickListener {
	private Uri image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Upload Picture");
		setContentView(R.layout.upload_picture);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Upload Picture"));
		image = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		((ImageView) findViewById(R.id.image)).setImageURI(image);
		((EditText) findViewById(R.id.etCaption)).setHint(SyncEngine.localizeString(this, "Caption"));
		Button upload = (Button) findViewById(R.id.btnUpload);
		upload.setText(SyncEngine.localizeString(this, "Upload"));
		upload.setOnClickListener(this);
	}

	public void onClick(View v) {
		String caption = ((EditText) findViewById(R.id.etCaption)).getText().toString();
		// On any failure, in reading the image or in the request, it only shows a toast and keeps
		// the screen open so the user can try again. On success it toasts and finishes.
		try {
			byte[] bytes = Utils.readAll(getContentResolver().openInputStream(image));
			SyncEngine.fetch("http://m.eventapp.example/" + SyncEngine.abbreviation(this) + "/pictures/upload?caption=" + Uri.encode(caption),
					bytes, "image/jpeg");
			Toast.makeText(this, SyncEngine.localizeString(this, "Your picture has been uploaded"), Toast.LENGTH_SHORT).show();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, SyncEngine.localizeString(this, "Your picture could not be uploaded"), Toast.LENGTH_SHORT).show();
		}
	}
}
