/*
 * Lists attendee names from FMDatabase: all of them, or, when the intent carries groupName, only
 * those joined to that group through peopleGroups. The title shows the group name or the localized
 * "All Attendees". Tapping a row opens PersonDetail with that person's rowid.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.showcase12.R;

/**
 * Everyone, or the people of the extra groupName, by name; a row opens PersonDetail.
 */
public class People extends TimedListActivity implements AdapterView.OnItemClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("People");
		setContentView(R.layout.people);
		String group = getIntent().getStringExtra("groupName");
		((ActionBar) findViewById(R.id.action_bar)).setText(group != null ? group : SyncEngine.localizeString(this, "All Attendees"));
		// Both queries alias rowid as _id because SimpleCursorAdapter needs an _id column, and
		// that value comes back as the id in onItemClick. Sorting on upper(name) makes the order
		// ignore case.
		Cursor people = group == null
				? FMDatabase.getDatabase(this).rawQuery("SELECT rowid AS _id, name FROM people ORDER BY upper(name)", null)
				: FMDatabase.getDatabase(this).rawQuery("SELECT people.rowid AS _id, people.name FROM people INNER JOIN peopleGroups ON peopleGroups.personId = people.rowid WHERE peopleGroups.groupName = ? ORDER BY upper(people.name)",
						new String[] { group });
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, people, new String[] { "name" }, new int[] { android.R.id.text1 }));
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, PersonDetail.class);
		i.putExtra("id", id);
		startActivity(i);
	}
}
