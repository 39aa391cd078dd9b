package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talnora.android.followme.showcase12.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.sf.jtpl.Template;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Photo extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	
	/**
	 * fullFilename is the img URL as given. filenameWithoutExtension is its last path segment with
	 * the extension removed, and is used as the photo's id.
	 */
	String fullFilename, filenameWithoutExtension;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar.setText("Photo");
		
		
		Template tpl = null;
		Bundle intentBundle = this.getIntent().getExtras();
		
		String url = intentBundle.getString("img");
		String caption = intentBundle.getString("caption");
		fullFilename = url;
		
		actionBar.addRightButton(this.getResources().getDrawable(R.drawable.flag));
		
		actionBar.setOnItemPressedListener(this);
		
		
		
		try {
			InputStreamReader is = new InputStreamReader(this.getResources().openRawResource(R.raw.photo), "UTF-8");
			tpl = new Template(is);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		tpl.assign("IMAGE", TextUtils.htmlEncode(url));
		
		// For example, for a URL ending in /pics/stage01.jpg, the slash and dot indexes give
		// stage01. A URL whose last segment has no dot keeps the whole segment.
		int photoStartIndex = url.lastIndexOf('/');
    	int photoEndIndex = url.lastIndexOf('.');
    	
    	if (photoEndIndex == -1) {
        	filenameWithoutExtension = url.substring(photoStartIndex + 1);
    	} else {
    		filenameWithoutExtension = url.substring(photoStartIndex + 1, photoEndIndex);
    	}
    	
   		// A missing caption becomes a single space, so the CAPTION placeholder is always filled.
   		if (caption != null) {
   			tpl.assign("CAPTION", TextUtils.htmlEncode(caption));
    	} else {
    		tpl.assign("CAPTION", " ");
    	}
    	tpl.assign("IMAGEID", TextUtils.htmlEncode(filenameWithoutExtension));
		
		
		// The zoom controls are added along the bottom of the WebView. Wide viewport and overview
		// mode start the image fitted to the screen, and the user can then zoom in.
		View view = webView.getZoomControls();
		webView.addView(view, ZOOM_PARAMS);
        view.setVisibility(View.VISIBLE);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setInitialScale(100);
		
		tpl.parse("main");
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}
	
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM);

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
		
		if (url.startsWith("flag://")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Would you like to flag this photo?");
			
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					flag(url.substring(7));
				}
			});
			builder.setNegativeButton("No", null);
			
			builder.create().show();
			
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Records the photo as flagged and tells the server of the flag on the photo's id, off the main
	 * thread.
	 */
	private void flag(String id) {
		String postUrl = "http://api.eventapp.example/" + SyncEngine.abbreviation(this) + "/iphone/flagPhoto?id=" + id;
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(postUrl);
		// The local record always uses the full image URL, whatever id is sent, so both flag paths
		// hide the same photo in the gallery. It is written before the request, so it stays even
		// if the post fails.
		UserDatabase.flagPhoto(this, fullFilename);
		new Thread() {
			public void run() {
				try {
					// The response is ignored. Network errors are only printed.
					client.execute(request);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void reportAsInappropriate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(SyncEngine.localizeString(this, "Would you like to report this photo as inappropriate?"));
		
		builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				flag(filenameWithoutExtension);
				// Closing the screen returns to Photos. On resume, Photos reloads the gallery and
				// skips the flagged photo.
				Photo.this.finish();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
		
		builder.create().show();
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 is the flag button, the only right button added in onCreate.
		if (index == 0) {
			reportAsInappropriate();
		}
	}
}
