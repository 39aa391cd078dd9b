/*
 * Shows the free meeting times for an exhibitor's staff. If an attendeeid extra is given, it shows
 * one member's times; otherwise it combines all members. Slot and busy lists come from SyncEngine
 * as JSON. convertToMeetingBlock turns them into MeetingBlock objects, handleConflicts cuts the
 * busy periods out, and in the all-staff case mergeBlocks unions the result before it reaches the
 * MeetingScheduleView. A spinner of distinct days picks the day the view shows. When the view
 * reports a chosen block through eventScheduled, a detail activity opens, and an OK result from it
 * closes this screen with OK too.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.MeetingScheduleView.MeetingBlock;
import com.talnora.android.followme.MeetingScheduleView.ScheduleListener;
import com.talnora.android.followme.showcase12.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingSchedule extends TimedActivity implements OnItemSelectedListener, ScheduleListener {
	
	private String exhibitorServerId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_meeting);
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(MeetingSchedule.this, "Schedule Meeting"));
		Bundle extras = getIntent().getExtras();
		// Read before the branches because getAttendeeInfo() uses this field to fetch the meeting
		// JSON.
		exhibitorServerId = extras.getString("exhibitorserverid");

		// Stays empty in the all-staff branch, so setAttendeeInfo then receives an empty id.
		String attendeeId="";

		setTimedAction("Meeting Schedule");
		setTimedId(exhibitorServerId);

		final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");

		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		// allDates and formattedDates are filled in parallel, one entry per distinct day,
		// deduplicated by the formatted string, so two slots on the same day add only one entry.
		ArrayList<Date> allDates = new ArrayList<Date>();
		ArrayList<String> formattedDates = new ArrayList<String>();

		MeetingScheduleView scheduleView = (MeetingScheduleView)findViewById(R.id.schscheduleview);

		if (extras.containsKey("attendeeid")) {
			attendeeId = extras.getString("attendeeid");

			JSONObject staffMember = getAttendeeInfo(attendeeId);
			JSONArray jsonArray = staffMember.optJSONArray("meeting_slots");
			ArrayList<MeetingBlock> meetingSlots = convertToMeetingBlock(jsonArray, attendeeId);
			jsonArray = staffMember.optJSONArray("busy_slots");
			ArrayList<MeetingBlock> busySlots = convertToMeetingBlock(jsonArray, attendeeId);

			// Busy periods are cut out of the slots shown, but the day list below is built from
			// the uncut meetingSlots.
			scheduleView.setMeetingSlots(handleConflicts(meetingSlots, busySlots, attendeeId));

			for (int i=0; i < meetingSlots.size(); i++) {
				Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));

				Date start = meetingSlots.get(i).start;
				Date end = meetingSlots.get(i).end;

				c.setTime(start);
				// Only the hour is zeroed; the minutes and seconds of the slot start are kept in
				// the date stored for that day.
				c.set(Calendar.HOUR_OF_DAY, 0);

				if (start != null && end != null) {
					String startFormatted = dayFormatter.format(start);
					if (!formattedDates.contains(startFormatted)) {
						allDates.add(c.getTime());
						formattedDates.add(startFormatted);
					}
				}
			}

			scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
			MeetingScheduleView.addListener(this);

			registerForContextMenu(scheduleView);

			Spinner spinner = (Spinner) findViewById(R.id.schdaypicker);

			// Sorted by parsing each string back to a date, and a string that fails to parse
			// compares as equal. The spinner position later indexes allDates through
			// setCurrentDatePosn, so this list and allDates must end up in the same order.
			Collections.sort(formattedDates, new Comparator<String>() {

				@Override
				public int compare(String o1, String o2) {
					int i = 0;
					try {
						i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
					} catch (ParseException e) {}

					return i;
				}

			});

			Collections.sort(allDates, new Comparator<Date>() {

				@Override
				public int compare(Date o1, Date o2) {
					return o1.compareTo(o2);
				}
			});

			ArrayAdapter<String> dates = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formattedDates);

			scheduleView.setDates(allDates);
			dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(dates);
			spinner.setOnItemSelectedListener(this);
		} else {
			JSONArray allStaff = getAttendeeInfo();

			ArrayList<MeetingBlock> allMeetingSlots = new ArrayList<MeetingBlock>();
			for (int j =0; j < allStaff.length(); j++) {
				// A failing staff entry is logged and skipped; any of its slots already added to
				// allMeetingSlots stay there.
				try {
					JSONObject oneStaff = allStaff.getJSONObject(j);
					JSONArray oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");
					ArrayList<MeetingBlock> oneMemberAvailibility = convertToMeetingBlock(oneStaffMeetings, oneStaff.optString("attendee_id"));

					ArrayList<MeetingBlock> oneMemberBusySlots = convertToMeetingBlock(oneStaff.optJSONArray("busy_slots"), oneStaff.optString("attendee_id"));

					allMeetingSlots.addAll(handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaff.optString("attendee_id")));

					for (int i=0; i < oneMemberAvailibility.size(); i++){
						Date start = oneMemberAvailibility.get(i).start;
						Date end = oneMemberAvailibility.get(i).end;
						Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
						c.setTime(start);
						c.set(Calendar.HOUR_OF_DAY, 0);
						if (start != null && end != null) {
							String startFormatted = dayFormatter.format(start);
							if (!formattedDates.contains(startFormatted)) {
								allDates.add(c.getTime());
								formattedDates.add(startFormatted);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Slots from different staff members are unioned, so the view shows times when at
			// least one member is free, without a per-member id.
			ArrayList<MeetingBlock> mergedMeetingSlots = mergeBlocks(allMeetingSlots);

			scheduleView.setMeetingSlots(mergedMeetingSlots);

			registerForContextMenu(scheduleView);

			Spinner spinner = (Spinner) findViewById(R.id.schdaypicker);

			scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
			MeetingScheduleView.addListener(this);

			Collections.sort(formattedDates, new Comparator<String>(){

				@Override
				public int compare(String o1, String o2) {
					int i = 0;
					try {
						i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
					} catch (ParseException e) {}
					return i;
				}
				
			});

			Collections.sort(allDates, new Comparator<Date>(){

				@Override
				public int compare(Date o1, Date o2) {
					return o1.compareTo(o2);
				}
			});

			ArrayAdapter<String> dates = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formattedDates);

			scheduleView.setDates(allDates);
			dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(dates);
			spinner.setOnItemSelectedListener(this);
		}
	}

	/**
	 * Unions overlapping or touching blocks into a new list. The list is new but the blocks are
	 * the caller's objects: they are widened in place and their attendeeId is set to null. Block i
	 * absorbs each later block it meets, and after any absorb it is scanned again, since the
	 * widened block may now reach blocks it missed. Example: 9-10, 11-12, 10-11. The first pass
	 * absorbs 10-11, giving 9-11, and the rescan absorbs 11-12, giving 9-12.
	 */
	private ArrayList<MeetingBlock> mergeBlocks(ArrayList<MeetingBlock> allBlocks){

		ArrayList<MeetingBlock> newBlocks = new ArrayList<MeetingBlock>();
		newBlocks.addAll(allBlocks);
		int i=0;
		while (i < newBlocks.size()-1){

			boolean foundIntersection = false;
			MeetingBlock iBlock = newBlocks.get(i);
			iBlock.attendeeId = null;
			int j= i+1;
			while (j<newBlocks.size()){
				MeetingBlock jBlock = newBlocks.get(j);
				jBlock.attendeeId = null;

				// The comparisons are inclusive, so blocks that only share an endpoint, such as a
				// 10:00 end and a 10:00 start, are merged too.
				if ((iBlock.end.compareTo(jBlock.start)>= 0 && iBlock.end.compareTo(jBlock.end)<=0)
						|| (iBlock.start.compareTo(jBlock.start)>= 0 && iBlock.start.compareTo(jBlock.end)<= 0)
						|| (jBlock.end.compareTo(iBlock.start)>= 0 && jBlock.end.compareTo(iBlock.end)<= 0)
						|| (jBlock.start.compareTo(iBlock.start)>= 0 && jBlock.start.compareTo(iBlock.end)<= 0)) {

					iBlock.start = new Date(Math.min(iBlock.start.getTime(), jBlock.start.getTime()));
					iBlock.end = new Date(Math.max(iBlock.end.getTime(), jBlock.end.getTime()));

					// j is not advanced after a removal because the next block has shifted into
					// index j.
					newBlocks.remove(jBlock);

					foundIntersection = true;
				} else {
					j++;
				}
			}

			if (!foundIntersection)
				i++;
		}

		return newBlocks;
	}

	/**
	 * Subtracts the attendee's busy blocks from each of their meeting blocks; blocks tagged for
	 * other attendees in either list are ignored. Busy blocks are applied in list order to the
	 * part of the slot still left. Example: slot 9-12 with busy 10-11 emits 9-10 and ends with
	 * 11-12. With busy 11-13 instead, the end is trimmed and 9-11 is emitted.
	 */
	public static ArrayList<MeetingBlock> handleConflicts(ArrayList<MeetingBlock> meetingList, ArrayList<MeetingBlock> busyList, String attendeeId) {

		ArrayList<MeetingBlock> finalSlots = new ArrayList<MeetingBlock>();
		for (MeetingBlock ms : meetingList) {
			if (ms.attendeeId.equals(attendeeId)) {
				Date meetingStart = ms.start;
				Date meetingEnd = ms.end;
				boolean validSlot = true;

				for (MeetingBlock bs : busyList) {
					if (!bs.attendeeId.equals(attendeeId)) {
						continue;
					}

					Date busyStart = bs.start;
					Date busyEnd = bs.end;
					// A busy block that only touches the slot or lies outside it leaves the slot
					// unchanged.
					if (busyEnd.compareTo(meetingStart) <= 0 || busyStart.compareTo(meetingEnd) >= 0) {
						continue;
					}
					else if (busyStart.compareTo(meetingStart) > 0) {

						// The outer test already ensures busyStart is after meetingStart, so this
						// only checks whether the busy block also ends inside the slot, which
						// splits the slot in two.
						if (busyStart.compareTo(meetingStart) > 0 && busyEnd.compareTo(meetingEnd) < 0) {

							MeetingBlock block = new MeetingBlock(meetingStart, busyStart);
							block.attendeeId = attendeeId;
							finalSlots.add(block);
							meetingStart = busyEnd;
						} else {
							// The busy block runs to or past the slot end, so only the part before
							// it is kept.
							meetingEnd = busyStart;
						}
					}
					else if (busyEnd.compareTo(meetingEnd) >= 0) {
						// The busy block covers the whole slot, so nothing is left of it.
						validSlot = false;
						break;
					}
					else {
						// The busy block covers the slot's start, so the slot starts when it ends.
						meetingStart = busyEnd;
					}

				}

				// The part left is emitted whether or not any busy block touched it, so an
				// untouched slot is copied as is.
				if (validSlot) {

					MeetingBlock block = new MeetingBlock(meetingStart, meetingEnd);
					block.attendeeId = attendeeId;
					finalSlots.add(block);
				}
			}
		}

		return finalSlots;
	}

	/**
	 * Returns an empty array if fetching the meeting JSON throws.
	 */
	private JSONArray getAttendeeInfo() {
		JSONArray meetingJSON = new JSONArray();
		try {
			meetingJSON = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meetingJSON;
	}

	/**
	 * Returns an empty object, with no slots, when no entry has a matching attendee_id.
	 */
	private JSONObject getAttendeeInfo(String attendeeId) {
		JSONArray allStaff = getAttendeeInfo();

		// Returns the first entry whose attendee_id matches; entries that are not JSON objects
		// throw in getJSONObject and are skipped.
		for (int i=0; i < allStaff.length(); i++) {
			try {
				JSONObject jsonObject = allStaff.getJSONObject(i);
				if (jsonObject.optString("attendee_id").equals(attendeeId))
					return jsonObject;

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return new JSONObject();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		MeetingScheduleView scheduleView = (MeetingScheduleView)findViewById(R.id.schscheduleview);

		// The position indexes the dates given to setDates in onCreate.
		scheduleView.setCurrentDatePosn(position);
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back reports RESULT_CANCELED to the caller, and the event is still passed on to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Undoes the addListener call from onCreate. Registration goes through a static method of
		// MeetingScheduleView, not the view instance, so it is not released along with the view.
		MeetingScheduleView.removeListener(this);
		unbindDrawables(findViewById(R.id.rootlayout));
		System.gc();
	}

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and emptying
	 * each group after its children are handled.
	 */
	private void unbindDrawables(View view){
		if (view.getBackground() != null){
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup){
			for (int i=0; i< ((ViewGroup) view).getChildCount(); i++){
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView does not support removeAllViews and throws, so its children are left in
			// place.
			if (!(view instanceof AdapterView)){
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	@Override
	public void eventScheduled(MeetingBlock meetingBlock, String exhibitorserverid, String attendeeid) {
		Intent i = new Intent(this, MeetingRequestDetail.class);
		JSONObject oneBlock = new JSONObject();
		try {
			Date startDate = meetingBlock.start;
			Date endDate = meetingBlock.end;

			oneBlock.put("start_time", startDate.getTime());
			oneBlock.put("end_time", endDate.getTime());

			i.putExtra("meetingjson", oneBlock.toString());
			i.putExtra("exhibitorserverid", exhibitorserverid);
			i.putExtra("attendeeid", meetingBlock.attendeeId);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A booking confirmed in the detail screen closes this screen with OK as well; any other
		// result leaves the schedule open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Builds blocks tagged with the given attendeeId from JSON entries, and a null array gives an
	 * empty list. Entries with start_time use start_time and end_time, others use start and end.
	 * Values go through the Date(String) constructor, which parses a date text. An entry it cannot
	 * parse throws and is logged and skipped, so the result may be shorter than the array.
	 */
	public static ArrayList<MeetingBlock> convertToMeetingBlock(JSONArray jsonArray,
			String attendeeId) {
		ArrayList<MeetingBlock> convertedBlocks = new ArrayList<MeetingBlock>();
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			Date startUTC;
			Date endUTC;
			try {
				JSONObject oneBlock = jsonArray.getJSONObject(i);
				if (oneBlock.has("start_time")) {
					startUTC = new Date(oneBlock.optString("start_time"));
					endUTC = new Date(oneBlock.optString("end_time"));
				} else {
					startUTC = new Date(oneBlock.optString("start"));
					endUTC = new Date(oneBlock.optString("end"));
				}
				MeetingBlock block = new MeetingBlock(startUTC, endUTC);
				block.attendeeId = attendeeId;
				convertedBlocks.add(block);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return convertedBlocks;
	}
}
