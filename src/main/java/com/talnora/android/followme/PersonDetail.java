/*
 * Renders one person's profile from the people table as HTML in the WebView. The row id comes from
 * the intent's id extra. onCreate fills a jtpl template block for each non-null column and for
 * each visible attribute, then loads the result. The name and phone fields it stores are used
 * later: the star button uses them to toggle the bookmark in UserDatabase, and a copytodevice link
 * from the page uses them to add the person to the device's contacts.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;

import net.sf.jtpl.Template;

public class PersonDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry a long id extra naming a rowid in people.
		long personId = this.getIntent().getExtras().getLong("id");
		
		actionBar.setText(SyncEngine.localizeString(this, "Person"));
		
		actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));

		// extract data from the SQLite database
		Cursor c = FMDatabase.getDatabase(this).query ("people",
				new String[] {
					"name",
					"title","company","bio",
					"address1","address2",
					"city","state","zip",
					"country","email", "phone", "photoUrl"
				},
				"rowid = ?", new String[] {
					Long.toString(personId)	
				}
				
				, null, null, null);
		
		// Cursor columns by index are name 0, title 1, company 2, bio 3, address1 4, address2 5,
		// city 6, state 7, zip 8, country 9, email 10, phone 11 and photoUrl 12. Every c.getString
		// call below relies on this order.
		c.moveToFirst();
		
		// Bookmarks are matched on the person's name, not the row id. Two people with the same
		// name therefore share one favorite state.
		if (UserDatabase.queryHasResults(this, "SELECT name FROM userPersonTags WHERE name = ?", new String[] {c.getString(0)})) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		}

		actionBar.setOnItemPressedListener(this);
		
		// Kept in a field so onItemPressed and addToContacts can use it after onCreate returns.
		name = c.getString(0);
		
    		
		// load the html file and start to assign personalized data
		String source = SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.person_html));
		Template t = new Template(source);
		
		t.assign("NAME", c.getString(0));
		
		
		// picture
		if (!c.isNull(12)) {
			String photoUrl = c.getString(12);
			
			// check and see whether the image is local or not
			if (ImageCaching.localURLForURL(this, photoUrl, false) != null) {
				String photoSrc = ImageCaching.localURLForURL(this, photoUrl, true).toString();
				t.assign("PHOTOSRC", photoSrc);
			} else {
				// send image off to be cached and display it while we wait
				t.assign("PHOTOSRC", photoUrl);
				ImageCaching.cacheURL(this, photoUrl, null);
			}
		
			t.parse("main.picture");
		}

		// title
		if (!c.isNull(1)) {
			t.assign("TITLE", c.getString(1));
			t.parse("main.title");
		}
		
		// company
		if (!c.isNull(2)) {
			t.assign("COMPANY", c.getString(2));
			t.parse("main.company");
		}
		
		// bio
		if (!c.isNull(3)) {
			t.assign("BIO", c.getString(3));
			t.parse("main.biography");
		}
		
		// email
		if (!c.isNull(10)) {
			t.assign("EMAIL", c.getString(10));
			t.parse("main.email");
		}
		
		// phone
		if (!c.isNull(11)) {
			t.assign("PHONE", c.getString(11));
			t.parse("main.phone");
		}
		
		// add person
		if (!c.isNull(11) && !c.isNull(0) && SyncEngine.isFeatureEnabled(this, "copyPersonToDevice", false)) {
			name = c.getString(0);
			phone = c.getString(11);
			t.parse("main.copytodevice");
		}
		
		// address
		if (!c.isNull(4)) {
			t.assign("ADD1", c.getString(4));
			t.parse("main.address.add1");
		}
		
		// address2
		if (!c.isNull(5)) {
			t.assign("ADD2", c.getString(5));
			t.parse("main.address.add2");
		}

		// city
		if (!c.isNull(6)) {
			t.assign("CITY", c.getString(6));
			t.parse("main.address.city");
		}
		
		// state
		if (!c.isNull(7)) {
			t.assign("STATE", c.getString(7));
			t.parse("main.address.state");
		}
		
		// zip
		if (!c.isNull(8)) {
			t.assign("ZIP", c.getString(8));
			t.parse("main.address.zip");
		}
		
		// country
		if (!c.isNull(9)) {
			t.assign("COUNTRY", c.getString(9));
			t.parse("main.address.country");
		}
		
		// The address wrapper is parsed even when every address part is null, so it can come out
		// with no inner lines.
		t.parse("main.address");
		
		Cursor attrCursor = FMDatabase.getDatabase(this)
			.rawQuery("SELECT name, value FROM personAttributes WHERE personId = ? AND visible = 1",
					new String[] {Long.toString(personId)});
		
		// The attributes wrapper is parsed only when at least one visible row exists. The cursor
		// starts before the first row, so moveToNext visits every row, each time adding one
		// attribute block.
		if (attrCursor.getCount() > 0) {
			while (attrCursor.moveToNext()) {
				t.assign("ATTNAME", attrCursor.getString(0));
				t.assign("ATTVALUE", attrCursor.getString(1));
				t.parse("main.attributes.attribute");
			}
			t.parse("main.attributes");
		}
		attrCursor.close();
		
		// jtpl folds inner blocks into their parent when the parent is parsed, so main has to come
		// after every sub-block.
		t.parse("main");

		c.close();
		
		// This base URL makes relative references in the template resolve against the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", t.out(), "text/html", "UTF-8", null);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only links ending in copytodevice are handled here. Every other link goes to HTMLView's
		// handling.
		if (url.endsWith("copytodevice")) {
			PersonDetail.this.addToContacts();

			return true;
		} else
			return super.shouldOverrideUrlLoading(view, url);
	}
	
	String name, phone;
	
	private void addToContacts() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// This is 0, the position of the raw contact insert. The back-references below use it so
		// the phone and name rows attach to the raw contact created in the same batch.
		int rawContactInsertIndex = ops.size();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
		    .withValue(RawContacts.ACCOUNT_TYPE, null)
		    .withValue(RawContacts.ACCOUNT_NAME, null)
		    .build());
		
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
			    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
			    .withValue(Phone.NUMBER, phone)
			    .build());
		
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(
			        StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
			    .withValue(Data.MIMETYPE,
			        StructuredName.CONTENT_ITEM_TYPE)
			    .withValue(StructuredName.DISPLAY_NAME, name)
			    .build());
		
		try {
			// All three inserts go in one applyBatch call. A failure is caught, logged and shown
			// as a toast, and the confirmation dialog is skipped.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			showConfirmDialog();
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(this, name + " could not be added to contacts", Toast.LENGTH_SHORT).show();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			Toast.makeText(this, name + " could not be added to contacts", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so it stays until the user presses Ok.
		builder.setMessage(name + " added to contacts")
		   .setCancelable(false)
		   .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		   });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The index is ignored because only one right button is added. After toggling, the stored
	 * state is read back to choose the icon, so the icon always matches the database.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		UserDatabase.togglePersonBookmark(this, name);
		
		if (UserDatabase.isPersonBookmarked(this, name)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		} else {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
		}
	}
}
