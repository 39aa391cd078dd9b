/*
 * Lists the press items whose date is already past, newest first, and on a tap shows a dialog to
 * open, download or email the item. The list's ids are pressItems rowids, and onItemClick uses
 * them to fetch the url, serverId and name. handlePressItemAction is static and takes only a
 * Context and strings. It chooses the dialog's positive button by looking up the item's url in
 * userDownloads.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talnora.android.followme.showcase12.R;

import java.util.Date;


public class PressCenterList extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	boolean filterFavorites = false;
	
	public void onItemPressed(ActionBar actionBar, int index) {
	}
	
	private static class PressItemListAdapter extends AlphaSimpleCursorAdapter {

		public PressItemListAdapter(Context ctx, int layout, Cursor c,
				int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
		}


		public View getView (int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			return view;
		}
	}

	private void setupPressItemsList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Dividing milliseconds by 1000 compares date in whole seconds; for example, 5,500 ms
		// becomes 5.
		Cursor pressItems = db.query("pressItems", new String[] {
				"rowid as _id",
				"name"
		}, "date < ?", new String[] { Long.toString(new Date().getTime() / 1000) }, null, null, "date DESC");
		// Aliasing rowid as _id is what cursor adapters need, and it makes the id passed to
		// onItemClick a pressItems rowid.
		setListAdapter(new PressItemListAdapter(this, R.layout.exhibitor_list_row,
				pressItems, 1,
				new String[] {
					"name"
				}, new int[] {
					R.id.caption
				}));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("Press Center");
		
		setContentView(R.layout.press_list);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Press Center"));
		actionBar.setOnItemPressedListener(this);
		
		setupPressItemsList();

		getListView().setOnItemClickListener(this);
	}
	
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor items = db.query("pressItems", new String[] {
				"url",
				"serverId",
				"name"
		}, "rowid = ?", new String[] { Long.toString(id) }, null, null, null);
		// The column order url, serverId, name matches the argument order of
		// handlePressItemAction.
		items.moveToNext();
		
		handlePressItemAction(this, items.getString(0), items.getString(1), items.getString(2));
		items.close();
	}
	
	public static void handlePressItemAction(final Context ctx, final String url, final String serverId, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this press item?"));
		
		// There are three outcomes. With no row the dialog offers Download; with a row whose
		// completed column is set it offers Open; with a row whose completed column is null it has
		// no positive button.
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid FROM userDownloads WHERE url = ?", new String[] {
				url
		});
		if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				// The rowid is copied into a String before the cursor is closed below, so the
				// listener never reads the cursor.
				final String rowid = dl.getString(1);
				builder.setPositiveButton(SyncEngine.localizeString(ctx,"Open"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Press Item", serverId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The userDownloads rowid is appended as the path of the content URI.
						i.setData(Uri.parse("content://com.talnora.android.followme.showcase12/" + rowid));
						ctx.startActivity(i);
					}
				});
			}
		} else {
			builder.setPositiveButton(SyncEngine.localizeString(ctx,"Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Runnable r = new Runnable() {
						public void run() {
							UserDatabase.logAction(ctx, "Downloading Press Item", serverId);

							DownloadsManager.addDownload(ctx, "Press Center", serverId, name, serverId, name, url);
						}
					};
						
					// The runnable runs at once on the thread that handles the dialog click.
					r.run();
				}
			});
		}
		dl.close();
		
		// true is passed as the third argument, next to the feature name.
		if (SyncEngine.isFeatureEnabled(ctx, "emailPressItems", true)) {
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Press Item", serverId);
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Uri.encode escapes the name and the url, so a name like "A&B" becomes
					// "A%26B" and cannot split the mailto query.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));
					ctx.startActivity(i);
				}
			});
		}
		
		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton(SyncEngine.localizeString(ctx,"Cancel"), null);
		builder.create().show();
	}
}
