/*
 * Drives the message screens end to end: the dated list, the detail view, replies, meeting
 * responses and sending. Each test builds an activity from an intent or a dashboard tap, checks
 * the rendered views, and follows the next started intent to the following screen. Rows inserted
 * with execSQL seed cases the shared fixture lacks. messageRow turns a message's serverId into the
 * rowid that the detail screen expects as its long "id" extra. Result codes passed back with
 * receiveResult stand for how a send ended, so each toast check depends on the code delivered just
 * before it.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTest {
	/**
	 * Returns the rowid of the message with this serverId. moveToFirst places the cursor on the
	 * first match before getLong reads column 0, so the serverId must already exist in
	 * userMessages.
	 */
	private static long messageRow(Activity ctx, String serverId) {
		android.database.Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userMessages WHERE serverId = ?", new String[] { serverId });
		c.moveToFirst();
		return c.getLong(0);
	}

	@Test
	public void messagesStandUnderTheirOwnDayAndATapOpensThatMessage() {
		Messages messages = tapDashboard("Messages", Messages.class);
		ListView list = messages.getListView();
		// The adapter interleaves day headers with message rows, newest day first. Headers sit at
		// positions 0 and 2 and are plain strings returned by getItem. Messages sit at 1 and 3 and
		// are read as inflated views.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("  Wednesday, June 10, 2026", list.getAdapter().getItem(0));
		assertEquals("Lunch?", text(row(list, 1), R.id.caption));
		assertEquals("Date: Wednesday, Jun 10 8:00 AM", text(row(list, 1), R.id.date));
		assertEquals("  Tuesday, June 9, 2026", list.getAdapter().getItem(2));
		View welcome = row(list, 3);
		assertEquals("Welcome", text(welcome, R.id.caption));
		// An unread message shows a bold caption and the messages drawable on its bookmark image.
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) welcome.findViewById(R.id.caption)).getTypeface());
		assertEquals(R.drawable.messages, shadowOf(((ImageView) welcome.findViewById(R.id.bookmark)).getDrawable()).getCreatedFromResId());
		tapRow(list, 3);
		MessageDetail detail = next(messages, MessageDetail.class);
		// Opening a message passes its rowid, not its serverId, as the "id" extra.
		assertEquals(messageRow(messages, "M1"), detail.getIntent().getLongExtra("id", 0));
		// A freshly built list shows the caption in the normal typeface, which proves that opening
		// the message marked it read.
		messages = Robolectric.buildActivity(Messages.class).setup().get();
		assertEquals(Typeface.DEFAULT, ((TextView) row(messages.getListView(), 3).findViewById(R.id.caption)).getTypeface());
	}

	@Test
	public void anExhibitorsMessageOpensWithNoFriendToShow() {
		// This message names fromExhibitorId instead of fromAttendeeId, so it has no friend behind
		// it and tapping the sender area starts nothing.
		UserDatabase.getDatabase(launch).execSQL("INSERT INTO userMessages (serverId, fromExhibitorId, subject, message, date) VALUES ('M8', 'EX1', 'Visit us', 'At booth 12', 1781100000)");
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, new Intent().putExtra("id", messageRow(launch, "M8"))).setup().get();
		assertEquals("Subject: Visit us", text(detail, R.id.tvSubject));
		detail.findViewById(R.id.relativeLayout).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void aMessageAboutAMeetingOpensItsResponse() {
		UserDatabase.getDatabase(launch).execSQL("INSERT INTO meetings (serverId, name, topic, location, date, duration, status) VALUES ('MTG9', 'Robin Hale', 'Buoys', 'Booth 12', '2606101400', 30, 'accepted')");
		// meetingId links the message to the MTG9 meeting row. That link is what makes a tap open
		// MeetingResponseDetail rather than MessageDetail.
		UserDatabase.getDatabase(launch).execSQL("INSERT INTO userMessages (serverId, fromAttendeeId, subject, message, date, meetingId) VALUES ('M9', 'A1', 'Meeting accepted', 'See you', 1781100000, 'MTG9')");
		Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
		// Position 1 is the first message row, under the top day header at 0.
		tapRow(messages.getListView(), 1);
		MeetingResponseDetail response = next(messages, MeetingResponseDetail.class);
		assertEquals("Buoys", text(response, R.id.topic));
		assertEquals("Booth 12", text(response, R.id.location));
		assertEquals("Wednesday, Jun 10 9:00 AM (30 min)", text(response, R.id.time));
		// The response screen appends the duration to the time and joins the status and the name
		// with a dash.
		assertEquals("accepted - Robin Hale", text(response, R.id.status));
	}

	@Test
	public void detailShowsTheMessageRepliesOnceWithReAndOpensTheFriend() {
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, new Intent().putExtra("id", messageRow(launch, "M1"))).setup().get();
		assertEquals("From: Taylor Quinn", text(detail, R.id.tvFrom));
		assertEquals("Subject: Welcome", text(detail, R.id.tvSubject));
		assertEquals("Date: Tuesday, Jun 9 10:00 AM", text(detail, R.id.tvDate));
		// Opening the detail is enough to set read = 1 on the message.
		assertTrue(UserDatabase.queryHasResults(detail, "SELECT rowid FROM userMessages WHERE serverId = 'M1' AND read = 1", null));
		// The first right-hand button starts a reply addressed to the sender's friend id, with
		// "Re: " put before the subject.
		pressRightButton(detail, 0);
		Intent reply = shadowOf(detail).getNextStartedActivity();
		assertEquals("F1", reply.getStringExtra("id"));
		assertEquals("Re: Welcome", reply.getStringExtra("subject"));
		// SendMessage reports success as RESULT_FIRST_USER and failure as RESULT_OK, so the toasts
		// follow that mapping rather than the usual meaning of RESULT_OK.
		shadowOf(detail).receiveResult(reply, SendMessage.RESULT_FIRST_USER, null);
		assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
		shadowOf(detail).receiveResult(reply, Activity.RESULT_OK, null);
		assertEquals("There was an error sending your message", ShadowToast.getTextOfLatestToast());
		// When the subject already starts with "Re: ", the reply keeps it unchanged instead of
		// adding a second prefix.
		UserDatabase.getDatabase(detail).execSQL("UPDATE userMessages SET subject = 'Re: Welcome' WHERE serverId = 'M1'");
		pressRightButton(detail, 0);
		assertEquals("Re: Welcome", shadowOf(detail).getNextStartedActivity().getStringExtra("subject"));
		detail.findViewById(R.id.relativeLayout).performClick();
		FriendDetail friend = next(detail, FriendDetail.class);
		assertEquals("Taylor Quinn", text(friend, R.id.name));
		assertEquals("Blue Ocean Labs", text(friend, R.id.company));
		friend.findViewById(R.id.btnSendMessage).performClick();
		// The friend page starts SendMessage for a result, so the request code is non-negative.
		// The returned code then drives the same success toast.
		ShadowActivity.IntentForResult write = shadowOf(friend).getNextStartedActivityForResult();
		assertEquals("F1", write.intent.getStringExtra("id"));
		assertTrue("started for its result", write.requestCode >= 0);
		shadowOf(friend).receiveResult(write.intent, SendMessage.RESULT_FIRST_USER, null);
		assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens SendMessage with the recipient's id and the subject as extras, types the body and
	 * presses send. The caller reads the result code from the returned activity.
	 */
	private static SendMessage send(String to, String subject, String message) {
		SendMessage send = Robolectric.buildActivity(SendMessage.class, new Intent().putExtra("id", to).putExtra("subject", subject)).setup().get();
		((EditText) send.findViewById(R.id.etMessage)).setText(message);
		send.findViewById(R.id.btnSend).performClick();
		return send;
	}

	@Test
	public void sentMessagesReachTheirRecipientAndAFailureSaysSo() throws Exception {
		// Sending to this install's own fmid succeeds. After a friends update, the message arrives
		// back as an unread row in userMessages, so the test polls until that row appears.
		assertEquals(SendMessage.RESULT_FIRST_USER, shadowOf(send(SyncEngine.getFmid(launch), "Note to self", "Bring cards")).getResultCode());
		SyncEngine.updateFriends(launch);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UserDatabase.queryHasResults(launch, "SELECT rowid FROM userMessages WHERE subject = 'Note to self' AND message = 'Bring cards' AND read = 0", null);
			}
		});
		// An unknown recipient yields RESULT_OK, the failure code. Backing out of the screen
		// without sending yields RESULT_CANCELED.
		assertEquals(Activity.RESULT_OK, shadowOf(send("nobody", "Hi", "Hello")).getResultCode());
		SendMessage left = Robolectric.buildActivity(SendMessage.class, new Intent().putExtra("id", "F1")).setup().get();
		left.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
	}
}
