/*
 * Tests the TreasureHunt screen under Robolectric by opening it, reading the HTML it renders and
 * following links in that page the way a tap would. The tests then check the rendered goals,
 * points, completion banner and profile notice, along with the rows and preferences those actions
 * leave behind. The hunt, goals, codes and points all come from the test data behind AppTest.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TreasureHuntTest extends AppTest {
	/**
	 * Later steps call this again rather than reuse an open instance, so the page is rebuilt after
	 * a preference or database change.
	 */
	private TreasureHunt hunt() {
		return tapDashboard("Treasure Hunt", TreasureHunt.class);
	}

	@Test
	public void thePageListsTheGoalsWithTheirLinksPointsAndTheProfileNotice() {
		TreasureHunt hunt = hunt();
		assertEquals("Booth Hunt", title(hunt));
		String html = page(hunt);
		assertTrue(html.contains("<a href=\"showcase12://exhibitor?exhibitor=EX1\">Visit the lab</a>: Find Blue Ocean Labs. (10 points)"));
		assertTrue(html.contains("<a href=\"http://m.eventhost.example/showcase12/files/buoy.html\">See the buoy</a>: Look at the buoy. (20 points)"));
		// A goal with no link is plain text, marked notcompleted until its code is entered.
		assertTrue(html.contains("class=\"notcompleted\">Say hello: Greet a volunteer.</li>"));
		assertTrue(html.contains("Points: 0"));
		assertTrue(html.contains("Fill out your profile"));
		assertFalse(html.contains("You have completed the hunt!"));
		// Once first name, last name and email are stored, a newly opened hunt drops the notice.
		hunt.getSharedPreferences("FM_Profile", 0).edit().putString("firstName", "Pat").putString("lastName", "Kim").putString("email", "p@example.com").commit();
		assertFalse(page(hunt()).contains("Fill out your profile"));
	}

	@Test
	public void aGoalsCodeMarksItDoneAndTheHuntCompletesOnPointsOrAllGoals() {
		TreasureHunt hunt = hunt();
		followLink(hunt, "showcase12://huntCode?hunt=H1&code=WRONG");
		assertFalse(UserDatabase.queryHasResults(hunt, "SELECT rowid FROM completedGoals", null));
		// A right code completes just its own goal, which then carries class completed.
		followLink(hunt, "showcase12://huntCode?hunt=H1&code=LAB10");
		assertTrue(page(hunt).contains("class=\"completed\"><a href=\"showcase12://exhibitor?exhibitor=EX1\">"));
		// Ten points alone do not finish the hunt, but 10 + 20 = 30 does, so the required points
		// are above 10 and at most 30.
		assertFalse(page(hunt).contains("You have completed the hunt!"));
		followLink(hunt, "showcase12://huntCode?hunt=H1&code=BUOY20");
		assertTrue(page(hunt).contains("You have completed the hunt!"));
		// With pointsRequired at 0 the hunt no longer completes on points, only when every goal is
		// done, so HELLO finishes it.
		FMDatabase.getDatabase(hunt).execSQL("UPDATE treasureHunts SET pointsRequired = 0");
		assertFalse(page(hunt()).contains("You have completed the hunt!"));
		followLink(hunt, "showcase12://huntCode?hunt=H1&code=HELLO");
		assertTrue(page(hunt()).contains("You have completed the hunt!"));
	}

	@Test
	public void aPendingSurveyQuestionOpensOnceAndTheTimeOnScreenIsLogged() {
		launch.getSharedPreferences("Prefs", 0).edit().putString("pendingSurveyQuestion", "showcase12://event?event=SCH1").commit();
		// Launching with id 1 skips the dashboard; setup runs create, start and resume.
		ActivityController<TreasureHunt> controller = Robolectric.buildActivity(TreasureHunt.class, new Intent().putExtra("id", 1L)).setup();
		TreasureHunt hunt = controller.get();
		assertEquals(EventDetail.class.getName(), shadowOf(hunt).getNextStartedActivity().getComponent().getClassName());
		// The key is cleared as the question opens, so it fires only once.
		assertFalse(hunt.getSharedPreferences("Prefs", 0).contains("pendingSurveyQuestion"));
		controller.pause().resume();
		assertNull(shadowOf(hunt).getNextStartedActivity());
		controller.pause();
		// The second pause closes the timed row for hunt H1 by filling its endTime.
		assertTrue(UserDatabase.queryHasResults(hunt, "SELECT rowid FROM timedActions WHERE action = 'TreasureHunt' AND itemId = 'H1' AND endTime IS NOT NULL", null));
	}
}
