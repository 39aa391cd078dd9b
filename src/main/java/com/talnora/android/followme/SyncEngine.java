/*
 * Pulls the show's data, texts and server-side schedule into FMDatabase, and the user's friends,
 * messages and meeting answers into UserDatabase. It also pushes the profile, new meetings and
 * bookmarked schedule back; all traffic goes through fetch. sync runs importShow and then
 * importFriends on a worker thread and reports on the main thread. sendUserInformation runs
 * directly or is debounced through setScheduleUpdateTimer. The "Prefs" preferences hold the shared
 * state: lastSync decides whether a sync is due, and fmid is stored there once a sync succeeds.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talnora.android.followme.showcase12.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the show from the show server into FMDatabase, and exchanges the user's information,
 * friends, messages and meeting slots with it.
 */
public class SyncEngine {
	public interface Delegate {
		void syncDone();
	}

	static final String SERVER = "https://m.eventhost.example/";
	/** A start syncs again, unforced, once the last sync is this old. */
	static final long SYNC_INTERVAL = 60 * 60 * 1000;
	/** How long after a bookmark the shared schedule is sent. */
	static final long SCHEDULE_UPDATE_DELAY = 2000;
	/**
	 * Matches the shortest run between double percent signs that holds no %, < or >. In "Tap
	 * %%Send%% now" it takes only Send.
	 */
	private static final Pattern WORD = Pattern.compile("%%([^%<>]+?)%%");
	private static Timer scheduleTimer;

	/** The show server's URL for this show and the path. */
	static String showUrl(Context ctx, String path) {
		// Example: path "android/sync" gives SERVER, then the show code, then "/android/sync". The
		// path may carry its own query string.
		return SERVER + abbreviation(ctx) + "/" + path;
	}

	/** The show's code in every server URL; it is also the app's link scheme. */
	public static String abbreviation(Context ctx) {
		return ctx.getString(R.string.fm_shortcode);
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key);
	}

	/**
	 * The show's text for the key, else the default; each %%Word%% inside is localized the same way.
	 */
	public static String localizeString(Context ctx, String key, String defaultValue) {
		// The default is used when no row exists, and it is scanned for %%Word%% as well. Each
		// word goes through the one-argument form, so a word that has no row stays as itself.
		String text = defaultValue;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM localizations WHERE key = ?", new String[] { key });
		if (c.moveToFirst()) {
			text = c.getString(0);
		}
		c.close();
		Matcher m = WORD.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps a $ or a backslash in the localized text from being read as a
			// group reference.
			m.appendReplacement(out, Matcher.quoteReplacement(localizeString(ctx, m.group(1))));
		}
		m.appendTail(out);
		return out.toString();
	}

	public static JSONObject getShowRecord(Context ctx) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT json FROM show", null);
		try {
			// An empty object stands for a missing show row or JSON that does not parse. Callers
			// read it with opt methods, so before the first sync they get their defaults.
			return c.moveToFirst() ? new JSONObject(c.getString(0)) : new JSONObject();
		} catch (JSONException e) {
			return new JSONObject();
		} finally {
			c.close();
		}
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		return features == null ? defaultValue : features.optBoolean(name, defaultValue);
	}

	public static String getFmid(Context ctx) {
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fmid", null);
	}

	/**
	 * Syncs in the background when forced or due, then calls the delegate on the main thread.
	 */
	public static void sync(Context ctx, final Delegate delegate, boolean force) {
		// Captures the application context rather than the caller's, so the worker thread does not
		// keep an Activity alive.
		final Context app = ctx.getApplicationContext();
		final Handler main = new Handler(Looper.getMainLooper());
		// Decided on the calling thread before the worker starts. Only a complete importShow
		// writes lastSync, so after a failed sync the next call is due again.
		final boolean due = force
				|| System.currentTimeMillis() - app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("lastSync", 0) > SYNC_INTERVAL;
		new Thread(new Runnable() {
			public void run() {
				if (due) {
					try {
						importShow(app);
						importFriends(app);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Posted in every case, whether the sync was skipped, completed or failed, so a
				// caller waiting on syncDone is always released.
				main.post(new Runnable() {
					public void run() {
						delegate.syncDone();
					}
				});
			}
		}).start();
	}

	private static void importShow(Context ctx) throws IOException, JSONException {
		SharedPreferences profile = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		JSONObject json = new JSONObject(fetch(showUrl(ctx, "android/sync?install_id="
				+ Uri.encode(Installation.id(ctx)) + "&badge=" + Uri.encode(profile.getString("BadgeId", ""))
				+ "&username=" + Uri.encode(profile.getString("OnlineUsername", ""))), null, null));
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		// The show row, localizations and named tables change in one transaction. If any get or
		// insertOrThrow throws, setTransactionSuccessful is never reached and endTransaction rolls
		// everything back, so the previous show stays whole.
		db.beginTransaction();
		try {
			db.delete("show", null, null);
			ContentValues show = new ContentValues();
			show.put("json", json.getJSONObject("show").toString());
			db.insert("show", null, show);
			JSONObject localizations = json.getJSONObject("localizations");
			for (Iterator<String> keys = localizations.keys(); keys.hasNext();) {
				String key = keys.next();
				ContentValues text = new ContentValues();
				text.put("key", key);
				text.put("value", localizations.getString(key));
				// Keys are replaced one by one and never cleared, so a localization the server
				// stops sending keeps its old text.
				db.insertWithOnConflict("localizations", null, text, SQLiteDatabase.CONFLICT_REPLACE);
			}
			JSONObject tables = json.getJSONObject("tables");
			for (Iterator<String> names = tables.keys(); names.hasNext();) {
				String table = names.next();
				// Only tables named in the answer are emptied and refilled; other tables keep
				// their rows. Each row's JSON keys become column names through values.
				db.delete(table, null, null);
				JSONArray rows = tables.getJSONArray(table);
				for (int i = 0; i < rows.length(); i++) {
					db.insertOrThrow(table, null, values(rows.getJSONObject(i)));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Must run after the commit, because addScheduleItem looks schedules up by serverId in
		// FMDatabase, which must already hold the new rows. Items the user bookmarked
		// (isFromServer 0) are kept. The server's own items are all dropped and re-added with
		// isFromServer 1.
		UserDatabase.getDatabase(ctx).delete("userScheduleItems", "isFromServer <> 0", null);
		JSONArray items = json.optJSONArray("userScheduleItems");
		for (int i = 0; items != null && i < items.length(); i++) {
			UserDatabase.addScheduleItem(ctx, "serverId", items.getJSONObject(i).getString("serverId"), 1);
		}
		SharedPreferences.Editor prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		// getString throws when fmid is missing. lastSync then stays unchanged, even though the
		// show data is already committed.
		prefs.putString("fmid", json.getString("fmid"));
		if (json.has("staff_id")) {
			prefs.putString("linkedStaffId", json.getString("staff_id"));
		}
		prefs.putLong("lastSync", System.currentTimeMillis());
		prefs.commit();
	}

	/**
	 * The staff of an exhibitor with their meeting slots and busy slots. Fetched on the caller's
	 * thread; a failure is thrown as a RuntimeException.
	 */
	public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			return new JSONArray(fetch(showUrl(ctx, "android/meetingSlots?exhibitor=" + Uri.encode(exhibitorServerId)), null, null));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends the profile, the meetings not yet synced and the bookmarked schedule, then marks the
	 * meetings synced under the ids the server gave them.
	 */
	public static void sendUserInformation(Context ctx) {
		try {
			SQLiteDatabase user = UserDatabase.getDatabase(ctx);
			SharedPreferences prefs = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
			JSONObject profile = new JSONObject();
			for (String field : MyProfile.FIELDS) {
				profile.put(field, prefs.getString(field, ""));
			}
			JSONObject info = new JSONObject();
			info.put("install_id", Installation.id(ctx));
			info.put("profile", profile);
			// rows turns every column into a string. The local rowid goes out as id, so the answer
			// can say which meeting got which serverId.
			info.put("meetings", rows(user.rawQuery("SELECT rowid AS id, attendeeId, exhibitorServerId, topic, location, date, duration FROM meetings WHERE synced = 0", null)));
			// Items marked deleted are left out, so an unbookmarked session reaches the server as
			// an absence.
			info.put("schedule", rows(user.rawQuery("SELECT serverId, name, date, duration FROM userScheduleItems WHERE isDeleted IS NULL OR isDeleted <> 1", null)));
			JSONObject answer = new JSONObject(fetch(showUrl(ctx, "android/userInfo"), info.toString().getBytes("UTF-8"), "application/json"));
			JSONArray meetings = answer.getJSONArray("meetings");
			// A meeting the answer does not list keeps synced = 0 and is sent again next time. Any
			// failure in this method is only printed, with the same effect.
			for (int i = 0; i < meetings.length(); i++) {
				user.execSQL("UPDATE meetings SET synced = 1, serverId = ? WHERE rowid = ?",
						new Object[] { meetings.getJSONObject(i).getString("serverId"), meetings.getJSONObject(i).getLong("id") });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the bookmarked schedule shortly after, once however often it is called before then.
	 */
	public static synchronized void setScheduleUpdateTimer(Context ctx) {
		final Context app = ctx.getApplicationContext();
		// Cancelling the pending timer drops its send, so only the last call inside the delay
		// sends. Example: calls at 0 ms and 1500 ms give one send at 3500 ms. synchronized keeps
		// two simultaneous calls from each leaving a live timer.
		if (scheduleTimer != null) {
			scheduleTimer.cancel();
		}
		scheduleTimer = new Timer();
		scheduleTimer.schedule(new TimerTask() {
			public void run() {
				sendUserInformation(app);
			}
		}, SCHEDULE_UPDATE_DELAY);
	}

	public static void updateFriends(Context ctx) {
		final Context app = ctx.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					importFriends(app);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Replaces the friends, adds the messages not yet here, unread, and stores the staff's answers
	 * to the user's meetings: an accepted meeting joins the user's schedule. Inside its transaction
	 * it reads through the same connection, as a second one would wait on the first's lock.
	 */
	private static void importFriends(Context ctx) throws IOException, JSONException {
		JSONObject json = new JSONObject(fetch(showUrl(ctx, "android/friends?install_id=" + Uri.encode(Installation.id(ctx))), null, null));
		SQLiteDatabase user = UserDatabase.getDatabase(ctx);
		user.beginTransaction();
		try {
			user.delete("friends", null, null);
			JSONArray friends = json.getJSONArray("friends");
			for (int i = 0; i < friends.length(); i++) {
				user.insert("friends", null, values(friends.getJSONObject(i)));
			}
			JSONArray messages = json.getJSONArray("messages");
			for (int i = 0; i < messages.length(); i++) {
				// A message already stored under the same serverId is skipped, so repeated syncs
				// neither duplicate it nor overwrite the stored row.
				if (!FMDatabase.hasRows(user, "SELECT rowid FROM userMessages WHERE serverId = ?", new String[] { messages.getJSONObject(i).getString("serverId") })) {
					user.insert("userMessages", null, values(messages.getJSONObject(i)));
				}
			}
			JSONArray meetings = json.optJSONArray("meetings");
			for (int i = 0; meetings != null && i < meetings.length(); i++) {
				String serverId = meetings.getJSONObject(i).getString("serverId");
				String status = meetings.getJSONObject(i).getString("status");
				// Matches on serverId, which sendUserInformation stores once the server answers.
				// The hasRows check adds the schedule row only once per serverId, however many
				// syncs report the meeting accepted.
				user.execSQL("UPDATE meetings SET status = ? WHERE serverId = ?", new Object[] { status, serverId });
				if ("accepted".equals(status) && !FMDatabase.hasRows(user, "SELECT rowid FROM userScheduleItems WHERE serverId = ?", new String[] { serverId })) {
					addMeetingToSchedule(user, serverId);
				}
			}
			user.setTransactionSuccessful();
		} finally {
			user.endTransaction();
		}
	}

	/**
	 * Adds the meeting to the user's schedule under its server id, with its topic, start (stored as
	 * yyMMddHHmm in GMT) and duration.
	 */
	private static void addMeetingToSchedule(SQLiteDatabase user, String serverId) {
		Cursor c = user.rawQuery("SELECT topic, date, duration FROM meetings WHERE serverId = ?", new String[] { serverId });
		if (c.moveToFirst()) {
			SimpleDateFormat stored = new SimpleDateFormat("yyMMddHHmm");
			stored.setTimeZone(TimeZone.getTimeZone("GMT"));
			ContentValues values = new ContentValues();
			values.put("serverId", serverId);
			values.put("name", c.getString(0));
			// Reads the stored text as GMT, and getTime() / 1000 stores whole seconds since the
			// epoch.
			values.put("date", stored.parse(c.getString(1), new ParsePosition(0)).getTime() / 1000);
			values.put("duration", c.getLong(2));
			values.put("isDeleted", 0);
			user.insert("userScheduleItems", null, values);
		}
		c.close();
	}

	private static ContentValues values(JSONObject row) {
		ContentValues values = new ContentValues();
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = row.opt(key);
			if (value == JSONObject.NULL) {
				values.putNull(key);
			} else if (value instanceof Integer || value instanceof Long) {
				values.put(key, ((Number) value).longValue());
			} else if (value instanceof Number) {
				values.put(key, ((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				values.put(key, ((Boolean) value) ? 1 : 0);
			} else {
				values.put(key, value.toString());
			}
		}
		return values;
	}

	private static JSONArray rows(Cursor c) throws JSONException {
		JSONArray rows = new JSONArray();
		while (c.moveToNext()) {
			JSONObject row = new JSONObject();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.put(c.getColumnName(i), c.getString(i));
			}
			rows.put(row);
		}
		c.close();
		return rows;
	}

	/**
	 * A GET, or a POST of body when there is one; the answer's text.
	 */
	static String fetch(String url, byte[] body, String contentType) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		// getInputStream throws an IOException for an HTTP error status, so callers see server
		// errors as exceptions. The body is decoded as UTF-8 whatever the response declares.
		return new String(Utils.readAll(c.getInputStream()), "UTF-8");
	}
}
