/*
 * Gives one shared, writable handle to the show database and small query helpers over it. A single
 * Helper is kept for the application context and builds the tables from a raw schema file on first
 * creation. The other methods run short queries through getDatabase: checking for rows, testing an
 * embargo, and reading the time zone from the show record.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnora.android.followme.showcase12.R;

import java.util.TimeZone;

/**
 * The show's database, filled by SyncEngine.sync. Its schema is the raw resource show_schema.
 */
public class FMDatabase {
	/**
	 * The helper is shared by all callers; the synchronized getDatabase guards creating it.
	 */
	private static Helper helper;

	/**
	 * Opens a database made from the statements of a raw schema resource, one per ";" line end.
	 */
	static class Helper extends SQLiteOpenHelper {
		final Context ctx;
		private final int schema;

		Helper(Context ctx, String name, int schema) {
			// The version is fixed at 1, so onUpgrade never runs and the schema statements run
			// only when the database file is first created.
			super(ctx, name, null, 1);
			this.ctx = ctx;
			this.schema = schema;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A statement must end with ";" at the end of a line; a ";" followed by more text on
			// that line stays in the same chunk. Empty chunks, such as the one after the final
			// ";\n", are skipped.
			for (String statement : Utils.readRawTextFile(ctx, schema).split(";\n")) {
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// A new helper is made only when the application context has changed; calls from different
		// activities share the same one.
		if (helper == null || helper.ctx != ctx.getApplicationContext()) {
			helper = new Helper(ctx.getApplicationContext(), "show.db", R.raw.show_schema);
		}
		return helper.getWritableDatabase();
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return hasRows(getDatabase(ctx), sql, args);
	}

	static boolean hasRows(SQLiteDatabase db, String sql, String[] args) {
		Cursor c = db.rawQuery(sql, args);
		// moveToFirst is true only when the query returns at least one row.
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}

	/**
	 * True while the paper's embargo date, in seconds, is still ahead.
	 */
	public static boolean isAbstractEmbargoed(Context ctx, String serverId) {
		// The current time is turned from milliseconds into seconds to match embargoDate. For
		// example, 1,234,567 ms becomes "1234".
		return queryHasResults(ctx, "SELECT rowid FROM papers WHERE serverId = ? AND embargoDate > ?",
				new String[] { serverId, Long.toString(System.currentTimeMillis() / 1000) });
	}

	/**
	 * The show's time zone, from its record; the device's until the show is synced.
	 */
	public static TimeZone getTimeZone(Context ctx) {
		String zone = SyncEngine.getShowRecord(ctx).optString("timezone", null);
		// optString with a null fallback gives null when the key is missing. Java's
		// TimeZone.getTimeZone gives GMT for an id it does not know.
		return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
	}
}
