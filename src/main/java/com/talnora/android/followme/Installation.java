/*
 * Returns a random UUID that is written to a file on the first call and read back on every call
 * after it.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * This install's id: a UUID made on first use and kept in a file.
 */
public class Installation {
	/**
	 * Being synchronized stops two threads on first use from both creating the file with different
	 * ids.
	 */
	public static synchronized String id(Context ctx) {
		File file = new File(ctx.getFilesDir(), "INSTALLATION");
		try {
			if (!file.exists()) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				out.close();
			}
			return new String(Utils.readAll(new FileInputStream(file)), "UTF-8");
		} catch (IOException e) {
			// IOException is wrapped in an unchecked exception, so callers need no try block.
			throw new RuntimeException(e);
		}
	}
}
