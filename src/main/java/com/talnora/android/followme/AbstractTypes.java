/*
 * Lists the distinct paper types, capitalized for display, and routes a tap either to the category
 * browser filtered by that type or straight to the abstract list. onCreate copies the grouped
 * query into a list of maps, so each row keeps the raw type beside its display form. onItemClick
 * then reads the raw value back by position.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractTypes extends TimedListActivity implements
        AdapterView.OnItemClickListener {

	/**
	 * Each map holds _id, the raw type under "type" for queries, and the capitalized label under
	 * "paperType" for display.
	 */
	List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Abstract Types");
        setContentView(R.layout.abstract_categories);
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText("Abstracts");
        Button all = (Button)findViewById(R.id.allAbstractsButton);
        all.setText(SyncEngine.localizeString(this, "All Abstracts"));
        TextView browse = (TextView)findViewById(R.id.browse);
        browse.setText(SyncEngine.localizeString(this, "Browse by Type"));
        getListView().setOnItemClickListener(this);
        Cursor listItems = FMDatabase
                .getDatabase(this)
                .rawQuery(
                        "SELECT rowid as _id, paperType "
                                + "FROM papers "
                                + "WHERE paperType IS NOT NULL "
                                + "GROUP BY paperType ORDER BY paperType", null);

        // The cursor is copied into maps and then closed, so the list no longer depends on it.
        while(listItems.moveToNext()) {
    		HashMap<String, String> item = new HashMap<String, String>();
    		item.put("_id", listItems.getString(0));
    		item.put("type", listItems.getString(1));
    		// Upper-cases only the first character and keeps the rest, so "poster" shows as
    		// "Poster".
    		item.put("paperType", (listItems.getString(1).substring(0, 1).toUpperCase()).concat(listItems.getString(1).substring(1, listItems.getString(1).length())));
    		arrayList.add(item);
        }
        listItems.close();
        setListAdapter(new SimpleAdapter(this,
                arrayList, android.R.layout.simple_list_item_1,
                new String[] { "paperType" },
                new int[] { android.R.id.text1 }));     
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i;
        // Uses the raw type rather than the label, so the queries match the value stored in
        // papers.
        String type = arrayList.get(position).get("type");
        // Opens the category browser only when some paper of this type has a category; otherwise
        // it opens the list of that type's abstracts.
        if (FMDatabase.queryHasResults(this,
                "SELECT rowid FROM papers " + "WHERE category IS NOT NULL " + "AND paperType = ?",
                new String[] { type })) {
            i = new Intent(this, AbstractCategories.class);
            i.putExtra("type", type);
        } else {
            i = new Intent(this, AbstractsList.class);
            i.putExtra("type", type);
        }
        startActivity(i);
    }

    /**
     * Makes the same choice without a type filter: any paper with a category sends the user to the
     * category browser.
     */
    public void allAbstractsClicked(View view) {
        Intent i;
        if (FMDatabase.queryHasResults(this,
                "SELECT category FROM papers " + "WHERE category IS NOT NULL", null)) {
            i = new Intent(this, AbstractCategories.class);
        } else {
            i = new Intent(this, AbstractsList.class);
        }
        startActivity(i);
    }

	
}
