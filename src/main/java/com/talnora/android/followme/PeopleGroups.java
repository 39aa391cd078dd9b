/*
 * Shows the distinct people groups in a list and opens People either for one chosen group or,
 * through the button, for everyone. The list rows come from a grouped query, and a tap turns the
 * row id back into that group's name.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

public class PeopleGroups extends TimedListActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is the _id alias of whichever rowId the grouped query kept for that group, so
		// looking it up gives back the group's name.
		Cursor groupNameCursor = FMDatabase.getDatabase(this).rawQuery("SELECT groupName FROM peopleGroups WHERE rowId = ?", new String[] {Long.toString(id)});
		groupNameCursor.moveToFirst();
		Intent i = new Intent(this, People.class);
		// The name is passed as the groupName extra rather than as the row id.
		i.putExtra("groupName", groupNameCursor.getString(0));
		groupNameCursor.close();
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTimedAction("People Groups");
		setContentView(R.layout.people_groups);
		
		ActionBar ab = (ActionBar)findViewById(R.id.action_bar);
		ab.setText(SyncEngine.localizeString(this, "People"));
		
		Button btnAllPeople = (Button)findViewById(R.id.btnAllPeople);
		btnAllPeople.setText(SyncEngine.localizeString(this, "All Attendees"));
		btnAllPeople.setOnClickListener(this);
		
		TextView browse = (TextView)findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
		
		this.getListView().setOnItemClickListener(this);
		
		// SimpleCursorAdapter needs a column called _id, so rowId is aliased. GROUP BY groupName
		// turns many rows with the same group name into one list entry.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowId as _id, groupName FROM peopleGroups GROUP BY groupName", null);

		SimpleCursorAdapter a = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c,
				new String[] {"groupName"}, new int[] {android.R.id.text1});
		
		setListAdapter(a);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAllPeople) {
			// No groupName extra is set here, which sets this apart from the intent built in
			// onItemClick.
			Intent i = new Intent(this, People.class);
			startActivity(i);
		}
		
	}
}
