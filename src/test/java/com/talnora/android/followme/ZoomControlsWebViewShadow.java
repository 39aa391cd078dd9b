/*
 * Lets Robolectric tests of a WebView ask for zoom controls and get a real widget back.
 */
package com.talnora.android.followme;

import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomControls;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: a device's WebView hands out zoom controls, Robolectric's gives null.
 */
@Implements(WebView.class)
public class ZoomControlsWebViewShadow extends ShadowWebView {
	@Implementation
	protected View getZoomControls() {
		// Each call builds a new control with no parent, on the test application.
		return new ZoomControls(RuntimeEnvironment.getApplication());
	}
}
