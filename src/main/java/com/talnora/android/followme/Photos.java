package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talnora.android.followme.showcase12.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.jtpl.Template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {

	private static final int SELECT_PICTURE = 1;
	
	String jsonString = null;
	/**
	 * It starts at 30, is cut to the list length for small galleries, and is set again by nextpage
	 * handling before each rebuild.
	 */
	int numberOfPhotosToLoad = 30;
	Template t = null;
	boolean firstLoad = true;
	int photosLoadStartPoint = 0;
	int numberOfPhotos;
	int numberOfPhotosLoaded;
	
	public void setupPhotoGallery() {
		// Download the gallery JSON, then render the photo template
		
		webView.setBackgroundColor(Color.TRANSPARENT);

		// A new template is built and the list downloaded again on every call, so each rebuild
		// starts from fresh output.
		String url = "http://m.eventapp.example/" + SyncEngine.abbreviation(this) + "/pictures/json";
		try {
			InputStreamReader is = new InputStreamReader(getResources()
					.openRawResource(R.raw.photos), "UTF-8");
			
			t = new Template(is);
			is.close();

			URL apiURL = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) apiURL
					.openConnection();

			connection.setConnectTimeout(10000); // Timeout after 10 seconds
			connection.setReadTimeout(60000); // Or after 60 seconds
			connection.setRequestMethod("GET");
			connection.connect();

			// The bytes are gathered whole, then read as UTF-8, so no character is split.
			jsonString = new String(Utils.readAll(connection.getInputStream()), "UTF-8");
			connection.disconnect();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// A failed download or an answer that is not the gallery shows as a gallery with no photos.
		JSONArray images = new JSONArray();
		try {
			JSONObject json = new JSONObject(jsonString);
			images = json.getJSONArray("images");
		} catch (Exception e) {
			e.printStackTrace();
		}

		numberOfPhotos = images.length();
		// Both branches leave the paging placeholders empty. The only real difference is that with
		// fewer than 12 photos the load count is set to the list length. For example, 7 images
		// loads indexes 0 to 6.
		if (numberOfPhotos < 12) { //FIXME, hard coded number of reqd photos for display
			t.assign("FORWARD", "");
			t.assign("NEXTPAGE", "");
			numberOfPhotosToLoad = images.length();
			t.assign("BACK", "");
			t.assign("LASTPAGE", "");
		} else {
			t.assign("NEXTPAGE", "");
			t.assign("FORWARD", "");
			t.assign("BACK", "");
			t.assign("LASTPAGE", "");
		}

		// With no photos, a fixed page is shown. Each new picture pages down and turns off zoom
		// and scrollbars, and the touch listener consumes every touch so the page stays still.
		if(images.length() < 1){
			String customHtml = "<h1>Header</h1>"
				+ "<p>Custom HTML</p>"
				+ "<p><img src=\"file:///android_asset/NoPhotos.png\" width=100% height = 100% /></p>";
	
					webView.setPictureListener(new WebView.PictureListener() {
						@Override
						public void onNewPicture(WebView view, Picture picture) {
							webView.pageDown(true);
							WebSettings webSettings = webView.getSettings();
							webSettings.setBuiltInZoomControls(false);
							webView.setVerticalScrollBarEnabled(false);
							webView.setHorizontalScrollBarEnabled(false);
						}
					});
	
					webView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
		
					webView.loadDataWithBaseURL("fake://not/needed", customHtml, "text/html","utf-8", "");
					return;
		}
		// Both listeners are cleared so that a prior empty-gallery load does not keep blocking
		// touches on the real gallery.
		webView.setPictureListener(null);
		webView.setOnTouchListener(null);

		loadMoreImages(images, photosLoadStartPoint, numberOfPhotosToLoad);
		
		t.parse("main");

		webView.loadDataWithBaseURL("file:///android_asset/index.html", t.out(),
				"text/html", "UTF-8", null);
		firstLoad = false;
	}

	public void loadMoreImages(JSONArray images, int startPoint,
			int numberOfPhotos) {
		// Indexes past the end of the array throw JSONException. The loop catches it and moves on,
		// so asking for more than exist renders only the ones that exist. Flagged photos are
		// skipped but still count toward the range.
		for (int i = startPoint; i < startPoint + numberOfPhotos; ++i) {
			try {
				JSONObject obj = images.getJSONObject(i);
				if (!UserDatabase.isPhotoFlagged(this, obj.getString("full_image"))) {
					t.assign("IMG", TextUtils.htmlEncode(obj.getString("full_image")));
					t.assign("IMG_THUMB", TextUtils.htmlEncode(obj.getString("thumbnail")));
					t.parse("main.image");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// This records the end of the requested range, not the number rendered. Starting at 0 with
		// 30 requested gives 30 even if there are only 20 photos.
		numberOfPhotosLoaded = startPoint + numberOfPhotos;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText("Photo Gallery");
		
		actionBar.setOnItemPressedListener(this);
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.ic_menu_camera));
		setTimedAction("Photos");

		firstLoad = true;		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The gallery is fetched again on each resume, so returning from Photo or from an upload
		// shows the current list.
		if (connectivityCheck()) {
			setupPhotoGallery();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(SyncEngine.localizeString(this, "You must have a working Edge, 3G, or Wifi connection to view pictures"))
					.setTitle(SyncEngine.localizeString(this, "No Internet Connection"))
					.setCancelable(false).setPositiveButton(SyncEngine.localizeString(this, "Dismiss"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Without a network the activity closes once the dialog is
								// dismissed.
								Photos.this.finish();
							}
					}).create().show();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // This handles the result of the chooser started from the camera button. The chosen
	    // image's URI is passed to UploadPicture as EXTRA_STREAM.
	    if (resultCode == RESULT_OK) {
	        if (requestCode == SELECT_PICTURE) {
	            Uri selectedImageUri = data.getData();
	            Intent i = new Intent(this, UploadPicture.class);
	            i.putExtra(Intent.EXTRA_STREAM, selectedImageUri);
	            startActivity(i);
	        }
	    }
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		// Buttons are indexed in the order they were added: 0 is sync, which restarts this
		// activity, and 1 is camera, which opens an image chooser.
		if (index == 0) {
			Intent i = new Intent(this, Photos.class);
			startActivity(i);
			finish();
		} else if (index == 1) {
			Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PICTURE);
		}
	}

	/**
	 * It searches the stored JSON in order for an entry whose full_image equals the URL, and
	 * returns that entry's caption. It returns null if no entry matches.
	 */
	public String getPhotoCaption(String imageURL) {
		String caption = null;
		JSONObject json = null;
		JSONArray images = null;
		try {
			json = new JSONObject(jsonString);
			images = json.getJSONArray("images");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < images.length(); ++i) {
			JSONObject obj = null;
			try {
				obj = images.getJSONObject(i);
				if (obj.getString("full_image").equals(imageURL)) {
					caption = obj.getString("caption");
					return caption;
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return caption;
		
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
		boolean result = true;
		// The caption is looked up for every link, but it is only used for .jpg links.
		String caption = getPhotoCaption(url);
		if (url.equals("nextpage://")) {

			// For example, with 50 photos and 30 loaded, 20 remain, so 12 load from index 30. Then
			// 8 remain, and all 8 load. Once 0 remain, nothing happens. Either way, the link is
			// treated as handled.
			int numberOfPhotosRemaining = numberOfPhotos
					- numberOfPhotosLoaded;
			if (numberOfPhotosRemaining >= 12) {//FIXME hard coded number of photos for refresh
				photosLoadStartPoint = numberOfPhotosLoaded;
				System.out.println("photo start point: "
						+ photosLoadStartPoint);
				System.out.println("photos loaded: " + numberOfPhotosLoaded);
				
				numberOfPhotosToLoad = 12;
				
				setupPhotoGallery();
				
			} else if (numberOfPhotosRemaining > 0 && numberOfPhotosRemaining < 12) {
				photosLoadStartPoint = numberOfPhotosLoaded;
				numberOfPhotosToLoad = numberOfPhotosRemaining;
			
				setupPhotoGallery();
			}
		} else if (url.endsWith(".jpg")) {
			Intent i = new Intent(this, Photo.class);
			// The full image URL is passed as img, the same value Photo stores when the photo is
			// flagged and loadMoreImages checks.
			i.putExtra("img", url);
			i.putExtra("caption", caption);
			
			startActivity(i);
		} else {
			result = super.shouldOverrideUrlLoading(view, url);
		}
		return result;
	}
	
	private boolean connectivityCheck() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		
		// All three checks must pass: there is an active network, it is connected, and it is
		// available.
		return (networkInfo != null &&
		        networkInfo.isConnected() &&
		        networkInfo.isAvailable());

	}
}
