/*
 * Lists tracks for browsing, choosing one of three modes by the intent extras. With "trackId", it
 * shows that track's children, but only those whose hierarchy range contains some track with
 * sessions; these are gathered into trackMaps and sorted. With "type", it shows top-level tracks
 * that have sessions of that type. With neither, it shows top-level tracks straight from a cursor.
 * A click opens another Tracks screen if the chosen track has children, or Events otherwise. The
 * static type carries the session type down the drill-down chain.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class Tracks extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener  {
	/**
	 * Static, so values are shared by every Tracks instance. A child screen started from
	 * onItemClick passes only "trackId", so it keeps the type its parent set and still forwards it
	 * to Events.
	 */
	static String trackId;
	static String type;
	static String IDKEY = "_id";
	static String TITLEKEY = "title";
	/**
	 * Filled only in the trackId branch of setupTracks. Whether it is empty is how onItemClick
	 * tells a map-backed list from a cursor-backed one.
	 */
	List<LinkedHashMap<String, String>> trackMaps = new ArrayList<LinkedHashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTimedAction("Tracks");
        setContentView(R.layout.tracks);
        
        ActionBar actionBar;
        
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setOnItemPressedListener(this);

        Bundle extras = getIntent().getExtras();
        
        Button allEvents = (Button) findViewById(R.id.allEventsButton);
        if (extras != null && extras.containsKey("type")) {
			allEvents.setText(SyncEngine.localizeString(this, "All %%" + extras.getString("type") + "%%"));
        	actionBar.setText(SyncEngine.localizeString(this, extras.getString("type")));
        } else {
       		allEvents.setText(SyncEngine.localizeString(this, "All %%Events%%"));
        }
        TextView browse = (TextView) findViewById(R.id.browse);
        browse.setText(SyncEngine.localizeString(this, "Browse by %%Track%%"));
	    
        setupTracks();

        getListView().setOnItemClickListener(this);
    }
    
    public void setupTracks() {
        Bundle extras = getIntent().getExtras();

        Cursor tracks = null;
        if (extras != null && extras.containsKey("trackId")) {
        	trackId = Long.toString(extras.getLong("trackId"));
            // The extra is a local rowid, but children point to their parent by serverId, so the
            // parent's serverId is looked up first.
            Cursor parentTrack = FMDatabase.getDatabase(this).rawQuery("Select serverId from tracks where rowid = ?", new String[] {Long.toString(extras.getLong("trackId"))} );
            if (parentTrack.moveToFirst()) {
                // If the parent row is missing, tracks stays null. The loop below is then skipped
                // and no adapter is set.
                tracks = FMDatabase.getDatabase(this).rawQuery("Select rowid as _id, title, lowerHierarchyTest, upperHierarchyTest from tracks where parentServerId = ? order by upper(tracks.title)", new String[] { parentTrack.getString(0)});
            }
            parentTrack.close();
            // Hierarchy bounds of every track that has at least one session. A child with bounds
            // lower ≤ L and upper ≥ U contains that track. For example, a child spanning 10..20
            // contains a session track spanning 12..13, but a child spanning 25..30 does not.
            Cursor subtracks = FMDatabase.getDatabase(this).rawQuery("Select distinct lowerHierarchyTest,upperHierarchyTest from tracks inner join trackSessions on tracks.rowid = trackSessions.trackId", null);
            int lower,higher;
            HashSet<String> listed = new HashSet<String>();
            // collect, once each, the child tracks that contain a track with sessions
            while (tracks != null && subtracks.moveToNext()) {
            	lower = subtracks.getInt(0);
            	higher = subtracks.getInt(1);
            	// The inner loop runs the cursor to its end, so it must be rewound for each pair
            	// of bounds.
            	tracks.moveToPosition(-1);
            	while(tracks.moveToNext()) {
            		// The set add comes last, so a child is added only once even if it contains
            		// several session tracks; add returns false for an id already seen.
            		if (tracks.getInt(2) <= lower && tracks.getInt(3) >= higher && listed.add(tracks.getString(0))){
           				LinkedHashMap<String, String> trackMap = new LinkedHashMap<String, String>();
           				trackMap.put(IDKEY, Long.toString(tracks.getLong(0)));
           				trackMap.put(TITLEKEY, tracks.getString(1));
           				trackMaps.add(trackMap);
            		}
            	}
            }
            subtracks.close();
            if (tracks != null) {
            	tracks.close();
            }

            // When no child qualifies, no adapter is set and the list stays empty.
            if (trackMaps.size() > 0) {
            	// Maps are added in the order the session tracks are visited, not by title, so the
            	// SQL ordering is lost and titles are sorted again here, ignoring case.
            	Collections.sort(trackMaps, new Comparator<LinkedHashMap<String, String>>() {
            		  @Override
            		    public int compare(LinkedHashMap<String, String> s1,
            		    		LinkedHashMap<String, String> s2) {
            		      return s1.get(TITLEKEY).compareToIgnoreCase(s2.get(TITLEKEY));
            		    }
            		});
            	
            	SimpleAdapter tracksAdapter = new SimpleAdapter(this, trackMaps, android.R.layout.simple_list_item_1, new String[] { "title" }, new int[] {android.R.id.text1});
                setListAdapter(tracksAdapter);
            }
        } else if (extras != null && extras.containsKey("type")) {
            type = extras.getString("type");        	
            tracks = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowid as _id, tracks.title as title, tracks.lowerHierarchyTest, tracks.upperHierarchyTest FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.type = ? AND (tracks.parentServerId IS NULL OR tracks.parentServerId = '')", new String[] {type});
            ListAdapter tracksAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, tracks, new String[] { "title" }, new int[] {android.R.id.text1});
            setListAdapter(tracksAdapter);
        } else {
        	type = null;
			// If no track has a non-null parentServerId, only top-level tracks with untyped
			// sessions are listed; otherwise every top-level track is listed.
			if (!FMDatabase.queryHasResults(this, "Select rowid from tracks where parentServerId is not null", null)) {
	            tracks = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowid as _id, tracks.title as title, tracks.lowerHierarchyTest, tracks.upperHierarchyTest FROM tracks INNER JOIN trackSessions ON tracks.rowid = trackSessions.trackId INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE (tracks.parentServerId IS NULL OR tracks.parentServerId = '') AND sessions.type IS NULL ORDER BY upper(tracks.title)", null);
			} else {
	            tracks = FMDatabase.getDatabase(this).rawQuery("Select rowid as _id, tracks.title as title, lowerHierarchyTest, upperHierarchyTest from tracks where parentServerId is null or parentServerId = '' order by upper(tracks.title)", null);
			}
            ListAdapter tracksAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, tracks, new String[] { "title" }, new int[] {android.R.id.text1});
			
			setListAdapter(tracksAdapter);
        }
    }

    public void onItemPressed(ActionBar actionBar, int position) {
    	
    }

	/**
	 * With a SimpleAdapter, id equals the list position, so it indexes the sorted trackMaps. With
	 * a cursor adapter, id is the _id column, which is the track rowid.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        
		
		String rowid = null;
		if (trackMaps.size() > 0) {
			LinkedHashMap<String, String> selectedTrack = trackMaps.get((int)id);
			rowid = selectedTrack.get(IDKEY);
		}
		
		Cursor trackServerId;
		if (rowid != null) {
			trackServerId = FMDatabase.getDatabase(this).rawQuery("Select serverId from tracks where rowid = ?", new String[] { rowid });
		} else {
			trackServerId = FMDatabase.getDatabase(this).rawQuery("Select serverId from tracks where rowid = ?", new String[] { Long.toString(id) });
		}
		if (trackServerId.moveToFirst()) {
			// Any row whose parentServerId equals this track's serverId means it has children, so
			// the user drills down another level instead of opening events.
			Cursor checkForChildTracks = FMDatabase.getDatabase(this).rawQuery("Select rowid from tracks where parentServerId = ?", new String[] { trackServerId.getString(0) });
			if (checkForChildTracks.moveToFirst()) {
				Intent i = new Intent(this, Tracks.class);
				if (rowid != null) {
					i.putExtra("trackId", Long.parseLong(rowid));
				} else {
					i.putExtra("trackId", id);
				}
				startActivity(i);
			} else {
		        Intent i = new Intent(this, Events.class);

		        if (rowid != null) {
		        	i.putExtra("trackId", Long.parseLong(rowid));
		        }else {
                    i.putExtra("trackId", id);
                }
		        // Passes the session type on so Events can filter by it; it is null when the list
		        // was opened without a type.
		        if (type != null) {
                    i.putExtra("type", type);
                }

		        startActivity(i);

		        parent.clearFocus();
			}
			checkForChildTracks.close();
		}
		trackServerId.close();
	}
	
	/**
	 * Opens Events with no trackId, filtered only by the current type when one is set.
	 */
	public void allEventsClicked(View view) {
        Intent i = new Intent(this, Events.class);

        if (type != null) {
        	i.putExtra("type", type);
        }
        
        startActivity(i);        
	}
}
