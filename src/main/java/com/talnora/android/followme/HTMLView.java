/*
 * Hosts a WebView under the action bar, with JavaScript on, and routes every link the page follows
 * through a protected method. By default that method hands the link to FMUriLauncher and stops the
 * WebView from loading it itself.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.showcase12.R;

/**
 * A screen that shows one HTML page under the action bar. Links in the page go through
 * shouldOverrideUrlLoading: the app's own scheme to FMUriLauncher, others to a viewer.
 */
public class HTMLView extends TimedActivity {
	protected WebView webView;
	protected ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_view);
		actionBar = (ActionBar) findViewById(R.id.action_bar);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The call is forwarded to the activity's method so that a subclass can change
				// link handling by overriding it.
				return HTMLView.this.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		FMUriLauncher.launchUri(this, Uri.parse(url));
		// Returning true means the WebView never loads the link itself; FMUriLauncher opens links
		// of other schemes in a viewer.
		return true;
	}
}
