/*
 * Tests the photo gallery: showing pictures, opening one, reloading, flagging, uploading, and the
 * path taken without a connection. gallery() and flags() read the server's JSON picture list
 * directly, so server-side effects such as flag counts and uploaded captions can be checked apart
 * from the UI. answerYes presses the latest dialog's positive button and then drains the main
 * looper, so the click's handlers have run before the next assertion.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.talnora.android.followme.showcase12.R;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotosTest extends AppTest {
	private static final String PIC1 = "http://m.eventapp.example/showcase12/files/pic1.jpg";

	private static JSONArray gallery() throws Exception {
		// A GET with no body and no content type. The result is the "images" array of the returned
		// object.
		return new org.json.JSONObject(SyncEngine.fetch("http://m.eventapp.example/showcase12/pictures/json", null, null)).getJSONArray("images");
	}

	/**
	 * Returns the "flags" count of the image whose full_image equals url, or -1 when no image
	 * matches.
	 */
	private static int flags(String url) throws Exception {
		JSONArray images = gallery();
		for (int i = 0; i < images.length(); i++) {
			if (images.getJSONObject(i).getString("full_image").equals(url)) {
				return images.getJSONObject(i).getInt("flags");
			}
		}
		return -1;
	}

	private static void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theGalleryShowsPicturesOpensOneAndReloads() {
		Photos photos = tapDashboard("Photos", Photos.class);
		String html = page(photos);
		assertTrue(html.contains(PIC1) && html.contains("pic2.jpg"));
		// Following a picture's link opens the single-photo screen with the picture's URL and
		// caption as extras.
		assertTrue(followLink(photos, PIC1));
		Intent photo = shadowOf(photos).getNextStartedActivity();
		assertEquals(PIC1, photo.getStringExtra("img"));
		assertEquals("Opening night", photo.getStringExtra("caption"));
		// The first right-hand button reloads by starting a new Photos and finishing the current
		// one.
		pressRightButton(photos, 0);
		assertEquals(Photos.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
		assertTrue(photos.isFinishing());
	}

	@Test
	public void withoutAConnectionADialogClosesTheGallery() {
		// Clearing the active network makes the gallery show the no-connection dialog. Confirming
		// that dialog finishes the activity.
		shadowOf((ConnectivityManager) launch.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Photos photos = tapDashboard("Photos", Photos.class);
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answerYes();
		assertTrue(photos.isFinishing());
	}

	@Test
	public void flaggingRecordsOnTheDeviceAndTheServerAndHidesThePicture() throws Exception {
		// The starting count is read first because the server may already hold flags for this
		// picture. Each flag adds exactly one.
		int before = flags(PIC1);
		Photo photo = Robolectric.buildActivity(Photo.class, new Intent().putExtra("img", PIC1).putExtra("caption", "Opening night")).setup().get();
		assertTrue(page(photo).contains("Opening night"));
		assertTrue(followLink(photo, "flag://pic1"));
		answerYes();
		assertTrue(UserDatabase.isPhotoFlagged(photo, PIC1));
		waitFor(() -> flags(PIC1) == before + 1);
		// Clearing flaggedPhotos lets the button path flag the same picture again, which brings
		// the server count to before + 2 and finishes the screen. A gallery rebuilt afterwards
		// leaves out the flagged picture but keeps the others.
		UserDatabase.getDatabase(photo).execSQL("DELETE FROM flaggedPhotos");
		pressRightButton(photo, 0);
		answerYes();
		assertTrue(photo.isFinishing());
		assertTrue(UserDatabase.isPhotoFlagged(photo, PIC1));
		waitFor(() -> flags(PIC1) == before + 2);
		String html = page(Robolectric.buildActivity(Photos.class).setup().get());
		assertFalse(html.contains(PIC1));
		assertTrue(html.contains("pic2.jpg"));
	}

	@Test
	public void thePickedPictureIsUploadedWithItsCaption() throws Exception {
		Photos photos = tapDashboard("Photos", Photos.class);
		// The second right-hand button opens a chooser wrapping ACTION_GET_CONTENT. The picked
		// content URI is backed by a sample file's bytes so the upload screen has data to read.
		pressRightButton(photos, 1);
		Intent chooser = shadowOf(photos).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://com.example.gallery/7");
		final byte[] image = Files.readAllBytes(Paths.get("stubs/server/files/pic2.jpg"));
		shadowOf(photos.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
		shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		UploadPicture upload = next(photos, UploadPicture.class);
		// nanoTime makes the caption unique, so a caption left over from an earlier run cannot
		// satisfy the checks. The accented letter tests that the text survives upload and reload
		// as UTF-8.
		String caption = "Café booth at " + System.nanoTime();
		((EditText) upload.findViewById(R.id.etCaption)).setText(caption);
		upload.findViewById(R.id.btnUpload).performClick();
		assertTrue(upload.isFinishing());
		// After the upload, the server gallery lists the caption, and a reloaded gallery links to
		// an uploads path.
		assertTrue(gallery().toString().contains(caption));
		Photos reloaded = Robolectric.buildActivity(Photos.class).setup().get();
		assertTrue(page(reloaded).contains("/uploads/"));
		assertTrue("the caption read as UTF-8", reloaded.jsonString.contains(caption));
	}
}
