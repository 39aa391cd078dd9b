/*
 * Holds the Application class and a helper that reports whether any activity can handle an action.
 */
package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FMApplication extends Application {
	/**
	 * True when some installed activity answers the action.
	 */
	public static boolean isIntentAvailable(Context ctx, String action) {
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
		// what an implicit startActivity needs.
		return !ctx.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
