/*
 * Renders a treasure hunt as HTML in the web view, filling a per-hunt jtpl template stored in the
 * treasureHunts table. Each goal gets a link, an optional description and points, and a completed
 * or notcompleted marker taken from completedGoals in the user database. A "completed" block
 * appears when every goal is done or the completed points reach pointsRequired. onCreate resolves
 * the hunt from the "id" extra, onResume renders the page, and a "huntCode?" link triggers
 * updateAll to re-render it. handleEventAction turns link parameters into an intent for this
 * screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.showcase12.R;

import java.util.HashMap;

import net.sf.jtpl.Template;

public class TreasureHunt extends HTMLView {
	
	/**
	 * huntId is the local rowid from the extras. huntServerId is the server id used as the key in
	 * completedGoals and for action timing.
	 */
	long huntId;
	String huntServerId;
	
	/**
	 * Looks up the hunt by the "hunt" link parameter as a serverId. Returns null when no such hunt
	 * exists, so callers must handle null.
	 */
	public static Intent handleEventAction(Context ctx, HashMap<String, String> linkParams) {
		Cursor eventLookup = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM treasureHunts WHERE serverId = ?", new String[] { linkParams.get("hunt")});
		Intent i = null;
		if (eventLookup.moveToFirst()) {
			i = new Intent(ctx, TreasureHunt.class);
			i.putExtra("id", eventLookup.getLong(0));
		}
		eventLookup.close();
		return i;
	}
	
	/**
	 * Set from the hunt row in onResume. updateAll reuses the last value because its own query
	 * does not select it. A value of 0 disables completion by points.
	 */
	int pointsRequired = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserDatabase.timeAction(this, "TreasureHunt", huntServerId);
	    
	    Bundle extras = getIntent().getExtras();

	    SQLiteDatabase db = FMDatabase.getDatabase(this);
        // Requires an "id" extra, and the hunt row must exist; otherwise the reads below fail.
        huntId = extras.getLong("id");
        Cursor hunt = db.rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE rowid=?", new String[] {Long.toString(huntId)});
        hunt.moveToFirst();
        huntServerId = hunt.getString(0);
        
        actionBar.setText(hunt.getString(1));
        hunt.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
        UserDatabase.timeAction(this, "TreasureHunt", huntServerId);

        SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
		// The stored URI is removed and committed before it is launched, so a pending survey
		// question opens only once.
		if (settings.contains("pendingSurveyQuestion")) {
			SharedPreferences.Editor editor = settings.edit();
			Uri uri = Uri.parse(settings.getString("pendingSurveyQuestion", null));
			if (uri != null) {
				editor.remove("pendingSurveyQuestion");
				editor.commit();
				FMUriLauncher.launchUri(this, uri);
			}
		}

        
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor hunt = db.rawQuery("SELECT serverId, name, template, pointsRequired FROM treasureHunts WHERE rowid=?", new String[] {Long.toString(huntId)});
        hunt.moveToFirst();

        // The template text is column 2 of the hunt row, and the template drives all the markup
        // below.
        Template tpl = new Template(hunt.getString(2));
        tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
        tpl.assign("HUNTID", huntServerId);
        tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		pointsRequired = hunt.getInt(3);
		
        Cursor goals = db.rawQuery("SELECT rowid, name, exhibitorId, link, description, points FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[] {Long.toString(huntId)});
	    boolean hasGoals = false;

		boolean finishedAll = true;
		boolean pointsCompleted = false;
		int totalPoints = 0;

	    while (goals.moveToNext()) {
	    	hasGoals = true;
	    	// Link priority: an explicit link first, then an exhibitor link built on the app's URL
	    	// scheme, then the plain goal name.
	    	if (!goals.isNull(3)) {
        		String code = "<a href=\"" + goals.getString(3) + "\">" + goals.getString(1) + "</a>";
                tpl.assign("GOALNAME", code);
	    	} else if (!goals.isNull(2)) {
        		String code = "<a href=\"" + getString(R.string.fm_shortcode) + "://exhibitor?exhibitor=" + goals.getString(2) + "\">" + goals.getString(1) + "</a>";
                tpl.assign("GOALNAME", code);
			} else {
                tpl.assign("GOALNAME", goals.getString(1));
			}
			if (goals.getString(4) != null) {
				tpl.assign("DESCRIPTION", goals.getString(4));
			}
			// The points sub-block is parsed only for positive points, so goals worth 0 or null
			// show no points.
			if (goals.getString(5) != null && goals.getInt(5) > 0) {
				tpl.assign("POINTS", goals.getString(5));
				tpl.parse("main.goals.goal.points");
			}
            Cursor completedGoal = UserDatabase.getDatabase(this).rawQuery("select rowid from completedGoals where huntId = ? and goalId = ?", new String[]{huntServerId, Long.toString(goals.getLong(0))});

	    	if (completedGoal.moveToNext()) {
                tpl.assign("GOALCOMPLETED", "completed");
				// Points count only when the hunt sets pointsRequired. For example, with 10
				// required and completed goals worth 4 and 7, totalPoints reaches 11 and
				// pointsCompleted becomes true even if other goals are not done.
				if (goals.getInt(5) > 0 && pointsRequired > 0) {
					totalPoints += goals.getInt(5);
					if (totalPoints >= pointsRequired) {
						pointsCompleted = true;
					}
		        }
	    	} else {
                tpl.assign("GOALCOMPLETED", "notcompleted");
    	    	finishedAll = false;
	    	}
	    	completedGoal.close();
			// This is the running total up to and including this goal, so each goal row shows a
			// cumulative figure.
			tpl.assign("TOTALPOINTS", Integer.toString(totalPoints));
            // The goal rowid is placed into the page, and updateGoals later uses it as the element
            // id to select.
            tpl.assign("GOALID", Long.toString(goals.getLong(0)));
            tpl.parse("main.goals.goal");
	    }
	    goals.close();
	    hunt.close();
	    if (hasGoals) {
	    	tpl.parse("main.goals");
	    }

        if (! MyProfile.profileFilledOut(this)) {
	    	tpl.parse("main.noprofile");
        }
        // finishedAll starts true, so a hunt with no goals also shows the completed block.
        if (finishedAll || pointsCompleted) {
	    	tpl.parse("main.completed");
        }
        tpl.parse("main");
 
        String finalHtml = tpl.out();
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setBackgroundResource(android.R.color.white);
        // A base URL inside android_asset lets the page resolve asset references such as the
        // jquery URL assigned above.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", finalHtml, "text/html", "UTF-8", null);
	}

	@Override
	protected void onPause() {
		super.onPause();
        UserDatabase.stopTimingAction(this, "TreasureHunt", huntServerId);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        System.out.println(url);
        boolean ret = super.shouldOverrideUrlLoading(view, url);
        // After the superclass handles the URL, any URL containing "huntCode?" causes a full
        // re-render so newly completed goals show up.
        if (url.contains("huntCode?")) {
        	updateAll(this);
        }
        return ret;
	}

	/**
	 * Rather than rebuilding the page, this adds a completed or notcompleted CSS class through
	 * jQuery to each element whose id is the goal rowid.
	 */
	protected void updateGoals(Context ctx) {
        Cursor goals = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, name FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[] {Long.toString(huntId)});
	    Cursor completedGoal;

	    while (goals.moveToNext()) {
	    	completedGoal = UserDatabase.getDatabase(this).rawQuery("select rowid from completedGoals where huntId = ? and goalId = ?", new String[]{huntServerId, Long.toString(goals.getLong(0))});
	    	if (completedGoal.moveToNext()) {
	    		webView.loadUrl("javascript:$('#" + Long.toString(goals.getLong(0)) + "').addClass('completed')");
    	    } else {
    	    	webView.loadUrl("javascript:$('#" + Long.toString(goals.getLong(0)) + "').addClass('notcompleted')");
    	    }
	    	completedGoal.close();
	    }
	    goals.close();
	}
	
	/**
	 * Repeats the rendering done in onResume, but it does not reload pointsRequired, check for a
	 * pending survey, or reset the background.
	 */
	protected void updateAll(Context ctx) {
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor hunt = db.rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE rowid=?", new String[] {Long.toString(huntId)});
        hunt.moveToFirst();

        Template tpl = new Template(hunt.getString(2));
        tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
        tpl.assign("HUNTID", huntServerId);
        tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		
        Cursor goals = db.rawQuery("SELECT rowid, name, exhibitorId, link, description, points FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[] {Long.toString(huntId)});
	    boolean hasGoals = false;

		boolean finishedAll = true;
		boolean pointsCompleted = false;
		int totalPoints = 0;

	    while (goals.moveToNext()) {
	    	hasGoals = true;
	    	if (!goals.isNull(3)) {
        		String code = "<a href=\"" + goals.getString(3) + "\">" + goals.getString(1) + "</a>";
                tpl.assign("GOALNAME", code);
	    	} else if (!goals.isNull(2)) {
        		String code = "<a href=\"" + getString(R.string.fm_shortcode) + "://exhibitor?exhibitor=" + goals.getString(2) + "\">" + goals.getString(1) + "</a>";
                tpl.assign("GOALNAME", code);
			} else {
                tpl.assign("GOALNAME", goals.getString(1));
			}
			if (goals.getString(4) != null) {
				tpl.assign("DESCRIPTION", goals.getString(4));
			}
			if (goals.getString(5) != null && goals.getInt(5) > 0) {
				tpl.assign("POINTS", goals.getString(5));
				tpl.parse("main.goals.goal.points");
			}
            Cursor completedGoal = UserDatabase.getDatabase(this).rawQuery("select rowid from completedGoals where huntId = ? and goalId = ?", new String[]{huntServerId, Long.toString(goals.getLong(0))});

	    	if (completedGoal.moveToNext()) {
                tpl.assign("GOALCOMPLETED", "completed");
				if (goals.getInt(5) > 0 && pointsRequired > 0) {
					totalPoints += goals.getInt(5);
					if (totalPoints >= pointsRequired) {
						pointsCompleted = true;
					}
		        }
	    	} else {
                tpl.assign("GOALCOMPLETED", "notcompleted");
    	    	finishedAll = false;
	    	}
	    	completedGoal.close();
			tpl.assign("TOTALPOINTS", Integer.toString(totalPoints));
            tpl.assign("GOALID", Long.toString(goals.getLong(0)));
            tpl.parse("main.goals.goal");
	    }
	    goals.close();
	    hunt.close();
	    if (hasGoals) {
	    	tpl.parse("main.goals");
	    }

        if (! MyProfile.profileFilledOut(this)) {
	    	tpl.parse("main.noprofile");
        }
        if (finishedAll || pointsCompleted) {
	    	tpl.parse("main.completed");
        }
        tpl.parse("main");
 
        String finalHtml = tpl.out();
        webView.loadDataWithBaseURL("file:///android_asset/index.html", finalHtml, "text/html", "UTF-8", null);
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
        switch (requestCode) {
        // Only request code 1 is handled: the "uri" extra of the result intent is launched as a
        // URI, and results without extras are ignored.
        case 1:
            Bundle extras = null;
            if (intent != null) {
            	extras = intent.getExtras();
            }
            if (extras != null) {
		        String huntUri = extras.getString("uri");
			    Uri uri = Uri.parse(huntUri);
		        FMUriLauncher.launchUri(this, uri);
            }
        }
    	
    }
}
