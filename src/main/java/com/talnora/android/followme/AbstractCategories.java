/*
 * Shows a list of paper categories, or the subcategories of one category, optionally narrowed to
 * one paper type, and routes taps one level deeper or to the abstract list. onCreate reads the
 * "category" and "type" extras into fields, picks one of four grouped queries on papers, and hands
 * the cursor to a one-column list. onItemClick and allAbstractsClicked then build intents from
 * those same fields. They pass the type along, so the filter carries through each level.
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

public class AbstractCategories extends TimedListActivity implements
        AdapterView.OnItemClickListener {

    /**
     * An empty value means no filter. Every branch below tests the length, so the screen stays at
     * top level unless an extra sets the category.
     */
    String category = "";
    String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Abstract Categories");
        setContentView(R.layout.abstract_categories);
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText("Abstracts");
        Button all = (Button)findViewById(R.id.allAbstractsButton);
        all.setText(SyncEngine.localizeString(this, "All Abstracts"));
        TextView browse = (TextView)findViewById(R.id.browse);
        browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("category")) {
            category = extras.getString("category");
            // With a category, the button targets that category only, showing "All " followed by
            // the category name.
            all.setText(SyncEngine.localizeString(this, "All ") + category);
        }
        if (extras != null && extras.containsKey("type")) {
            type = extras.getString("type");
        }
        getListView().setOnItemClickListener(this);
        Cursor listItems;
        // Four queries cover the cases of category set or not and type set or not. Subcategories
        // are aliased as category, so the adapter's single "category" column serves both levels.
        if (category.length() > 0) {
            if (type.length() > 0) {
                // GROUP BY collapses the papers to one row per subcategory. The rowid of one paper
                // in each group becomes _id, the id column a CursorAdapter needs.
                listItems = FMDatabase
                        .getDatabase(this)
                        .rawQuery(
                                "SELECT rowid as _id, subcategory as category "
                                        + "FROM papers "
                                        + "WHERE category = ? "
                                        + "AND subcategory IS NOT NULL "
                                        + "AND paperType = ? "
                                        + "AND length(category) > 0 "
                                        + "GROUP BY subcategory ORDER BY subcategory",
                                new String[] { category, type });
            } else {
                listItems = FMDatabase
                        .getDatabase(this)
                        .rawQuery(
                                "SELECT rowid as _id, subcategory as category "
                                        + "FROM papers "
                                        + "WHERE category = ? "
                                        + "AND subcategory IS NOT NULL "
                                        + "AND length(category) > 0 "
                                        + "GROUP BY subcategory ORDER BY subcategory",
                                new String[] { category });
            }
        } else {
            // Top level: the distinct non-empty categories, narrowed to the paper type when one
            // was passed.
            if (type.length() > 0) {
                listItems = FMDatabase
                        .getDatabase(this)
                        .rawQuery(
                                "SELECT rowid as _id, category "
                                        + "FROM papers "
                                        + "WHERE category IS NOT NULL "
                                        + "AND paperType = ? "
                                        + "AND length(category) > 0 "
                                        + "GROUP BY category ORDER BY category",
                                new String[] { type });
            } else {
                listItems = FMDatabase
                        .getDatabase(this)
                        .rawQuery(
                                "SELECT rowid as _id, category "
                                        + "FROM papers "
                                        + "WHERE category IS NOT NULL "
                                        + "AND length(category) > 0 "
                                        + "GROUP BY category ORDER BY category",
                                null);
            }
        }
        setListAdapter(new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, listItems,
                new String[] { "category" },
                new int[] { android.R.id.text1 }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i;
        // At top level the tapped text is a category. If any paper in it has a non-empty
        // subcategory, this screen opens again one level down; otherwise the abstract list opens
        // directly.
        if (category.length() == 0) {
            if (FMDatabase.queryHasResults(this,
                    "SELECT subcategory FROM papers "
                            + "WHERE category = ? "
                            + "AND subcategory IS NOT NULL "
                            + "AND length(subcategory) > 0",
                    new String[] { ((TextView) view
                            .findViewById(android.R.id.text1)).getText()
                            .toString() })) {
                // The type is forwarded whenever one is set, so a type filter chosen earlier holds
                // on every screen below.
                i = new Intent(this, AbstractCategories.class);
                i.putExtra("category", ((TextView) view
                        .findViewById(android.R.id.text1)).getText().toString());
                if (type.length() > 0) {
                    i.putExtra("type", type);
                }
                startActivity(i);
            } else {
                i = new Intent(this, AbstractsList.class);
                i.putExtra("category", ((TextView) view
                        .findViewById(android.R.id.text1)).getText().toString());
                if (type.length() > 0) {
                    i.putExtra("type", type);
                }
                startActivity(i);
            }
        } else {
            // In the subcategory view, a tap opens the abstract list for that category and
            // subcategory pair.
            i = new Intent(this, AbstractsList.class);
            i.putExtra("category", category);
            i.putExtra("subcategory", ((TextView) view
                    .findViewById(android.R.id.text1)).getText().toString());
            if (type.length() > 0) {
                i.putExtra("type", type);
            }
            startActivity(i);
        }
    }

    /**
     * Opens the abstract list with whatever category and type this screen holds. When both are
     * empty, no extras are passed.
     */
    public void allAbstractsClicked(View view) {
        Intent i;
        i = new Intent(this, AbstractsList.class);
        if (category.length() > 0) {
            i.putExtra("category", category);
        }
        if (type.length() > 0) {
            i.putExtra("type", type);
        }
        startActivity(i);
    }

}
