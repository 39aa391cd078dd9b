/*
 * Lists papers chosen by optional intent extras and opens the tapped one in AbstractDetail.
 * onCreate builds a WHERE clause with one bound argument per extra that is present. It runs the
 * query against the show database, sorted by name without regard to case, and hands the cursor to
 * the list adapter. A tap passes the row's id on as the extra "id".
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;

/**
 * The papers that the extras category, subcategory and type select, or those of the speaker of
 * the extra speaker (a speakers rowid), by name; a row opens AbstractDetail.
 */
public class AbstractsList extends TimedListActivity implements AdapterView.OnItemClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstracts List");
		setContentView(R.layout.abstracts_list);
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Abstracts"));
		// The clause starts as "1", which is always true, so each condition can be added with "
		// AND " without checking whether it comes first. With no extras, every paper is selected.
		StringBuilder where = new StringBuilder("1");
		ArrayList<String> args = new ArrayList<String>();
		Bundle extras = getIntent().getExtras();
		for (String column : new String[] { "category", "subcategory", "type" }) {
			if (extras != null && extras.containsKey(column)) {
				where.append(" AND ").append(column.equals("type") ? "paperType" : column).append(" = ?");
				args.add(extras.getString(column));
			}
		}
		if (extras != null && extras.containsKey("speaker")) {
			where.append(" AND rowid IN (SELECT paperId FROM paperAuthors WHERE speakerId = ?)");
			// The speaker extra is a long, but rawQuery binds only strings, so it is converted
			// first.
			args.add(Long.toString(extras.getLong("speaker")));
		}
		// rowid is aliased as _id because cursor adapters look rows up by that column. For
		// example, the extras category=X and speaker=7 give "WHERE 1 AND category = ? AND rowid IN
		// (...)" with the args [X, "7"].
		Cursor papers = FMDatabase.getDatabase(this).rawQuery("SELECT rowid AS _id, name, serverId FROM papers WHERE " + where + " ORDER BY upper(name)",
				args.toArray(new String[args.size()]));
		setListAdapter(new AbstractAdapter(this, R.layout.abstract_list_row, papers, new String[] { "name" }, new int[] { R.id.title }));
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, AbstractDetail.class);
		// The id passed to onItemClick is the _id column, so the detail screen receives the papers
		// rowid.
		i.putExtra("id", id);
		startActivity(i);
	}
}
