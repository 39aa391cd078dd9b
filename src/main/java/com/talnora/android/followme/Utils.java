/*
 * Reads streams and raw resources whole into memory.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
	public static String readRawTextFile(Context ctx, int resId) {
		try {
			return new String(readAll(ctx.getResources().openRawResource(resId)), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads in 8 KB chunks until read returns -1, since 0 cannot happen with a non-empty
		// buffer. The stream is then closed, so callers must not reuse it.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
