/*
 * Turns app links into screen intents. A link whose scheme is the show's abbreviation is split
 * into a target (the host) and a map of query parameters, and a chain of checks picks the screen.
 * Targets that name a record by server id are first turned into a local rowid. Any other scheme,
 * or a target that yields no intent, either goes to a viewer or does nothing.
 */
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
		// The scheme is compared with the show's abbreviation; every other scheme, http included,
		// goes to whatever app handles ACTION_VIEW.
		if (!SyncEngine.abbreviation(ctx).equals(uri.getScheme())) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			// For a repeated parameter, getQueryParameter returns the first value, so the map
			// keeps only that one.
			params.put(name, uri.getQueryParameter(name));
		}
		// For example, "<abbreviation>://event?event=42" gives the target "event" and params
		// {event: "42"}.
		String target = uri.getHost();
		// i stays null for an unknown target, for huntCode, and when a handler or rowIntent finds
		// nothing; then no screen is started.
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
			// huntCode records progress directly and opens no screen.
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
			// The exhibitor is passed as a server id string; the attendee is added only when the
			// link has one.
			i.putExtra("exhibitorserverid", params.get("exhibitor"));
			if (params.containsKey("attendee")) {
				i.putExtra("attendeeid", params.get("attendee"));
			}
		} else if ("event".equals(target)) {
			// Screens such as EventDetail take a local rowid, so the server id from the link is
			// translated first.
			i = rowIntent(ctx, "schedules", params.get("event"), EventDetail.class, "id");
		} else if ("speaker".equals(target)) {
			i = rowIntent(ctx, "speakers", params.get("speaker"), AbstractsList.class, "speaker");
		} else if ("exhibitor".equals(target)) {
			i = rowIntent(ctx, "exhibitors", params.get("exhibitor"), Products.class, "exhibitor");
		} else if ("survey".equals(target)) {
			// Surveys live on the show server: its page for the same parameters opens in a viewer.
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.showUrl(ctx, "survey?" + uri.getEncodedQuery())));
		}
		if (i != null) {
			ctx.startActivity(i);
		}
	}

	/**
	 * Opens screen with the rowid of the table's row of that serverId as the extra; null when no
	 * row has it.
	 */
	private static Intent rowIntent(Context ctx, String table, String serverId, Class<?> screen, String extra) {
		// The table name comes only from the fixed names in launchUri; the serverId is bound as an
		// argument.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM " + table + " WHERE serverId = ?", new String[] { serverId });
		// If several rows share the serverId, only the first is used.
		Intent i = c.moveToFirst() ? new Intent(ctx, screen).putExtra(extra, c.getLong(0)) : null;
		c.close();
		return i;
	}

	/**
	 * Marks as done the goal of the hunt whose code matches; a wrong code marks nothing.
	 */
	private static void completeGoal(Context ctx, String huntServerId, String code) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT treasureHuntGoals.rowid FROM treasureHuntGoals INNER JOIN treasureHunts ON treasureHunts.rowid = treasureHuntGoals.treasureHuntId WHERE treasureHunts.serverId = ? AND treasureHuntGoals.code = ?",
				new String[] { huntServerId, code });
		// A goal already in completedGoals is not inserted again, so repeating a code adds
		// nothing. The hunt is stored by server id and the goal by its rowid as a string.
		if (c.moveToFirst() && !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[] { huntServerId, c.getString(0) })) {
			ContentValues values = new ContentValues();
			values.put("huntId", huntServerId);
			values.put("goalId", c.getString(0));
			UserDatabase.getDatabase(ctx).insert("completedGoals", null, values);
		}
		c.close();
	}
}
