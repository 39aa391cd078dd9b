/*
 * Opens the user's database through one shared FMDatabase.Helper and offers small reads and writes
 * on it. These cover existence checks through queryHasResults, toggles that insert or delete a
 * row, timing and action logs, and schedule bookmarks copied from FMDatabase's schedules. Every
 * method reopens through getDatabase, so callers keep no handle.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.showcase12.R;

/**
 * The user's own database: bookmarks, visits, messages, meetings, downloads and the action log.
 * Its schema is the raw resource user_schema.
 */
public class UserDatabase {
	private static FMDatabase.Helper helper;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// Keeps one helper per application context and rebuilds it when a different one arrives.
		// synchronized keeps two threads from each building a helper.
		if (helper == null || helper.ctx != ctx.getApplicationContext()) {
			helper = new FMDatabase.Helper(ctx.getApplicationContext(), "user.db", R.raw.user_schema);
		}
		return helper.getWritableDatabase();
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return FMDatabase.hasRows(getDatabase(ctx), sql, args);
	}

	/**
	 * Deletes the rows of table whose column holds value, or when there are none inserts row.
	 */
	private static void toggleRow(Context ctx, String table, String column, String value, ContentValues row) {
		// The delete count decides the outcome. 0 means the row was absent, so one is inserted
		// with the column set; 1 or more means it was on, and every matching row goes. Example: a
		// first toggle on P1 inserts a row, and a second deletes it.
		if (getDatabase(ctx).delete(table, column + " = ?", new String[] { value }) == 0) {
			row.put(column, value);
			getDatabase(ctx).insert(table, null, row);
		}
	}

	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null, null);
	}

	public static void logAction(Context ctx, String action, String id) {
		logAction(ctx, action, id, null);
	}

	public static void logAction(Context ctx, String action, String id, String id2) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		values.put("itemId", id);
		values.put("itemId2", id2);
		// Log dates are whole seconds since the epoch; itemId and itemId2 may be null.
		values.put("date", System.currentTimeMillis() / 1000);
		getDatabase(ctx).insert("actionLog", null, values);
	}

	public static void timeAction(Context ctx, String action, String id) {
		if (action == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("action", action);
		values.put("itemId", id);
		values.put("startTime", System.currentTimeMillis() / 1000);
		getDatabase(ctx).insert("timedActions", null, values);
	}

	public static void stopTimingAction(Context ctx, String action, String id) {
		// itemId IS ? also matches a null id, which = would not. Only open rows (endTime NULL) are
		// closed, so one pause closes every unfinished stretch of that action and id. A null
		// action matches nothing.
		getDatabase(ctx).execSQL("UPDATE timedActions SET endTime = ? WHERE action = ? AND itemId IS ? AND endTime IS NULL",
				new Object[] { System.currentTimeMillis() / 1000, action, id });
	}

	public static boolean isAbstractBookmarked(Context ctx, String serverId) {
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ?", new String[] { serverId });
	}

	public static void toggleAbstractBookmark(Context ctx, String name, String serverId) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		toggleRow(ctx, "userAbstractTags", "serverId", serverId, values);
	}

	public static boolean isAbstractVisited(Context ctx, String serverId) {
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[] { serverId });
	}

	public static void toggleAbstractVisit(Context ctx, String serverId) {
		toggleRow(ctx, "userAbstractVisits", "serverId", serverId, new ContentValues());
	}

	/**
	 * A schedule is bookmarked while it has a userScheduleItems row that is not marked deleted.
	 */
	public static boolean isScheduleBookmarked(Context ctx, long scheduleId) {
		return queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleId = ? AND (isDeleted IS NULL OR isDeleted <> 1)",
				new String[] { Long.toString(scheduleId) });
	}

	public static void toggleScheduleBookmark(Context ctx, long scheduleId) {
		String id = Long.toString(scheduleId);
		// Unbookmarking only marks the row deleted and keeps it, so isScheduleBookmarked reads
		// false and sendUserInformation leaves it out. Bookmarking again first deletes any such
		// leftover rows, then copies the schedule afresh with isFromServer 0, which importShow
		// keeps.
		if (isScheduleBookmarked(ctx, scheduleId)) {
			getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 1 WHERE scheduleId = ?", new String[] { id });
			return;
		}
		getDatabase(ctx).delete("userScheduleItems", "scheduleId = ?", new String[] { id });
		addScheduleItem(ctx, "rowid", id, 0);
	}

	/**
	 * Adds to the user's schedule the schedule whose column holds value, with its session's title,
	 * date and duration.
	 */
	static void addScheduleItem(Context ctx, String column, String value, int isFromServer) {
		// column is pasted into the SQL, so it must be a column of schedules; the callers pass
		// rowid or serverId. The LEFT JOIN keeps a schedule that has no session and gives it a
		// null name. When no schedule matches, nothing is added.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date, schedules.duration FROM schedules LEFT JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules." + column + " = ?",
				new String[] { value });
		if (c.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("scheduleId", c.getLong(0));
			values.put("serverId", c.getString(1));
			values.put("name", c.getString(2));
			values.put("date", c.getLong(3));
			values.put("duration", c.getLong(4));
			values.put("isDeleted", 0);
			values.put("isFromServer", isFromServer);
			getDatabase(ctx).insert("userScheduleItems", null, values);
		}
		c.close();
	}

	public static boolean isPersonBookmarked(Context ctx, String name) {
		return queryHasResults(ctx, "SELECT rowid FROM userPersonTags WHERE name = ?", new String[] { name });
	}

	public static void togglePersonBookmark(Context ctx, String name) {
		toggleRow(ctx, "userPersonTags", "name", name, new ContentValues());
	}

	public static void flagPhoto(Context ctx, String url) {
		// Each call inserts a new row, so flagging twice leaves two; isPhotoFlagged only asks
		// whether any row exists.
		ContentValues values = new ContentValues();
		values.put("url", url);
		getDatabase(ctx).insert("flaggedPhotos", null, values);
	}

	public static boolean isPhotoFlagged(Context ctx, String url) {
		return queryHasResults(ctx, "SELECT rowid FROM flaggedPhotos WHERE url = ?", new String[] { url });
	}
}
