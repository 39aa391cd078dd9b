/*
 * Lists the rows of userPremiumDownloads with their name, progress and a PDF icon, refreshes the
 * list once a second while the activity is started, and opens a finished download's local file as
 * a PDF when it is tapped. The adapter queries its cursor lazily, and refreshData closes and drops
 * that cursor so that the next getCount or getView queries again. A Timer thread posts each
 * refresh through the Handler, so the adapter is only touched on the main thread. onStart creates
 * the timer and onStop cancels it, so the two must stay paired, and onDestroy closes any cursor
 * that is still open.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloads extends ListActivity implements AdapterView.OnItemClickListener {

	DownloadsListAdapter adapter = new DownloadsListAdapter(this);
	/**
	 * Created during field initialisation on the activity's thread, so the runnables the timer
	 * posts run on that thread's looper.
	 */
	Handler handler = new Handler();
	/**
	 * Holds a timer only between onStart and onStop.
	 */
	Timer timer;
	
	protected void refreshList() {
		adapter.refreshData();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads);

        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        
        TextView nothing = (TextView)findViewById(android.R.id.empty);
        // The layout's own empty text is the fallback when no localized "emptyDownloads" string
        // exists.
        nothing.setText(SyncEngine.localizeString(this, "emptyDownloads", nothing.getText().toString()));

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//Set up the timed refresh for the listview
		timer = new Timer();
		// A delay of 0 and a period of 1000 ms give one refresh at once and then one every second;
		// run executes on the timer's background thread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						adapter.refreshData();
					}
					
				});
			}
			
		}, 0, 1000);
	}
	
	@Override
	protected void onStop() {
		// A cancelled Timer cannot be scheduled again, so the field is cleared here and onStart
		// builds a new one.
		timer.cancel();
		timer = null;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (adapter.downloadsCursor != null) {
			adapter.downloadsCursor.close();
		}
		super.onDestroy();
	}

	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

		// id is the rowid, because the adapter's getItemId returns the _id column, which is an
		// alias of rowid.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT completed, type, localPath FROM userPremiumDownloads WHERE rowid = ?", new String[]{Long.toString(id)});
		// A null completed column marks an unfinished download, so tapping it does nothing.
		if (c.moveToNext() && !c.isNull(0)) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				File f = new File(c.getString(2));
				i.setDataAndType(Uri.fromFile(f),"application/pdf");
				startActivity(Intent.createChooser(i, "Open PDF:"));
			} catch (Exception e) {
				// Any exception thrown while building or starting the view intent ends up in this
				// dialog.
				new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "pdfApplicationNotFound", "Required Application Not Found"))
					.setMessage(SyncEngine.localizeString(this, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
					.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK"), null)
					.create().show();
			}
		}
		// Runs on every path, including when the query returns no row.
		c.close();
	}
	
	private class DownloadsListAdapter extends BaseAdapter {
		Cursor downloadsCursor;
		Context ctx;
		
		public boolean hasStableIds() {
			return true;
		}
		
		private Cursor getCursor() {
			if (downloadsCursor == null) {
				// Columns are 0 _id, 1 name, 2 amountCompleted, 3 totalSize, 4 completed and 5
				// url. A null lastAttempt is replaced by 2147483647000, so those rows sort ahead
				// of every row with a smaller lastAttempt.
				downloadsCursor = UserDatabase.getDatabase(PremiumDownloads.this).rawQuery("SELECT rowid as _id, name, amountCompleted, totalSize, completed, url FROM userPremiumDownloads ORDER BY coalesce(lastAttempt,2147483647000) DESC", null);
			}
			
			return downloadsCursor;
		}
		
		public int getCount() {
			return getCursor().getCount();
		}

		public Object getItem(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			
			return c.getInt(0);
		}

		public long getItemId(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			
			return c.getInt(0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			View v = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_item, null);
			Cursor c = getCursor();
			c.moveToPosition(position);
			TextView tv = (TextView)v.findViewById(android.R.id.text1);
			tv.setText(c.getString(1));
			// Unfinished downloads, whose completed column is null, are drawn in gray.
			if (c.isNull(4))
				tv.setTextColor(Color.GRAY);
			else
				tv.setTextColor(Color.BLACK);
			tv = (TextView)v.findViewById(android.R.id.text2);
			tv.setText(c.getString(1));
			if (c.isNull(4))
				tv.setTextColor(Color.GRAY);
			else
				tv.setTextColor(Color.BLACK);
			
			ProgressBar pv = (ProgressBar)v.findViewById(R.id.progress);
			// The bar is shown only while a download is unfinished and has a recorded amount. For
			// 250 of 1000 bytes it shows 100*250/1000 = 25; the multiplication happens in long
			// before the division, so the result is not truncated to 0.
			if (c.isNull(4) && !c.isNull(2)) {
				pv.setProgress( (int) (100 * c.getLong(2) / c.getLong(3)));
				pv.setVisibility(View.VISIBLE);
			} else {
				pv.setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView)v.findViewById(R.id.image);
			// Takes the text after the last dot of the URL and compares it without regard to case,
			// so ".../File.PDF" gets the pdf drawable; any other URL keeps the layout's image.
			String[] splits = c.getString(5).split("\\.");
			if ("pdf".equals(splits[splits.length - 1].toLowerCase())) {
				iv.setImageResource(R.drawable.pdf);
			}
			
			return v;
		}

		public DownloadsListAdapter(Context ctx) {
			super();
			this.ctx = ctx;
		}
		
		protected void finalize() throws Throwable {
			if (downloadsCursor != null) downloadsCursor.close();
			super.finalize();
		}
		
		/**
		 * Dropping the cursor makes the getCount triggered by notifyDataSetChanged call getCursor,
		 * which runs a fresh query.
		 */
		public void refreshData() {
			if (downloadsCursor != null) {
				downloadsCursor.close();
				downloadsCursor = null;
			}
			notifyDataSetChanged();
		}
		
	}
}
