/*
 * Keeps images in a cache folder under a file name made from the URL. cacheURL downloads on a new
 * thread and then notifies a delegate on the main thread. localURLForURL and imageForURL only read
 * what is already on disk and never start a download.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Images kept in the app's cache folder, one file for each URL, fetched in the background.
 */
public class ImageCaching {
	public interface Delegate {
		void imageCached(String url);
	}

	private static File fileForURL(Context ctx, String url) {
		File folder = new File(ctx.getCacheDir(), "images");
		folder.mkdirs();
		// The name is the URL's hashCode in hex. toHexString treats the hash as unsigned, so -1
		// gives "ffffffff" and 255 gives "ff".
		return new File(folder, Integer.toHexString(url.hashCode()));
	}

	/**
	 * Downloads the image, then tells the delegate, if any, on the main thread.
	 */
	public static void cacheURL(Context ctx, final String url, final Delegate delegate) {
		final File file = fileForURL(ctx, url);
		// The Handler is bound to the main looper, so imageCached runs on the UI thread whichever
		// thread called cacheURL.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					File part = new File(file.getPath() + ".part");
					FileOutputStream out = new FileOutputStream(part);
					out.write(Utils.readAll(in));
					out.close();
					// The image is written to ".part" and then renamed, so the exists check in
					// localURLForURL passes only once the whole file is there.
					part.renameTo(file);
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the delegate is not called.
					return;
				}
				if (delegate != null) {
					main.post(new Runnable() {
						public void run() {
							delegate.imageCached(url);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The cached file's URL, or null while it is not cached. The flag is the callers'; this cache
	 * keeps one copy of each image, so it does not change the answer.
	 */
	public static Uri localURLForURL(Context ctx, String url, boolean flag) {
		File file = fileForURL(ctx, url);
		return file.exists() ? Uri.fromFile(file) : null;
	}

	/**
	 * The cached image, or null while it is not cached. The flag is as in localURLForURL.
	 */
	public static Bitmap imageForURL(Context ctx, String url, boolean flag) {
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(fileForURL(ctx, url).getPath());
	}
}
