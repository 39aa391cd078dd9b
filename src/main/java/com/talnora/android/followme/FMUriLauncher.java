package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

/**
 * The router for the app's own links, scheme://target?params: each target opens its screen with
 * the query parameters. A link of another scheme opens in a viewer.
 */
public class FMUriLauncher {
	public static void launchUri(Context ctx, Uri uri) {
		if (!SyncEngine.abbreviation(ctx).equals(uri.getScheme())) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		String target = uri.getHost();
		Intent i = null;
		if ("events".equals(target)) {
			i = Events.handleEventsAction(ctx, params);
		} else if ("tracks".equals(target)) {
			i = new Intent(ctx, Tracks.class);
		} else if ("abstracts".equals(target)) {
			i = new Intent(ctx, AbstractTypes.class);
		} else if ("products".equals(target)) {
			i = Products.handleProductAction(ctx, params);
		} else if ("product".equals(target)) {
			i = ProductDetail.handleProductAction(ctx, params);
		} else if ("hunt".equals(target)) {
			i = TreasureHunt.handleEventAction(ctx, params);
		} else if ("huntCode".equals(target)) {
			completeGoal(ctx, params.get("hunt"), params.get("code"));
		} else if ("people".equals(target)) {
			i = new Intent(ctx, PeopleGroups.class);
		} else if ("messages".equals(target)) {
			i = new Intent(ctx, Messages.class);
		} else if ("photos".equals(target)) {
			i = new Intent(ctx, Photos.class);
		} else if ("downloads".equals(target)) {
			i = new Intent(ctx, PremiumDownloads.class);
		} else if ("press".equals(target)) {
			i = new Intent(ctx, PressCenterList.class);
		} else if ("settings".equals(target)) {
			i = new Intent(ctx, Settings.class);
		} else if ("meetings".equals(target)) {
			i = new Intent(ctx, MeetingSchedule.class);
			i.putExtra("exhibitorserverid", params.get("exhibitor"));
			if (params.containsKey("attendee")) {
				i.putExtra("attendeeid", params.get("attendee"));
			}
		} else if ("event".equals(target)) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { params.get("event") });
			if (c.moveToFirst()) {
				i = new Intent(ctx, EventDetail.class);
				i.putExtra("id", c.getLong(0));
			}
			c.close();
		}
		if (i != null) {
			ctx.startActivity(i);
		}
	}

	/**
	 * Marks as done the goal of the hunt whose code matches; a wrong code marks nothing.
	 */
	private static void completeGoal(Context ctx, String huntServerId, String code) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT treasureHuntGoals.rowid FROM treasureHuntGoals INNER JOIN treasureHunts ON treasureHunts.rowid = treasureHuntGoals.treasureHuntId WHERE treasureHunts.serverId = ? AND treasureHuntGoals.code = ?",
				new String[] { huntServerId, code });
		if (c.moveToFirst() && !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[] { huntServerId, c.getString(0) })) {
			ContentValues values = new ContentValues();
			values.put("huntId", huntServerId);
			values.put("goalId", c.getString(0));
			UserDatabase.getDatabase(ctx).insert("completedGoals", null, values);
		}
		c.close();
	}
}
