/*
 * Starts a download and records it as two rows in the user database, one in each list's table. It
 * then fetches the URL on a new thread into the app's files folder. Progress is written to the
 * userPremiumDownloads row as bytes arrive. Both rows get completed = 1 and the file path only
 * after the whole file is saved.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads files in the background, recorded where the press list (userDownloads) and the
 * downloads list (userPremiumDownloads) see them, with their progress.
 */
public class DownloadsManager {
	public static void addDownload(Context ctx, String type, String sourceId, String sourceName, String itemId, String itemName, final String url) {
		// The application context is used because the thread can outlive the calling activity.
		final Context app = ctx.getApplicationContext();
		final SQLiteDatabase db = UserDatabase.getDatabase(app);
		ContentValues press = new ContentValues();
		press.put("url", url);
		press.put("type", type);
		press.put("sourceId", sourceId);
		press.put("sourceName", sourceName);
		press.put("itemId", itemId);
		press.put("name", itemName);
		// The two new rowids are captured for the thread, which updates the rows by rowid.
		final long pressRow = db.insert("userDownloads", null, press);
		ContentValues premium = new ContentValues();
		premium.put("url", url);
		premium.put("type", type);
		premium.put("name", itemName);
		// The time is stored in milliseconds.
		premium.put("lastAttempt", System.currentTimeMillis());
		final long premiumRow = db.insert("userPremiumDownloads", null, premium);
		new Thread(new Runnable() {
			public void run() {
				try {
					File folder = new File(app.getFilesDir(), "downloads");
					folder.mkdirs();
					// The premiumRow prefix gives each download its own file even when the URL
					// repeats, since every call inserts a new row. For example, row 12 for
					// ".../guide.pdf" is saved as "12-guide.pdf".
					File file = new File(folder, premiumRow + "-" + Uri.parse(url).getLastPathSegment());
					URLConnection c = new URL(url).openConnection();
					// getContentLength is -1 when the server sends no length, and that value is
					// stored as is.
					db.execSQL("UPDATE userPremiumDownloads SET totalSize = ?, amountCompleted = 0 WHERE rowid = ?", new Object[] { c.getContentLength(), premiumRow });
					InputStream in = c.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					long done = 0;
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						// Progress is written after every chunk of up to 8192 bytes, so any screen
						// reading the row sees it grow.
						db.execSQL("UPDATE userPremiumDownloads SET amountCompleted = ? WHERE rowid = ?", new Object[] { done, premiumRow });
					}
					out.close();
					in.close();
					// This step is reached only after the file is fully written and closed. If any
					// earlier step throws, neither row gets completed = 1 or a localPath.
					db.execSQL("UPDATE userPremiumDownloads SET completed = 1, localPath = ? WHERE rowid = ?", new Object[] { file.getPath(), premiumRow });
					db.execSQL("UPDATE userDownloads SET completed = 1, localPath = ? WHERE rowid = ?", new Object[] { file.getPath(), pressRow });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
