/*
 * Lists products sorted by name without regard to case, optionally only those of one exhibitor,
 * with a thumbnail of at most 100 px per row, and opens ProductDetail on a tap. A row without
 * image_url falls back to a default icon URL taken from the dashboard screen's JSON, and otherwise
 * to a built-in drawable. Images that are not available yet are requested from ImageCaching. Rows
 * waiting for a product image are kept in map, keyed by URL; rows waiting for the default icon are
 * kept in the static defaultIconList. When a download finishes, imageCached fills the image into
 * those rows.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Products extends TimedListActivity implements AdapterView.OnItemClickListener, ImageCaching.Delegate {
	
	static Context ctx;
	static String defaultIconUrl = null;
	/**
	 * A static flag, so the refresh message for the default icon is sent at most once per process.
	 */
	static boolean defaultImageDownloadCompleted; 
	/**
	 * Set once getView has requested the default icon, so getView requests it only that one time.
	 */
	static boolean defaultImageCached;
	static ImageCaching.Delegate icd;
	static ArrayList<View> defaultIconList = new ArrayList<View>();
	
	ProductListAdapter adapter;
	/**
	 * Maps a URL to the last row waiting for it; when two rows share a URL, the later one replaces
	 * the earlier.
	 */
	HashMap<String,View> map = new HashMap<String,View>();
	
	/**
	 * Puts the cached default icon into every waiting row; unlike getView and imageCached, it does
	 * not scale the image.
	 */
	static Handler refreshList = new Handler() {
		public void handleMessage(Message msg) {
			for(int i=0;i<defaultIconList.size();i++){
				ImageView icon = (ImageView)defaultIconList.get(i).findViewById(R.id.product_image);
				Bitmap img = ImageCaching.imageForURL(ctx, defaultIconUrl, false);
				icon.setImageBitmap(img);
			}			
		}
	};
	
	public static Intent handleProductAction(Context ctx, HashMap<String, String> params) {
		//Launch the list regardless of params, as long as there are products
		Intent i = null;
		
		// A row comes back whenever the table holds a product.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 1", null);
		if (c.moveToFirst()) {
			i = new Intent(ctx, Products.class);
		}
		c.close();
		
		return i;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setTimedAction("Products");
			
		setContentView(R.layout.exhibitors_list);
        
        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Products"));
        actionBar.removeRightButtons();

        
        // Stored statically because the static handler and ImageCaching lookups read it.
        ctx = this;
		
		setupDefaultIcon();
		icd = this;
        TextView nothing = (TextView)findViewById(android.R.id.empty);
        nothing.setText(SyncEngine.localizeString(this, "emptyProducts", "There are no products available at this time."));

        Bundle extras = getIntent().getExtras();
        // The extra exhibitor (an exhibitors rowid) keeps only that exhibitor's products.
        boolean oneExhibitor = extras != null && extras.containsKey("exhibitor");
        
        Cursor products = FMDatabase.getDatabase(this).query("products", new String[]{"rowid as _id", "name", "image_url"}, oneExhibitor ? "exhibitorId = ?" : null,
        		oneExhibitor ? new String[]{ Long.toString(extras.getLong("exhibitor")) } : null, null, null, "upper(name)");
        
        adapter = new ProductListAdapter(this, R.layout.product_list_row, products, new String[]{"name"}, new int[] { R.id.title }, this, map);
        
       setListAdapter(adapter);
       getListView().setOnItemClickListener(this);
	}
	
	  private static class ProductListAdapter extends SimpleCursorAdapter {
			private Context ctx;
			private HashMap<String, View> map;

	  		public ProductListAdapter(Context context,int layout, Cursor c, String[] from, int[] to, Activity a, HashMap<String, View> map) {
	  			super(context, layout, c, from, to);
	  			this.ctx = context;
	  			this.map = map;
	  		}
	  		
	  		public View getView (int position, View convertView, ViewGroup parent) {
	  			// super.getView binds the name and moves the cursor to this position, so getCursor
	  			// below reads this row's columns: 0 _id, 1 name, 2 image_url.
	  			View view = super.getView(position, convertView, parent);
	  			// A recycled row no longer waits for the image of the product it showed before.
	  			map.values().remove(view);
	  			Products.defaultIconList.remove(view);
	  			
	  			Cursor dataSource = this.getCursor();
	  			
	  			
	  			ImageView icon = (ImageView)view.findViewById(R.id.product_image);
	  			if(dataSource.getString(2) == null && Products.defaultIconUrl == null){
	  				icon.setImageResource(R.drawable.products);
	  			} else {
	  				String imageUrl;
	  				if(dataSource.getString(2) != null){
	  					imageUrl = dataSource.getString(2);
	  				} else {
	  					imageUrl = Products.defaultIconUrl;
	  				}
	  				try {
	  					// Any exception here, including one from a null bitmap, is treated as the
	  					// image not being available yet.
	  					Bitmap img = ImageCaching.imageForURL(ctx, imageUrl, false);
	  					// Only images wider than 100 px are scaled, to exactly 100x100, so a
	  					// 240x180 image loses its aspect ratio while an 80-px-wide one stays as it
	  					// is.
	  					if(img.getWidth() > 100){
	  						img = Bitmap.createScaledBitmap(img, 100, 100, false);
	  					}
	  					icon.setImageBitmap(img);
	  				} catch (Exception e) {
	  					icon.setImageResource(R.drawable.products);
	  					// This identity test is true when imageUrl was taken from defaultIconUrl
	  					// in the branch above.
	  					if(Products.defaultIconUrl != null && Products.defaultIconUrl == imageUrl){
	  						Products.defaultIconList.add(view);
	  						if(!Products.defaultImageCached){
	  							ImageCaching.cacheURL(ctx, imageUrl, Products.icd);
	  							defaultImageCached = true;
	  						}
	  					} else {
		  					map.put(imageUrl, view);
	  						ImageCaching.cacheURL(ctx, imageUrl, Products.icd);
	  					}
	  				}
	  			}
	  			
	  			return view;
	  		}
	  	}
		
	
	   public void onItemClick (AdapterView<?> parent, View v, int position, long id){
		   Intent i = new Intent(this, ProductDetail.class);
	   		// id is the product rowid, from the _id column, which ProductDetail reads as "id".
	   		i.putExtra("id", id);
	   		startActivity(i);
	   		parent.clearFocus();
	   	}
	   
	  /**
	   * Searches the dashboard JSON for buttonGrid blocks and uses the image of the first button
	   * targeting products. The break leaves both loops. Any missing row, array or key is
	   * printed and leaves defaultIconUrl unchanged.
	   */
	  private void setupDefaultIcon() {
    	JSONObject dashboard = null;
    	Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{ "dashboard" });
    	if (c.moveToFirst()) {
    		try {
    			dashboard = new JSONObject(c.getString(0));
    		} catch (JSONException e) {}
    	}
    	c.close();
		
		try {
			JSONArray blocks = dashboard.optJSONArray("content");
			grids:
			for(int i = 0; i < blocks.length(); i++){
				JSONObject block = blocks.optJSONObject(i);
				if(block.optString("type").equals("buttonGrid")){
					JSONArray grid = block.optJSONArray("content");
					for(int j = 0; j < grid.length(); j++){
						JSONObject gridBlock = grid.getJSONObject(j);
						if(gridBlock.optString("target").equals("products")){
							defaultIconUrl = gridBlock.getString("image");
							ImageCaching.cacheURL(this, defaultIconUrl, icd);
							break grids;							
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }

	@Override
	public void imageCached(String url) {
		// For the default icon URL it sends one refresh message, for a URL in map it sets that
		// row's image, and it ignores any other URL.
		getListView().refreshDrawableState();
		if(defaultIconUrl != null && defaultIconUrl.equals(url)){
			if(!defaultImageDownloadCompleted){
				defaultImageDownloadCompleted = true; 
				Products.refreshList.sendEmptyMessage(0);
			}	
		} else if (map.containsKey(url)) {
			ImageView icon = (ImageView)map.get(url).findViewById(R.id.product_image);
			Bitmap img = ImageCaching.imageForURL(this, url, false);
			// The same 100 px cap as in getView.
			if(img.getWidth() > 100){
				img = Bitmap.createScaledBitmap(img, 100, 100, false);
			}
			icon.setImageBitmap(img);
		}
		
	}
}
