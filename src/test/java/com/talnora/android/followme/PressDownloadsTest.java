/*
 * Tests press items and the premium downloads list. Tapping a press row opens an AlertDialog whose
 * buttons change with the download's state: Download before, Open after, and an email button when
 * that feature is allowed. tapItem and press wrap the row tap and the button click, and press
 * drains the main looper so dialog handlers finish. The download test polls both download tables
 * until the file is fully stored, then reads it back through the app's content provider and
 * compares it byte for byte with the source file.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PressDownloadsTest extends AppTest {
	private static final String PRESS2 = "http://m.eventhost.example/showcase12/files/press2.pdf";

	private static AlertDialog tapItem(PressCenterList press, int position) {
		tapRow(press.getListView(), position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pressItemsDownloadThenOpenFromTheAppsProviderOrGoByEmail() throws Exception {
		final PressCenterList press = tapDashboard("Press", PressCenterList.class);
		ListView list = press.getListView();
		assertEquals(Arrays.asList("Award winners", "Show opens"), rows(list, R.id.caption));
		// The section index string starts with a space, so 'S' is section 19. That section maps to
		// list position 1, where "Show opens" sits.
		assertEquals(1, ((SectionIndexer) list.getAdapter()).getPositionForSection(" ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('S')));
		AlertDialog dialog = tapItem(press, 0);
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The neutral button emails the item as a mailto link. The caption becomes the
		// percent-encoded subject and the encoded file URL becomes the body.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Uri.parse("mailto:?subject=Award%20winners&body=" + Uri.encode(PRESS2)), shadowOf(press).getNextStartedActivity().getData());
		dialog = tapItem(press, 0);
		assertEquals("Download", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Download fills both userDownloads and userPremiumDownloads. The wait ends only when
		// amountCompleted equals totalSize and a local path is set.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UserDatabase.queryHasResults(press, "SELECT rowid FROM userDownloads WHERE completed IS NOT NULL", null)
						&& UserDatabase.queryHasResults(press, "SELECT rowid FROM userPremiumDownloads WHERE completed IS NOT NULL AND amountCompleted = totalSize AND localPath IS NOT NULL", null);
			}
		});
		dialog = tapItem(press, 0);
		assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		Uri open = shadowOf(press).getNextStartedActivity().getData();
		// Open serves the file through a content URI that ends in the download's rowid, not
		// through a file path.
		assertEquals("content://com.talnora.android.followme.showcase12/1", open.toString());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/press2.pdf")), Utils.readAll(press.getContentResolver().openInputStream(open)));

		// With completed cleared, the dialog hides the positive button entirely.
		UserDatabase.getDatabase(press).execSQL("UPDATE userDownloads SET completed = NULL");
		assertEquals(View.GONE, tapItem(press, 0).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		// Turning emailPressItems off hides the neutral email button.
		setFeature(press, "emailPressItems", false);
		assertEquals(View.GONE, tapItem(press, 1).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void downloadsListShowsProgressAndOpensFinishedPdfs() throws Exception {
		PremiumDownloads empty = tapDashboard("Downloads", PremiumDownloads.class);
		assertEquals("There are no downloads.", ((TextView) empty.findViewById(android.R.id.empty)).getText().toString());
		// addDownload queues the press PDF. The raw insert adds a partial download of 512 out of
		// 2048 bytes, which the list must show as 25 percent progress.
		DownloadsManager.addDownload(launch, "Press Center", "PI2", "Award winners", "PI2", "Award winners", PRESS2);
		UserDatabase.getDatabase(launch).execSQL("INSERT INTO userPremiumDownloads (name, url, amountCompleted, totalSize, lastAttempt) VALUES ('Half done', 'http://m.eventhost.example/showcase12/files/big.zip', 512, 2048, 1)");
		final PremiumDownloads downloads = Robolectric.buildActivity(PremiumDownloads.class).setup().get();
		// Finished rows are drawn in black and unfinished ones in gray. The download completes
		// asynchronously, so the test polls for row 0 to turn black.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) row(downloads.getListView(), 0).findViewById(android.R.id.text1)).getCurrentTextColor() == Color.BLACK;
			}
		});
		View done = row(downloads.getListView(), 0);
		assertEquals("Award winners", text(done, android.R.id.text1));
		assertEquals(R.drawable.pdf, shadowOf(((android.widget.ImageView) done.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, done.findViewById(R.id.progress).getVisibility());
		View half = row(downloads.getListView(), 1);
		assertEquals(Color.GRAY, ((TextView) half.findViewById(android.R.id.text1)).getCurrentTextColor());
		assertEquals(25, ((android.widget.ProgressBar) half.findViewById(R.id.progress)).getProgress());
		// Tapping the unfinished row starts nothing. Tapping the finished one starts a chooser
		// wrapping an application/pdf view of the local file.
		tapRow(downloads.getListView(), 1);
		assertNull(shadowOf(downloads).getNextStartedActivity());
		tapRow(downloads.getListView(), 0);
		Intent view = shadowOf(downloads).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith("press2.pdf"));
	}
}
