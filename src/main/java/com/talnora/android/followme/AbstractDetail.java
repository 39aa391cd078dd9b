/*
 * Renders one paper's detail page as HTML in the web view from a jtpl template, and handles the
 * page's bookmark, visit, speaker and download links. onCreate loads the paper row named by the
 * "id" extra, fills template variables, and parses the optional blocks before the final "main"
 * parse and output. When the on-demand body feature is on and a network is up, an AsyncTask asks
 * the server for the current body by checksum, and onCreate waits up to five seconds for it.
 * Bookmark and visit state live in UserDatabase. The toggles update that state and patch the
 * loaded page through jQuery calls instead of reloading it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.showcase12.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.sf.jtpl.Template;

import org.json.JSONObject;

public class AbstractDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
    private String name;
    private String abstractURL;
    long rowid;
    private Cursor abs;
    private Template tpl;
    /**
     * Set from column 8 so the link handler can tell a paper to download apart from one to open.
     */
    boolean fullPaperIsDownload;
    private String abstractServerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // The code reads this cursor by index: 0 name, 1 body, 3 serverId, 5 fullPaper, 6 rowid, 7
        // authors, 8 fullPaperIsDownload, 9 number, 10 paperType, 11 bodyCRC32, 12 category, 13
        // subcategory. Reordering this array breaks every getter below.
        abs = db.query(
                "papers",
                new String[] { "name", "body", "datePublished", "serverId",
                "truncated", "fullPaper", "rowid", "authors",
                "fullPaperIsDownload", "number", "paperType", "bodyCRC32",
                "category", "subcategory" }, "rowid=?",
                new String[] { Long.toString(extras.getLong("id")) }, null,
                null, null);
        // The id extra must match a row, because the result of moveToFirst is not checked before
        // the getters below.
        abs.moveToFirst();
        // The template source comes from the localized strings, with its stylesheet reference
        // pointed at the bundled asset.
        String src = SyncEngine.localizeString(this,
        "Localized Abstract HTML").replaceAll("style.css",
        "file:///android_asset/abstract.css");
        tpl = new Template(src);
        abstractServerId = abs.getString(3);
        rowid = abs.getLong(6);
        abstractURL = abs.getString(5);
        name = abs.getString(0);
        fullPaperIsDownload = abs.getInt(8) != 0;
        System.out.println("Found abstract with serverId: " + abstractServerId);
        setTimedAction("Abstract Detail");
        actionBar.setText(SyncEngine.localizeString(this, "Abstract"));
        actionBar.addRightButton(this.getResources().getDrawable(
                R.drawable.favorite_ab));
        // URLSCHEME lets the page's links use the app's shortcode scheme, which
        // shouldOverrideUrlLoading intercepts.
        tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
        tpl.assign("SERVERID", abstractServerId);
        // The action bar star and the page's bookmark marker are both set from the same stored
        // state.
        if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
            actionBar.setRightButton(this.getResources().getDrawable(
                    R.drawable.favorite_selected_ab), 0);
        } else {
            actionBar.setRightButton(this.getResources().getDrawable(
                    R.drawable.favorite_ab), 0);
        }
        if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
            tpl.assign("BOOKMARKED", "bookmarked");
        }
        // Only posters get the visited block. It is parsed either way, and VISITED is assigned
        // only when the poster has been visited.
        if (abs.getString(10) != null) {
            System.out.println(abs.getString(10));
            if (abs.getString(10).equals("poster")) {
                if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
                    tpl.assign("VISITED", "visited");
                }
                tpl.parse("main.visited");
            }
        }
        tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
        actionBar.setOnItemPressedListener(this);
        if (abs.getString(0) != null) {
            tpl.assign("NAME", abs.getString(0));
        }
        // A nested block must be parsed before its enclosing one so that its output lands inside
        // it. Here main.category.subcategory comes before main.category, and main.authors.author
        // before main.authors.
        if (abs.getString(9) != null) {
            tpl.assign("NUMBER", abs.getString(9));
            tpl.parse("main.number");
        }
        if (abs.getString(12) != null) {
            tpl.assign("CATEGORY", abs.getString(12));
            if (!abs.isNull(13) && abs.getString(13).length() > 0) {
                tpl.assign("SUBCATEGORY", abs.getString(13));
                tpl.parse("main.category.subcategory");
            }
            tpl.parse("main.category");
        }
        // Without a connection the stored body shows, as when the feature is off.
        if (SyncEngine.isFeatureEnabled(this, "abstractBodyOnDemand", false) && connectivityCheck()) {
                AbstractBodyDownload abd = new AbstractBodyDownload(this);
                // The parameters are serverId, the stored body and the stored checksum. When no
                // body is stored, "0" is sent in place of the checksum.
                ArrayList<String> params = new ArrayList<String>(3);
                params.add(abs.getString(3));
                params.add(abs.getString(1));
                if (abs.getString(1) != null && abs.getString(1).length() > 0) {
                    params.add(abs.getString(11));
                } else {
                    params.add("0");
                }
                try {
                    // A slow server is waited for a few seconds at most; then the stored body shows.
                    String abstractBody = abd.execute(params).get(5, TimeUnit.SECONDS);
                    // An empty answer leaves the body block out entirely.
                    if (abstractBody != null && abstractBody.length() > 0) {
                        tpl.assign("BODY", abstractBody);
                        tpl.parse("main.abstractBody");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UserDatabase.logAction(this,
                            "Error downloading abstract body", abstractServerId);
                    // On a timeout or any other failure, the stored body is shown if one exists.
                    if (!abs.isNull(1) && abs.getString(1).length() > 0) {
                        tpl.assign("BODY",
                                abs.getString(1));
                        tpl.parse("main.abstractBody");
                    }
                }

        } else {
            if (abs.getString(1) != null && abs.getString(1).length() > 0) {
                // Only this path turns newlines into <br/> tags. Bodies placed through the
                // download path go in as received or stored.
                tpl.assign("BODY", abs.getString(1).replaceAll("\n", "<br/>"));
                tpl.parse("main.abstractBody");
            }
        }
        // Linked speakers come from the paperAuthors join and carry their serverId. Names from the
        // free-text authors column are added after them with SPEAKERID "na", a link that the URL
        // handler swallows.
        Cursor authors = FMDatabase
                .getDatabase(this)
                .rawQuery(
                        "SELECT speakers.name, speakers.serverId FROM speakers INNER JOIN paperAuthors ON paperAuthors.speakerId = speakers.rowid INNER JOIN papers ON paperAuthors.paperId = papers.rowid WHERE papers.rowid = ?",
                        new String[] { Long.toString(extras.getLong("id")) });
        // The heading is set only when linked speakers exist. Free-text authors alone render with
        // an empty heading.
        if (authors.getCount() > 0)
            tpl.assign("AUTHORHEADING",
                    SyncEngine.localizeString(this, "Authors"));
        else
            tpl.assign("AUTHORHEADING", "");
        while (authors.moveToNext()) {
            tpl.assign("AUTHORS", authors.getString(0));
            tpl.assign("SPEAKERID", authors.getString(1));
            tpl.parse("main.authors.author");
        }
        authors.close();
        if (abs.getString(7) != null && abs.getString(7).length() > 0) {
            String[] abstractAuthors = getAuthors(abs);
            for (int i = 0; i < abstractAuthors.length; i++) {
                tpl.assign("AUTHORS", abstractAuthors[i]);
                tpl.assign("SPEAKERID", "na");
                tpl.parse("main.authors.author");
            }
        }

        // The authors block is parsed even when there are no authors at all.
        tpl.parse("main.authors");
        Cursor schedules = FMDatabase
                .getDatabase(this)
                .rawQuery(
                        "SELECT title, schedules.serverId FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId WHERE paperServerId = ?",
                        new String[] { abstractServerId });

        // Only the first matching session is shown, even if the paper belongs to several.
        if (schedules.moveToFirst()) {
            tpl.assign("SESSIONS", schedules.getString(0));
            tpl.assign("SESSIONID", schedules.getString(1));
                tpl.parse("main.sessions");
        }
        schedules.close();
        // A full paper appears only with a URL and when the paper is not embargoed. The download
        // flag chooses between the download block, with its icon and spinner, and a plain link.
        if (abs.getString(5) != null) {
            if (!FMDatabase.isAbstractEmbargoed(this, abstractServerId)) {
                if (abs.getInt(8) != 0) {
                    tpl.assign("PAPERURL", abs.getString(5));
                    tpl.assign("DOWNLOADICON",
                            "file:///android_asset/chevron.png");
                    tpl.assign("SPINNERURL",
                            "file:///android_asset/spinner.gif");
                    tpl.parse("main.fullPaper");
                } else {
                    tpl.assign("PAPERURL", abs.getString(5));
                    tpl.parse("main.fullPaperLink");
                }
            }
        }
        abs.close();
        tpl.parse("main");

        webView.loadDataWithBaseURL("file:///android_asset/index.html",
                tpl.out(), "text/html", "UTF-8", null);
    }

    /**
     * Splits the authors column on commas. For example, "Ann Lee, Bo Chan " gives "Ann Lee" and
     * "Bo Chan", while "A,,B" keeps an empty middle entry.
     */
    private String[] getAuthors(Cursor abs) {
        String[] result = abs.getString(7).split(",");
        // The following is to clean up the author array to remove spaces around
        // the author names
        for (int i = 0; i < result.length; i++) {
            if (result[i].startsWith(" ")) {
                result[i] = result[i].replaceAll("^\\s+", "");
            }
            if (result[i].endsWith(" ")) {
                result[i] = result[i].replaceAll("\\s+$", "");
            }
        }
        return result;
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean connectivityCheck() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = conMgr.getActiveNetworkInfo();
        return i != null && i.isConnected() && i.isAvailable();
    }

    /**
     * Returning true stops the web view from loading the URL itself. The visit and download
     * branches reach the final return true, and only unmatched URLs go to the superclass.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleBookmark")) {
            toggleBookmark();
            return true;
        } else if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleVisit")) {
            toggleVisited();
        } else if (url.startsWith(getString(R.string.fm_shortcode) + "://speaker?speaker=na")) {
            return true;
        } else if (fullPaperIsDownload && url.equals(abstractURL)) {
            // A paper to download goes to Downloads, as press items do.
            UserDatabase.logAction(this, "Downloading Full Paper", abstractServerId);
            DownloadsManager.addDownload(this, "Abstract", abstractServerId, name, abstractServerId, name, abstractURL);
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
        return true;
    }

    /**
     * The action bar has a single right button, so any index toggles the bookmark.
     */
    public void onItemPressed(ActionBar ab, int index) {
        toggleBookmark();
    }

    /**
     * The bookmark is toggled first, and the stored state is then read back to draw both the star
     * and the page marker, so neither drifts from UserDatabase.
     */
    public void toggleBookmark() {
        UserDatabase.toggleAbstractBookmark(this, name, abstractServerId);
        if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
            actionBar.setRightButton(this.getResources().getDrawable(
                    R.drawable.favorite_selected_ab), 0);
            webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
        } else {
            actionBar.setRightButton(this.getResources().getDrawable(
                    R.drawable.favorite_ab), 0);
            webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
        }
    }

    public void toggleVisited() {
        UserDatabase.toggleAbstractVisit(this, abstractServerId);
        if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
            webView.loadUrl("javascript:$('#visited').addClass('visited');");
        } else {
            webView.loadUrl("javascript:$('#visited').removeClass('visited');");
        }
    }

    /**
     * onCreate waits on this task's result with a five-second limit. If that limit passes, the
     * task keeps running and may still write a new body to the database.
     */
    private class AbstractBodyDownload extends
            AsyncTask<ArrayList<String>, Void, String> {

        Context ctx;

        public AbstractBodyDownload(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected String doInBackground(ArrayList<String>... params) {
            String serverId = params[0].get(0);
            String originalBody = params[0].get(1);
            String bodyCRC32 = params[0].get(2);
            // The stored checksum is sent along. A "no match" reply carries a new body and
            // checksum, which are written to papers before returning; "match" keeps the stored
            // body.
            String urlString = "https://m.app-vendor.example/"
                    + SyncEngine.abbreviation(AbstractDetail.this)
                    + "/abstract_body_on_demand?" + "id=" + serverId
                    + "&body_crc32=" + bodyCRC32;
            try {
                URL url = new URL(urlString);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // These limits exceed the five-second wait in onCreate, so only the background
                // task ever reaches them.
                c.setConnectTimeout(30 * 1000);
                c.setReadTimeout(60 * 1000); // 60 seconds for read timeout
                c.setRequestMethod("GET");
                c.addRequestProperty("Content-Type", "application/json");
                c.setDoInput(true);
                c.connect();
                String oneLine;
                StringBuilder b = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        c.getInputStream(), "UTF-8"));
                while ((oneLine = reader.readLine()) != null) {
                    b.append(oneLine);
                    b.append('\n');
                }
                reader.close();
                c.disconnect();

                JSONObject obj = new JSONObject(b.toString());
                // Any other status falls through to return the stored body.
                if (obj.getString("status").equals("no match")) {
                    String newBodyCRC32 = obj.getString("new_body_crc32");
                    originalBody = obj.getString("body");
                    FMDatabase
                            .getDatabase(ctx)
                            .execSQL(
                                    "UPDATE papers SET bodyCRC32 = ?, body = ? WHERE serverId = ?",
                                    new String[] { newBodyCRC32, originalBody,
                                            serverId });
                    return originalBody;
                } else if (obj.getString("status").equals("match")) {
                    return originalBody;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When the server cannot answer, the stored body stays.
            return originalBody;
        }
    }

}
