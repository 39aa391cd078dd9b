/*
 * Lets other apps open downloaded files through content URIs whose last path segment is a
 * userDownloads rowid. fileFor looks up the stored local path, which openFile opens for reading
 * and getType uses to guess the MIME type from the extension. The data methods change nothing and
 * return null or 0.
 */
package com.talnora.android.followme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://<package>/<userDownloads rowid> as that downloaded file, read only.
 */
public class DownloadsProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		// There is nothing to set up: each request opens the user database when it needs it.
		return true;
	}

	private File fileFor(Uri uri) throws FileNotFoundException {
		// Only rows with completed set are found, so a download still in progress cannot be
		// opened.
		Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ? AND completed IS NOT NULL",
				new String[] { uri.getLastPathSegment() });
		try {
			// When no row matches, openFile passes the exception on, and getType turns it into
			// null.
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return new File(c.getString(0));
		} finally {
			c.close();
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file is always opened read only, whatever mode the caller asks for.
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		try {
			// The type comes from the file name's extension. For example, "12-guide.pdf" gives
			// "pdf" and so application/pdf; an unknown extension gives null.
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileFor(uri).getName()));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
