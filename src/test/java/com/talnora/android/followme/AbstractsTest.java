/*
 * Drives the abstract screens end to end. Types and categories lead to filtered AbstractsList
 * screens, and the list and the detail page toggle bookmarks and visits in UserDatabase. Links
 * open an author's papers or a download, and the abstractBodyOnDemand feature refreshes a paper's
 * body from the server. Each test checks the next started activity and its extras, the rows shown,
 * or the rows written.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;

import com.talnora.android.followme.showcase12.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

public class AbstractsTest extends AppTest {
	/**
	 * A full-paper link followed from pages 1 and 3; the paper decides whether it downloads or
	 * opens in a viewer.
	 */
	private static final String PAPER = "http://m.eventhost.example/showcase12/files/paper.pdf";

	@Test
	public void typesShowCapitalisedAndATapFindsTheLowerCaseType() {
		AbstractTypes types = tapDashboard("Abstracts", AbstractTypes.class);
		// Types are shown capitalised, but the extra sent on a tap is the lower-case type, as the
		// "poster" assertion checks. Position 1 is Poster, which has categories; Workshop, at 2,
		// opens the list of its paper directly.
		assertEquals(Arrays.asList("Oral", "Poster", "Workshop"), rows(types.getListView(), android.R.id.text1));
		tapRow(types.getListView(), 1);
		AbstractCategories categories = next(types, AbstractCategories.class);
		assertEquals("poster", categories.getIntent().getStringExtra("type"));
		assertEquals(Arrays.asList("Oceans"), rows(categories.getListView(), android.R.id.text1));
		tapRow(types.getListView(), 2);
		AbstractsList workshops = next(types, AbstractsList.class);
		assertEquals(Arrays.asList("grid storage"), rows(workshops.getListView(), R.id.title));
		types.findViewById(R.id.allAbstractsButton).performClick();
		next(types, AbstractCategories.class);
	}

	private AbstractCategories allCategories() {
		AbstractTypes types = tapDashboard("Abstracts", AbstractTypes.class);
		types.findViewById(R.id.allAbstractsButton).performClick();
		return next(types, AbstractCategories.class);
	}

	@Test
	public void categoriesLeadToSubcategoriesThenToTheList() {
		AbstractCategories categories = allCategories();
		assertEquals(Arrays.asList("Energy", "Oceans"), rows(categories.getListView(), android.R.id.text1));
		tapRow(categories.getListView(), 0);
		assertEquals("Energy", next(categories, AbstractsList.class).getIntent().getStringExtra("category"));
		tapRow(categories.getListView(), 1);
		AbstractCategories oceans = next(categories, AbstractCategories.class);
		// A category with subcategories opens another AbstractCategories, whose button names the
		// parent ("All Oceans") and lists both its papers. A subcategory row filters the list to
		// one paper.
		assertEquals("All Oceans", text(oceans, R.id.allAbstractsButton));
		assertEquals(Arrays.asList("Biology", "Sensors"), rows(oceans.getListView(), android.R.id.text1));
		oceans.findViewById(R.id.allAbstractsButton).performClick();
		assertEquals(Arrays.asList("Coral Growth Models", "Deep Sea Sensors"), rows(next(oceans, AbstractsList.class).getListView(), R.id.title));
		tapRow(oceans.getListView(), 1);
		AbstractsList sensors = next(oceans, AbstractsList.class);
		assertEquals("Sensors", sensors.getIntent().getStringExtra("subcategory"));
		assertEquals(Arrays.asList("Deep Sea Sensors"), rows(sensors.getListView(), R.id.title));
	}

	@Test
	public void theListsStarBookmarksAndARowOpensThePaper() {
		AbstractCategories categories = allCategories();
		tapRow(categories.getListView(), 1);
		AbstractCategories oceans = next(categories, AbstractCategories.class);
		oceans.findViewById(R.id.allAbstractsButton).performClick();
		AbstractsList list = next(oceans, AbstractsList.class);
		ImageView star = (ImageView) row(list.getListView(), 0).findViewById(R.id.bookmark);
		star.performClick();
		// The first row here is paper P2. The star's two clicks must set and then clear its
		// bookmark, and between them the icon must switch to the selected drawable.
		assertTrue(UserDatabase.isAbstractBookmarked(list, "P2"));
		assertEquals(R.drawable.favorite_selected, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertFalse(UserDatabase.isAbstractBookmarked(list, "P2"));
		tapRow(list.getListView(), 0);
		assertEquals(2, next(list, AbstractDetail.class).getIntent().getLongExtra("id", 0));
	}

	private AbstractDetail open(long rowid) {
		AbstractsList list = org.robolectric.Robolectric.buildActivity(AbstractsList.class).setup().get();
		// Clicking with the wanted rowid as the row id opens AbstractDetail for that paper,
		// whichever rows the list shows.
		list.getListView().performItemClick(null, 0, rowid);
		return next(list, AbstractDetail.class);
	}

	@Test
	public void thePageShowsThePaperAndTogglesItsBookmarkAndVisit() {
		AbstractDetail detail = open(1);
		String html = page(detail);
		for (String part : new String[] { "Deep Sea Sensors", "101", "Oceans", "Sensors", "Pressure sensors at 4000 m.", "Dana Reyes",
				"A. Smith", "B. Jones<", "Ocean Posters", "paper.pdf", "chevron.png", "showcase12://toggleVisit" }) {
			assertTrue(part, html.contains(part));
		}
		// The right button bookmarks under the paper's name, and the page's toggleBookmark link
		// must be accepted and remove the bookmark again.
		pressRightButton(detail, 0);
		assertTrue(UserDatabase.queryHasResults(detail, "SELECT rowid FROM userAbstractTags WHERE serverId = 'P1' AND name = 'Deep Sea Sensors'", null));
		assertTrue(followLink(detail, "showcase12://toggleBookmark?id=P1"));
		assertFalse(UserDatabase.isAbstractBookmarked(detail, "P1"));
		followLink(detail, "showcase12://toggleVisit?id=P1");
		assertTrue(UserDatabase.isAbstractVisited(detail, "P1"));
		// Paper 2's page must not offer the full paper, and paper 3's must lack the visit link.
		String embargoed = page(open(2));
		assertFalse(embargoed.contains("paper.pdf"));
		assertFalse(page(open(3)).contains("toggleVisit"));
	}

	@Test
	public void anAuthorsLinkListsTheirPapersAndAWrongOneOpensNothing() {
		AbstractDetail detail = open(1);
		assertTrue(followLink(detail, "showcase12://speaker?speaker=SP1"));
		assertEquals(Arrays.asList("Deep Sea Sensors"), rows(next(detail, AbstractsList.class).getListView(), R.id.title));
		// SP9 matches no speaker, so following it must start no activity.
		followLink(detail, "showcase12://speaker?speaker=SP9");
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void aFullPaperToDownloadGoesToDownloadsAndAnotherOpensInAViewer() throws Exception {
		final AbstractDetail detail = open(1);
		assertTrue(followLink(detail, PAPER));
		// For paper 1 the link starts no activity. The download runs in the background, so the
		// test polls until a completed Abstract row appears.
		assertNull(shadowOf(detail).getNextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UserDatabase.queryHasResults(detail, "SELECT rowid FROM userPremiumDownloads WHERE name = 'Deep Sea Sensors' AND type = 'Abstract' AND completed = 1", null);
			}
		});
		PremiumDownloads downloads = tapDashboard("Downloads", PremiumDownloads.class);
		assertEquals(Arrays.asList("Deep Sea Sensors"), rows(downloads.getListView(), android.R.id.text1));
		tapRow(downloads.getListView(), 0);
		// The Downloads row starts an intent that wraps, under EXTRA_INTENT, one whose data is the
		// downloaded file.
		Intent pdf = shadowOf(downloads).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(pdf.getData().getPath().endsWith("paper.pdf"));
		AbstractDetail link = open(3);
		followLink(link, PAPER);
		// Paper 3's page does not download the same link; it hands it to a viewer with the link
		// itself as data.
		assertEquals(Uri.parse(PAPER), shadowOf(link).getNextStartedActivity().getData());
	}

	@Test
	public void bodyOnDemandReplacesAChangedBodyAndKeepsAnUnchangedOne() throws Exception {
		setFeature(launch, "abstractBodyOnDemand", true);
		assertTrue(page(open(2)).contains("Coral growth, updated with the 2026 reef survey."));
		// The changed body replaces the stored one along with its checksum column. Paper 1's page,
		// opened next, keeps its unchanged body.
		assertTrue(FMDatabase.queryHasResults(launch, "SELECT rowid FROM papers WHERE serverId = 'P2' AND bodyCRC32 = '3942099505' AND body LIKE '%reef survey.'", null));
		assertTrue(page(open(1)).contains("Pressure sensors at 4000 m."));
	}

	@Test
	public void bodyOnDemandKeepsTheStoredBodyWhenTheServerFailsOrIsOutOfReach() throws Exception {
		setFeature(launch, "abstractBodyOnDemand", true);
		FMDatabase.getDatabase(launch).execSQL("INSERT INTO papers (rowid, serverId, name, body, bodyCRC32) VALUES (9, 'P9', 'Unknown to the server', 'Stored body', '1')");
		assertTrue(page(open(9)).contains("Stored body"));
		// With no active network the page falls back to the stored body, as it does for paper 9,
		// which the server does not know.
		shadowOf((ConnectivityManager) launch.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(page(open(2)).contains("Coral growth over ten years."));
	}
}
