/*
 * Tests the Settings list and each option it offers: online profile login, badge linking, the
 * profile form, invites and note emails, exhibitor account linking, and multi-device sync.
 * tapOption finds an option by its text, taps it and drains the main looper. fillDialog types into
 * a dialog's two fields and confirms it. Several options end by starting a relaunch intent with
 * force_sync, which the tests pass to start() so the sync can import server data. Feature flags
 * decide which options appear, so tests that turn a feature off rebuild Settings to see the
 * change.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.talnora.android.followme.showcase12.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
	private Settings settings() {
		return tapDashboard("Settings", Settings.class);
	}

	/**
	 * Matches the option by its exact text rather than its position, because the list changes with
	 * the features. An option that is absent fails with its own name.
	 */
	private static void tapOption(Settings settings, String option) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(option)) {
				tapRow(list, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(option);
	}

	/** Fills the dialog's two fields and presses its positive button. */
	private static AlertDialog fillDialog(AlertDialog dialog, String first, String second) {
		((EditText) dialog.findViewById(dialog.findViewById(R.id.email_address) != null ? R.id.email_address : R.id.username)).setText(first);
		((EditText) dialog.findViewById(R.id.password)).setText(second);
		// The first field is email_address when the dialog has one and username otherwise, so one
		// helper serves the profile, badge and exhibitor dialogs. Draining the looper lets the
		// click's handlers finish and show any follow-up dialog or toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static AlertDialog fillDialog(String first, String second) {
		// Uses the most recent dialog, so call it right after the tap that opened that dialog.
		return fillDialog(ShadowAlertDialog.getLatestAlertDialog(), first, second);
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theListFollowsTheShowsFeaturesAndShowsTheVersion() throws Exception {
		Settings all = settings();
		assertEquals(Arrays.asList("Online Profile Login", "Link My Badge", "My Profile", "Invite your Friends", "Email all Notes",
				"Link Exhibitor Account", "Multi Device Sync"), rows(all.getListView(), android.R.id.text1));
		assertEquals("Follow Me v1.0", text(all, R.id.version));
		// Turning off these four features drops the options that depend on them. A freshly built
		// Settings then shows only the three that remain.
		for (String feature : new String[] { "onlineProfile", "leadsAllowBadgeLink", "linkExhibitorAccount", "multidevicesync" }) {
			setFeature(launch, feature, false);
		}
		assertEquals(Arrays.asList("My Profile", "Invite your Friends", "Email all Notes"),
				rows(Robolectric.buildActivity(Settings.class).setup().get().getListView(), android.R.id.text1));
	}

	@Test
	public void onlineProfileLinksAnAccountWhoseScheduleTheForcedSyncImports() throws Exception {
		Settings settings = settings();
		// A server-sourced schedule item is seeded so the test can show that linking an account
		// discards it.
		UserDatabase.getDatabase(settings).execSQL("INSERT INTO userScheduleItems (serverId, isFromServer) VALUES ('OLD', 1)");
		tapOption(settings, "Online Profile Login");
		assertEquals("Email address", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.email_address)).getHint().toString());
		assertEquals("Password", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password)).getHint().toString());
		// A wrong password brings up the could-not-link message and leaves the account unlinked.
		fillDialog("pat@example.com", "wrong");
		assertEquals("Your account could not be linked. Please re-check your settings and try again.", latestDialogMessage());
		tapOption(settings, "Online Profile Login");
		// A successful link clears server schedule items, stores the password in FM_Profile and
		// starts a relaunch with force_sync. Running that relaunch imports the account's SCH3
		// item.
		fillDialog("pat@example.com", "secret1");
		assertFalse(UserDatabase.queryHasResults(settings, "SELECT rowid FROM userScheduleItems WHERE serverId = 'OLD'", null));
		assertEquals("secret1", settings.getSharedPreferences("FM_Profile", 0).getString("OnlinePassword", null));
		Intent relaunch = shadowOf(settings).getNextStartedActivity();
		assertTrue(relaunch.getBooleanExtra("force_sync", false));
		start(relaunch);
		assertTrue(UserDatabase.queryHasResults(settings, "SELECT rowid FROM userScheduleItems WHERE serverId = 'SCH3' AND isFromServer = 1 AND scheduleId = 3", null));
		tapOption(settings, "Online Profile Login");
		// Reopening the dialog prefills the stored email address.
		assertEquals("pat@example.com", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.email_address)).getText().toString());
		// With externalOnlineProfile on, the option opens an external login page carrying the
		// install id and fmid instead of showing the dialog.
		setFeature(settings, "externalOnlineProfile", true);
		tapOption(settings, "Online Profile Login");
		assertEquals("https://m.eventhost.example/showcase12/externalLogin?install_id=" + Installation.id(settings) + "&fmid=" + SyncEngine.getFmid(settings),
				shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void linkMyBadgeSavesAGoodBadgeAndRefusesAMismatch() {
		Settings settings = settings();
		tapOption(settings, "Link My Badge");
		// A wrong last name for badge 1001 is refused. With the matching name the badge id is
		// saved, userAssets is emptied and a forced sync is started.
		fillDialog("1001", "Smith");
		assertTrue(latestDialogMessage().startsWith("The badge and last name do not match."));
		UserDatabase.getDatabase(settings).execSQL("INSERT INTO userAssets (assetId) VALUES ('X')");
		tapOption(settings, "Link My Badge");
		fillDialog("1001", "Kim");
		assertEquals("1001", settings.getSharedPreferences("FM_Profile", 0).getString("BadgeId", null));
		assertFalse(UserDatabase.queryHasResults(settings, "SELECT rowid FROM userAssets", null));
		assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("force_sync", false));
	}

	@Test
	public void myProfileIsSavedAndSentWithTheUsersInformation() throws Exception {
		Settings settings = settings();
		tapOption(settings, "My Profile");
		MyProfile profile = next(settings, MyProfile.class);
		assertFalse(MyProfile.profileFilledOut(profile));
		((EditText) profile.findViewById(R.id.firstName)).setText("Pat");
		((EditText) profile.findViewById(R.id.lastName)).setText("Kim");
		profile.findViewById(R.id.btnSave).performClick();
		// First and last name alone are not enough: profileFilledOut stays false until an email is
		// saved too.
		assertFalse(MyProfile.profileFilledOut(profile));
		// A rebuilt activity shows the saved first name, so the values persist across instances.
		profile = Robolectric.buildActivity(MyProfile.class).setup().get();
		assertEquals("Pat", text(profile, R.id.firstName));
		((EditText) profile.findViewById(R.id.email)).setText("pat@example.com");
		profile.findViewById(R.id.btnSave).performClick();
		assertTrue(MyProfile.profileFilledOut(profile));
		// Whoever gets a message from this install sees the profile that was sent.
		Thread.sleep(500);
		// Posting sendMessage from this install to its own fmid makes the install its own friend.
		// Its friends feed then shows the profile fields as saved, with company left empty.
		SyncEngine.fetch(SyncEngine.SERVER + "showcase12/android/sendMessage", ("install_id=" + Installation.id(profile) + "&to=" + SyncEngine.getFmid(profile) + "&subject=Hi&message=Hi").getBytes(), "application/x-www-form-urlencoded");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return SyncEngine.fetch(SyncEngine.SERVER + "showcase12/android/friends?install_id=" + Installation.id(launch), null, null)
						.contains("\"firstName\":\"Pat\",\"lastName\":\"Kim\",\"company\":\"\",\"email\":\"pat@example.com\"");
			}
		});
	}

	@Test
	public void inviteAndNotesSendEmailOrAskForAnEmailAccount() {
		Settings settings = settings();
		tapOption(settings, "Invite your Friends");
		// With no app that handles ACTION_VIEW, both options say an email account is needed.
		assertEquals("Email Account Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		tapOption(settings, "Email all Notes");
		assertEquals("Email Account Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "Compose";
		// Registering a mail activity for ACTION_VIEW lets both options go ahead.
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), mail);
		tapOption(settings, "Invite your Friends");
		Intent invite = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Invites go through a chooser that wraps the share intent carrying the show's subject and
		// link.
		assertEquals("Check out the app for Showcase 12 Expo", invite.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(invite.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://m.eventhost.example/showcase12"));
		// The note contains "&", which the mailto body must percent-encode so the body is not
		// split at that character.
		UserDatabase.getDatabase(settings).execSQL("INSERT INTO userNotes (linkedName, notes) VALUES ('Blue Ocean Labs', 'Laser & plywood price')");
		tapOption(settings, "Email all Notes");
		String mailto = shadowOf(settings).getNextStartedActivity().getDataString();
		assertTrue(mailto, mailto.startsWith("mailto:?subject=Notes from showcase12&body="));
		// A mail app splits the mailto query's fields at each "&", then decodes each.
		assertEquals("body=Blue Ocean Labs Notes: \nLaser & plywood price", Uri.decode(mailto.split("&")[1]).trim());
	}

	@Test
	public void linkExhibitorAccountChecksTheStaffAndStoresTheLinkedStaffId() throws Exception {
		Settings settings = settings();
		ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored after the offline check.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tapOption(settings, "Link Exhibitor Account");
		assertEquals("An internet connection is required to link your device", ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		tapOption(settings, "Link Exhibitor Account");
		AlertDialog link = fillDialog("robin@bluelabs.example", "nope");
		// A rejected login keeps the dialog open and shows an error message, so the same dialog is
		// filled in again.
		assertTrue(link.isShowing());
		assertEquals("Invalid email address or password", latestDialogMessage());
		// These meetings and meeting schedule items are seeded so the test can show that a
		// successful link removes them.
		UserDatabase.getDatabase(settings).execSQL("INSERT INTO meetings (serverId, status) VALUES ('MTG1', 'accepted')");
		UserDatabase.getDatabase(settings).execSQL("INSERT INTO userScheduleItems (serverId) VALUES ('MTG1')");
		UserDatabase.getDatabase(settings).execSQL("INSERT INTO userScheduleItems (serverId) VALUES ('MTG2')");
		fillDialog(link, "robin@bluelabs.example", "staffpass");
		assertEquals("Your account has been linked successfully", ShadowToast.getTextOfLatestToast());
		assertFalse(UserDatabase.queryHasResults(settings, "SELECT rowid FROM userScheduleItems WHERE serverId IN ('MTG1', 'MTG2')", null));
		assertFalse(UserDatabase.queryHasResults(settings, "SELECT rowid FROM meetings", null));
		// Running the relaunch sync stores the linked staff id. A second tap then warns that the
		// device is already linked.
		start(shadowOf(settings).getNextStartedActivity());
		assertEquals("A1", settings.getSharedPreferences("Prefs", 0).getString("linkedStaffId", null));
		tapOption(settings, "Link Exhibitor Account");
		assertTrue(latestDialogMessage().startsWith("Warning! This device is already linked"));
	}

	@Test
	public void multiDeviceSyncLinksWithAnotherInstallOrSaysItCouldNot() throws Exception {
		Settings settings = settings();
		tapOption(settings, "Multi Device Sync");
		Intent open = shadowOf(settings).getNextStartedActivity();
		MultiDeviceSync wrong = Robolectric.buildActivity(MultiDeviceSync.class, open).setup().get();
		// The option opens MultiDeviceSync for a result, and the screen shows this install's fmid
		// as its code.
		assertEquals("Your code: " + SyncEngine.getFmid(wrong), text(wrong, R.id.code));
		((EditText) wrong.findViewById(R.id.etCode)).setText("nobody");
		wrong.findViewById(R.id.btnLink).performClick();
		// An unknown code returns RESULT_FIRST_USER, which Settings reports as could-not-link.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(wrong).getResultCode());
		shadowOf(settings).receiveResult(open, Activity.RESULT_FIRST_USER, null);
		assertEquals("Your account could not be linked.", latestDialogMessage());
		String other = "device2-" + System.nanoTime();
		// Calling sync with a new install id registers another device on the server. The first
		// eight characters of that id are then entered as the link code.
		SyncEngine.fetch(SyncEngine.SERVER + "showcase12/android/sync?install_id=" + other, null, null);
		MultiDeviceSync right = Robolectric.buildActivity(MultiDeviceSync.class, open).setup().get();
		((EditText) right.findViewById(R.id.etCode)).setText(other.substring(0, 8));
		right.findViewById(R.id.btnLink).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		// lastSync is read before RESULT_OK is delivered. The short sleep lets a new sync record a
		// different value, and the wait ends as soon as lastSync changes.
		long before = settings.getSharedPreferences("Prefs", 0).getLong("lastSync", 0);
		Thread.sleep(5);
		shadowOf(settings).receiveResult(open, Activity.RESULT_OK, null);
		final Settings s = settings;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.getSharedPreferences("Prefs", 0).getLong("lastSync", 0) != before;
			}
		});
	}
}
