/*
 * Covers the people and product screens: group and attendee lists, the HTML person and product
 * pages, bookmarking, copying a person into the device contacts, photo caching, and links in the
 * app's own URI scheme. Pages are read as HTML through page() and links are followed through
 * followLink, so the assertions look for substrings in the generated markup. Contacts is
 * registered under the contacts authority so that inserts can be inspected. Several tests change
 * the database or a feature flag partway through and then rebuild the activity, because each page
 * reflects the data as it stood when the page was built.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PeopleProductsTest extends AppTest {
	/** The device's contacts, for the test: it keeps what is inserted. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so the test can read what the provider received. insert appends the values and
		 * returns the URI with the new list size appended, so the first insert gets id 1.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		/**
		 * Only insert records anything. The other operations report nothing found, typed or
		 * changed.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void groupsAndPeopleLeadToAPerson() {
		PeopleGroups groups = tapDashboard("People", PeopleGroups.class);
		assertEquals(Arrays.asList("Speakers", "Volunteers"), rows(groups.getListView(), android.R.id.text1));
		assertEquals("All Attendees", text(groups, R.id.btnAllPeople));
		groups.findViewById(R.id.btnAllPeople).performClick();
		// "All Attendees" lists every person sorted by name, while a group lists only its own
		// members.
		assertEquals(Arrays.asList("Alex Morgan", "Jordan Diaz", "Sam Lee"), rows(next(groups, People.class).getListView(), android.R.id.text1));
		tapRow(groups.getListView(), 0);
		People speakers = next(groups, People.class);
		assertEquals(Arrays.asList("Alex Morgan", "Sam Lee"), rows(speakers.getListView(), android.R.id.text1));
		tapRow(speakers.getListView(), 1);
		// Row 1 of the speakers list is the person with rowid 2, passed as the long "id" extra.
		assertEquals(2, next(speakers, PersonDetail.class).getIntent().getLongExtra("id", 0));
	}

	@Test
	public void personPageShowsThePersonBookmarksAndCopiesToContacts() throws Exception {
		final String photo = "http://m.eventhost.example/showcase12/files/person.png";
		PersonDetail person = Robolectric.buildActivity(PersonDetail.class, new Intent().putExtra("id", 1L)).setup().get();
		String html = page(person);
		// Each field of the person must appear in the page, including a photo src that points at
		// the remote URL and the copytodevice link. The hidden note text must not appear.
		for (String part : new String[] { "Alex Morgan", "Chief Scientist", "Blue Ocean Labs", "Studies the deep sea.", "alex@example.com",
				"555-0100", "1 Harbor Way", "Portland", "OR", "97201", "USA", "B12", "src=\"" + photo, "copytodevice" }) {
			assertTrue(part, html.contains(part));
		}
		assertFalse(html.contains("hidden note"));
		// Building the page starts caching the photo. Once ImageCaching reports a local URL, a
		// newly built page points src at a file: URL instead of the remote one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ImageCaching.localURLForURL(launch, photo, false) != null;
			}
		});
		PersonDetail cached = Robolectric.buildActivity(PersonDetail.class, new Intent().putExtra("id", 1L)).setup().get();
		assertTrue(page(cached).contains("src=\"file:"));
		// The first right-hand button bookmarks the person by name.
		pressRightButton(person, 0);
		assertTrue(UserDatabase.isPersonBookmarked(person, "Alex Morgan"));
		// The provider has to be registered before the copytodevice link is followed, so that the
		// insert lands in Contacts.rows.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		assertTrue(followLink(person, "file:///android_asset/copytodevice"));
		assertTrue(Contacts.rows.toString().contains("555-0100"));
		assertTrue(Contacts.rows.toString().contains("Alex Morgan"));
		assertEquals("Alex Morgan added to contacts", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// With copyPersonToDevice off, the copy link is left out of the page.
		setFeature(launch, "copyPersonToDevice", false);
		assertFalse(page(Robolectric.buildActivity(PersonDetail.class, new Intent().putExtra("id", 1L)).setup().get()).contains("copytodevice"));
	}

	@Test
	public void productsAreSortedWithTheirImagesAndOpenTheirPage() throws Exception {
		Products products = tapDashboard("Products", Products.class);
		// The titles sort without regard to case, so lowercase "anchor buoy" comes before "Buoy
		// Tracker". A plain code-point order would put "B" first.
		assertEquals(Arrays.asList("anchor buoy", "Buoy Tracker"), rows(products.getListView(), R.id.title));
		final ImageView own = (ImageView) row(products.getListView(), 1).findViewById(R.id.product_image);
		final ImageView fallback = (ImageView) row(products.getListView(), 0).findViewById(R.id.product_image);
		// Both images load asynchronously, one from the product's own image and one as the
		// fallback, so the test waits until each ImageView holds a bitmap.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return own.getDrawable() instanceof BitmapDrawable && fallback.getDrawable() instanceof BitmapDrawable;
			}
		});
		tapRow(products.getListView(), 1);
		assertEquals(2, next(products, ProductDetail.class).getIntent().getLongExtra("id", 0));
		// The product link names serverId PR1, and the launcher resolves it to rowid 1.
		FMUriLauncher.launchUri(launch, Uri.parse("showcase12://product?product=PR1"));
		assertEquals(1, shadowOf(launch).getNextStartedActivity().getLongExtra("id", 0));
		// The products link opens the list while at least one product remains, and starts nothing
		// once the table is empty.
		FMDatabase.getDatabase(launch).execSQL("DELETE FROM products WHERE serverId = 'PR2'");
		FMUriLauncher.launchUri(launch, Uri.parse("showcase12://products"));
		assertEquals(Products.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		FMDatabase.getDatabase(launch).execSQL("DELETE FROM products");
		FMUriLauncher.launchUri(launch, Uri.parse("showcase12://products"));
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void productPageShowsItsPartsAndTheRatingOnlyWithASurvey() throws Exception {
		String anchor = page(Robolectric.buildActivity(ProductDetail.class, new Intent().putExtra("id", 1L)).setup().get());
		// The anchor page carries display:none where the tracker page carries display:block and
		// product.png. The rating link escapes "&" as "&amp;" inside the HTML.
		for (String part : new String[] { "anchor buoy", "A buoy that stays put.", "display:none", "Blue Ocean Labs", "exhibitor=EX1", "survey=SV1&amp;product=PR1" }) {
			assertTrue(part, anchor.contains(part));
		}
		String tracker = page(Robolectric.buildActivity(ProductDetail.class, new Intent().putExtra("id", 2L)).setup().get());
		assertTrue(tracker.contains("display:block") && tracker.contains("product.png"));
		// Removing product_survey_id from the show record's JSON and writing the JSON back removes
		// the survey link from product pages.
		JSONObject show = SyncEngine.getShowRecord(launch);
		show.remove("product_survey_id");
		FMDatabase.getDatabase(launch).execSQL("UPDATE show SET json = ?", new Object[] { show.toString() });
		assertFalse(page(Robolectric.buildActivity(ProductDetail.class, new Intent().putExtra("id", 1L)).setup().get()).contains("survey="));
	}

	@Test
	public void anExhibitorLinkListsItsProductsOnlyAndAWrongOneOpensNothing() {
		// A second exhibitor with rowid 2 takes over PR2, so the EX1 link lists only PR1. After
		// every product moves to that exhibitor, EX1's list is empty and shows its empty view. An
		// unknown exhibitor id starts nothing at all.
		FMDatabase.getDatabase(launch).execSQL("INSERT INTO exhibitors (rowid, serverId, name) VALUES (2, 'EX2', 'Windworks')");
		FMDatabase.getDatabase(launch).execSQL("UPDATE products SET exhibitorId = 2 WHERE serverId = 'PR2'");
		ProductDetail detail = Robolectric.buildActivity(ProductDetail.class, new Intent().putExtra("id", 1L)).setup().get();
		followLink(detail, "showcase12://exhibitor?exhibitor=EX1");
		assertEquals(Arrays.asList("anchor buoy"), rows(next(detail, Products.class).getListView(), R.id.title));
		FMDatabase.getDatabase(launch).execSQL("UPDATE products SET exhibitorId = 2");
		followLink(detail, "showcase12://exhibitor?exhibitor=EX1");
		Products none = next(detail, Products.class);
		assertEquals(0, none.getListView().getCount());
		assertEquals(View.VISIBLE, none.getListView().getEmptyView().getVisibility());
		followLink(detail, "showcase12://exhibitor?exhibitor=EX9");
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void rateThisProductOpensTheShowsSurveyPageWhichKeepsTheRating() throws Exception {
		ProductDetail detail = Robolectric.buildActivity(ProductDetail.class, new Intent().putExtra("id", 1L)).setup().get();
		// A survey link becomes an ACTION_VIEW of the https survey page with the same query. A GET
		// returns a form under the product title. A form-encoded POST of rating=4 returns a page
		// that echoes the rating.
		followLink(detail, "showcase12://survey?survey=SV1&product=PR1");
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("https://m.eventhost.example/showcase12/survey?survey=SV1&product=PR1", viewer.getDataString());
		assertTrue(SyncEngine.fetch(viewer.getDataString(), null, null).contains("<h1>anchor buoy</h1><form method=\"post\">"));
		assertTrue(SyncEngine.fetch(viewer.getDataString(), "rating=4".getBytes(), "application/x-www-form-urlencoded").contains("4]</p>"));
	}
}
