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
		if (helper == null || helper.ctx != ctx.getApplicationContext()) {
			helper = new FMDatabase.Helper(ctx.getApplicationContext(), "user.db", R.raw.user_schema);
		}
		return helper.getWritableDatabase();
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		boolean result = c.moveToFirst();
		c.close();
		return result;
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
		getDatabase(ctx).execSQL("UPDATE timedActions SET endTime = ? WHERE action = ? AND itemId IS ? AND endTime IS NULL",
				new Object[] { System.currentTimeMillis() / 1000, action, id });
	}

	public static boolean isAbstractBookmarked(Context ctx, String serverId) {
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ?", new String[] { serverId });
	}

	public static void toggleAbstractBookmark(Context ctx, String name, String serverId) {
		if (isAbstractBookmarked(ctx, serverId)) {
			getDatabase(ctx).delete("userAbstractTags", "serverId = ?", new String[] { serverId });
		} else {
			ContentValues values = new ContentValues();
			values.put("serverId", serverId);
			values.put("name", name);
			getDatabase(ctx).insert("userAbstractTags", null, values);
		}
	}

	public static boolean isAbstractVisited(Context ctx, String serverId) {
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[] { serverId });
	}

	public static void toggleAbstractVisit(Context ctx, String serverId) {
		if (isAbstractVisited(ctx, serverId)) {
			getDatabase(ctx).delete("userAbstractVisits", "serverId = ?", new String[] { serverId });
		} else {
			ContentValues values = new ContentValues();
			values.put("serverId", serverId);
			getDatabase(ctx).insert("userAbstractVisits", null, values);
		}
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
		if (isScheduleBookmarked(ctx, scheduleId)) {
			getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 1 WHERE scheduleId = ?", new String[] { id });
			return;
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration FROM schedules LEFT JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?",
				new String[] { id });
		if (c.moveToFirst()) {
			getDatabase(ctx).delete("userScheduleItems", "scheduleId = ?", new String[] { id });
			ContentValues values = new ContentValues();
			values.put("scheduleId", scheduleId);
			values.put("serverId", c.getString(0));
			values.put("name", c.getString(1));
			values.put("date", c.getLong(2));
			values.put("duration", c.getLong(3));
			values.put("isDeleted", 0);
			getDatabase(ctx).insert("userScheduleItems", null, values);
		}
		c.close();
	}

	public static boolean isPersonBookmarked(Context ctx, String name) {
		return queryHasResults(ctx, "SELECT rowid FROM userPersonTags WHERE name = ?", new String[] { name });
	}

	public static void togglePersonBookmark(Context ctx, String name) {
		if (isPersonBookmarked(ctx, name)) {
			getDatabase(ctx).delete("userPersonTags", "name = ?", new String[] { name });
		} else {
			ContentValues values = new ContentValues();
			values.put("name", name);
			getDatabase(ctx).insert("userPersonTags", null, values);
		}
	}

	public static void flagPhoto(Context ctx, String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		getDatabase(ctx).insert("flaggedPhotos", null, values);
	}

	public static boolean isPhotoFlagged(Context ctx, String url) {
		return queryHasResults(ctx, "SELECT rowid FROM flaggedPhotos WHERE url = ?", new String[] { url });
	}
}
