/*
 * Shows one product as HTML in the inherited web view by filling a jtpl template with the
 * product's name, description, image, exhibitor and an optional rating block. handleProductAction
 * turns a server product id into an intent that carries the local rowid as the "id" extra, which
 * onCreate then reads back.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.talnora.android.followme.showcase12.R;

import java.util.HashMap;

import net.sf.jtpl.Template;

import org.json.JSONObject;

public class ProductDetail extends HTMLView {
	/**
	 * Returns null when no product has the given serverId, so callers must check the result.
	 */
	public static Intent handleProductAction(Context ctx, HashMap<String,String> parameters) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products WHERE serverId = ?", new String[] {
				parameters.get("product")
		});
		
		Intent i = null;
		if (!c.moveToFirst()) {
			c.close();
			return null;
		} else {
			i = new Intent(ctx, ProductDetail.class);
			i.putExtra("id", c.getLong(0));
			c.close();
		}
		
		return i;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		//Grab our product's data
		Cursor product = db.rawQuery("SELECT name, description, image_url, exhibitorId, serverId FROM products WHERE rowid = ?", new String[] { Long.toString(extras.getLong("id")) });
        
        actionBar.setText(SyncEngine.localizeString(this, "Product"));

		//Build the HTML
		String tplString = SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.product_html));
		Template tpl = new Template(tplString);
		product.moveToFirst();
		
		setTimedAction("Product Item Detail");
		// Column 4 is the product's serverId.
		setTimedId(product.getString(4));
		
		tpl.assign("NAME", product.getString(0));
		tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
		if (product.getString(1) != null && product.getString(1).length() > 0) {
			tpl.assign("DESCRIPTION", product.getString(1));
			// The description block is parsed only for a non-empty description, so otherwise it is
			// left out of main.
			tpl.parse("main.description");
		}
		if (product.getString(2) != null && product.getString(2).length() > 0) {
			// The values are CSS display keywords, which show or hide the image.
			tpl.assign("DISPLAYSTYLE","block");
			tpl.assign("IMAGEURL", product.getString(2));
		} else {
			tpl.assign("DISPLAYSTYLE", "none");
		}
		// exhibitorId holds an exhibitors rowid; when no exhibitor matches, the two exhibitor
		// variables stay unassigned.
		if (!product.isNull(3)) {
			Cursor exhibitor = db.rawQuery("SELECT serverId, name FROM exhibitors WHERE rowId = ?", new String[]{
					product.getString(3)
			});
			if (exhibitor.moveToFirst()) {
				tpl.assign("EXHIBITORID",exhibitor.getString(0));
				tpl.assign("EXHIBITORNAME",exhibitor.getString(1));
			}
			exhibitor.close();
		}
		
		JSONObject show = SyncEngine.getShowRecord(this);
		// The rating block is added only when the show record has product_survey_id, and
		// RATINGCLASS is set to an empty string.
		if (show.has("product_survey_id")) {
			tpl.assign("PRODUCTID", product.getString(4));
			tpl.assign("SURVEYID", show.optString("product_survey_id"));
			tpl.assign("RATINGCLASS", "");
			tpl.parse("main.rating");
		}
		// The cursor is closed only after its last read of column 4 just above.
		product.close();
		
		// The nested blocks are parsed before main, so their output lands inside it.
		tpl.parse("main");
		
		// A base URL under android_asset lets relative references in the template resolve against
		// the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}
}
