/*
 * Lets the user build a meeting request with an exhibitor's staff: a topic, a location and a start
 * and end time inside an offered window, with the employee chosen up front or matched later.
 * onCreate reads the window and ids from the intent extras, seeds a default time range and wires
 * the views. Time pickers move the range; text edits re-run the required-field check. Scheduling
 * checks the fields, then the times, picks a free staff member when none was chosen, then stores
 * the request and syncs it in the background.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.showcase12.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingRequestDetail extends TimedActivity implements View.OnClickListener, TextWatcher {
	
	/**
	 * Application context, used for localized strings and toasts.
	 */
	private Context ctx;
	
	private String exhibitorServerId;
	private SimpleDateFormat timeFormatter;
	/**
	 * The meeting times are what the user picks; the window times are the fixed slot bounds from
	 * the intent that validateTimes checks the meeting against.
	 */
	private Date meetingStartTime, meetingEndTime, windowStartTime, windowEndTime;
	/**
	 * Whole minutes between meeting start and end; the start-time picker keeps this length when it
	 * moves the start.
	 */
	private long durationInMins;
	private Button btnStart, btnEnd, btnCancel, btnSchedule;
	private EditText etTopic, etLocation;
	/**
	 * Shared error text set on empty required fields, built once in onCreate.
	 */
	private SpannableStringBuilder ssbuilder;
	private String attendeeId;
	private String name;
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getApplicationContext();
		setContentView(R.layout.new_meeting_item);
		
		// Stays an empty object when there are no extras or the JSON fails to parse, so the
		// optLong reads below get defaults instead of throwing.
		JSONObject meetingSlot = new JSONObject();
		
		extras = getIntent().getExtras();

		if (extras != null) {
			exhibitorServerId = extras.getString("exhibitorserverid");
			attendeeId = extras.getString("attendeeid");
			try {
				meetingSlot = new JSONObject(extras.getString("meetingjson"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		UserDatabase.logAction(this, "finalizing meeting request",
				exhibitorServerId, attendeeId);
		setTimedAction("Meeting Request Detail");
		setTimedId(attendeeId);

				
		//get the screen setup
		int ecolor = Color.BLACK;
		String estring = "Required";

		// The span covers the whole "Required" string, so the error text shows in black.
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
		ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		
		boolean is24HourFormat = DateFormat.is24HourFormat(ctx);
		if (is24HourFormat) {
			// The pattern follows the device's 12/24-hour setting, with a localized override
			// looked up first and the given pattern as fallback.
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString24", "HH:mm"));
		} else {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString", "h:mm a"));
		}
		
    	try {
    		windowStartTime = new Date(meetingSlot.optLong("start_time"));
			windowEndTime = new Date(meetingSlot.optLong("end_time"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
				
		TextView tvEmployee = (TextView) findViewById(R.id.tvEmployee);
		tvEmployee.setText("Employee");
		
		TextView etEmployeeName = (TextView) findViewById(R.id.etEmployeeName);
		
		// With no attendee the request is for any staff member, and name stays unset until
		// matchStaffMember assigns one.
		if ( attendeeId != null ) {
			name = getAttendeeInfo(attendeeId).optString("name");
			etEmployeeName.setText(name);
		} else {
			etEmployeeName.setText("Any");
		}
		
		TextView tvTopic = (TextView) findViewById(R.id.tvTopic);
		tvTopic.setText(SyncEngine.localizeString(ctx, "Meeting Topic"));
		etTopic = (EditText) findViewById(R.id.etTopic);
		etTopic.setHint(SyncEngine.localizeString(ctx, "Enter a topic for your meeting"));
		// This activity is the watcher for both fields, so each keystroke re-runs
		// checkRequiredFields through onTextChanged.
		etTopic.addTextChangedListener(this);
		
		TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
		tvLocation.setText(SyncEngine.localizeString(ctx, "Location"));
		etLocation = (EditText) findViewById(R.id.etLocation);
		etLocation.setHint(SyncEngine.localizeString(ctx, "Enter a location for your meeting"));
		etLocation.addTextChangedListener(this);
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setText(SyncEngine.localizeString(ctx, "Cancel"));
		
		btnSchedule = (Button) findViewById(R.id.btnSchedule);
		btnSchedule.setOnClickListener(this);
		btnSchedule.setText(SyncEngine.localizeString(ctx, "Request Meeting"));
		
		
		// The default range starts at the window start and lasts 30 minutes, clipped to the window
		// end; e.g. a 9:00–9:20 window gives 9:00–9:20 and a duration of 20.
		meetingStartTime = windowStartTime;
		
		long defaultLengthInMinutes = 30;
		Date temp = new Date(meetingStartTime.getTime() + (60 * 1000 * defaultLengthInMinutes));
		
		if (temp.getTime() > windowEndTime.getTime()) {
			meetingEndTime = windowEndTime;
		}
		else {
			meetingEndTime = temp;
		}
		
		durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / (60 * 1000);
		
		// Must run before any validateTimes call, because it sets the formatter's time zone that
		// the error messages rely on.
		updateButtons();
		
		// Called here so the empty topic and location show their errors as soon as the screen
		// opens.
		checkRequiredFields();
	}
	
	/**
	 * The back key cancels the request and finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
	    if (keyCode == KeyEvent.KEYCODE_BACK)   
	    {   
	       this.setResult(RESULT_CANCELED);
	       finish();
	    }
	    return super.onKeyDown(keyCode, event);      
	}
	
	/**
	 * Returns the staff entry whose attendee_id equals the given id, or an empty object when none matches.
	 */
	private JSONObject getAttendeeInfo(String attendeeId) {
		JSONArray allStaff = getAttendeeInfo();
		for (int i=0; i<allStaff.length(); i++) {
			JSONObject jsonObject;
			try {
				jsonObject = allStaff.getJSONObject(i);
				if (jsonObject.optString("attendee_id").equals(attendeeId)) {
					return jsonObject;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}

	/**
	 * Any exception from SyncEngine.getMeetingJSON is printed and an empty array is returned.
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
	
	private void updateButtons()
	{
		// The time zone comes from FMDatabase each time, so the button labels and the picker
		// dialogs use the same zone.
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		
		btnStart = (Button) findViewById(R.id.start_time_btn);
		btnStart.setOnClickListener(this);
		btnStart.setText(timeFormatter.format(meetingStartTime));
		
		btnEnd = (Button) findViewById(R.id.end_time_btn);
		btnEnd.setOnClickListener(this);
		btnEnd.setText(timeFormatter.format(meetingEndTime));
	}

	@Override
	public void onClick(View v) {
		// The start picker opens at the current start in the FMDatabase zone and changes only hour
		// and minute, keeping the date.
		if (v.getId() == R.id.start_time_btn) {
			
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(meetingStartTime);
			
			TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(MeetingRequestDetail.this));
					
					// The length is read before the start moves, so the end shifts with it; e.g.
					// 10:00–10:30 moved to 11:00 becomes 11:00–11:30.
					durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / (60 * 1000);
					
					cal.setTime(meetingStartTime);
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					
					meetingStartTime = cal.getTime();
					meetingEndTime = new Date(meetingStartTime.getTime() + (durationInMins * 60 * 1000));
					
					updateButtons();
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
			
			dialog.show();
		}
		else if (v.getId() == R.id.end_time_btn) {
			
			// The end picker changes only the end's hour and minute and leaves the start alone, so
			// the length can change or go negative; validateTimes catches that.
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(meetingEndTime);
			
			TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(MeetingRequestDetail.this));
					cal.setTime(meetingEndTime);
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					
					meetingEndTime = cal.getTime();
					updateButtons();
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
			
			dialog.show();
			
		}
		else if (v.getId() == R.id.btnCancel) {
			finish();
		}
		else if (v.getId() == R.id.btnSchedule) {
			// The field check comes first, so the time checks and staff matching run only when
			// topic and location are filled in.
			if (checkRequiredFields()) {
								
				if (validateTimes()) {
					Toast.makeText(this, SyncEngine.localizeString(this, "Requesting meeting..."), Toast.LENGTH_LONG).show();
					requestMeeting();
				}
				
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(SyncEngine.localizeString(this, "Please complete all required fields."))
				       .setCancelable(false)
				       .setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	public void requestMeeting() {
		
		final EditText topic = (EditText)findViewById(R.id.etTopic);
		final EditText location = (EditText)findViewById(R.id.etLocation);
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("synced", 0);
		// Duration is stored in whole minutes, taken again from the current times instead of the
		// durationInMins field.
		values.put("duration", (meetingEndTime.getTime() - meetingStartTime.getTime()) / (60 * 1000));
		values.put("location", location.getText().toString());
		// The start is stored as a ten-digit yyMMddHHmm string in GMT, independent of the display
		// time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		values.put("date", format.format(meetingStartTime));
		values.put("exhibitorServerId", exhibitorServerId);
		values.put("attendeeId", attendeeId);
		values.put("topic", topic.getText().toString());
		
		UserDatabase.getDatabase(MeetingRequestDetail.this).insert("meetings", null, values);
		
		Toast toast = Toast.makeText(this, "You have requested a meeting with " + name + " you will be alerted when he/she responds", Toast.LENGTH_LONG);
		toast.show();
				
		// The row is saved with synced set to 0 before this thread starts, so sendUserInformation
		// runs off the UI thread after the insert.
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				SyncEngine.sendUserInformation(ctx);
			}
		});
		
		// The result is set before finish so the caller gets RESULT_OK; the sync thread keeps
		// running after the activity closes.
		setResult(RESULT_OK);
		
		t.start();
		
		finish();
	}
	
	/**
	 * Returns true only when the range lasts at least 15 minutes, lies within the window, and has
	 * a staff member; failing checks show a toast and return false. With no attendee chosen, it
	 * calls matchStaffMember, which may set attendeeId and name.
	 */
	public boolean validateTimes(){
		boolean schedulable = false;
		long start = meetingStartTime.getTime();
		long end = meetingEndTime.getTime();
		// 15 × 60 × 1000 = 900000 ms, small enough for an int.
		int minDuration = (1000 * 60 * 15); // 15 minutes
		
		String genericScheduleError = SyncEngine.localizeString(ctx, "No staff is available from ") + timeFormatter.format(meetingStartTime) + SyncEngine.localizeString(ctx, " to ") + timeFormatter.format(meetingEndTime);
		Toast genericScheduleToast = Toast.makeText(ctx, genericScheduleError, Toast.LENGTH_SHORT);
		
		// E.g. 10:00–10:10: 10:00 plus 15 minutes is 10:15, later than 10:10, so this toast shows.
		if((start+minDuration)>end){
			Toast toast  = Toast.makeText(ctx, SyncEngine.localizeString(this, "Meetings must be at least 15 minutes long"), Toast.LENGTH_SHORT);
			toast.show();
		}else if(start < windowStartTime.getTime()){
			genericScheduleToast.show();
		}else if(end < windowStartTime.getTime()){
			genericScheduleToast.show();
		}else if(end > windowEndTime.getTime()){
			genericScheduleToast.show();
		}else if(start > windowEndTime.getTime()){
			genericScheduleToast.show();
		}else if(end < start){
			genericScheduleToast.show();
		}else{
			
			if(attendeeId == null) {
				schedulable = matchStaffMember();
			} else {
				schedulable = true;
			}
		}
		
		return schedulable;
	}
	
	/**
	 * Gathers open blocks for every staff member and takes the first block that fully holds the
	 * requested range, storing that member's attendeeId and name for requestMeeting.
	 */
	private boolean matchStaffMember() {
		boolean schedulable = false;
		
		JSONArray allStaff = getAttendeeInfo();
		
		ArrayList<MeetingScheduleView.MeetingBlock> allMeetingSlots = new ArrayList<MeetingScheduleView.MeetingBlock>();
		ArrayList<MeetingScheduleView.MeetingBlock> allMyMeetings = new ArrayList<MeetingScheduleView.MeetingBlock>();
		ArrayList<MeetingScheduleView.MeetingBlock> oneMemberAvailibility = new ArrayList<MeetingScheduleView.MeetingBlock>();
		ArrayList<MeetingScheduleView.MeetingBlock> oneMemberBusySlots = new ArrayList<MeetingScheduleView.MeetingBlock>();

		for(int j=0;j<allStaff.length();j++){
			try {
				JSONObject oneStaff = allStaff.getJSONObject(j);
				JSONArray oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");
				
				// Each member's offered meeting_slots and busy_slots become blocks tagged with
				// that member's attendee_id, and handleConflicts merges the two into the list
				// added to the pool.
				oneMemberAvailibility = MeetingSchedule.convertToMeetingBlock(oneStaffMeetings, oneStaff.optString("attendee_id"));
				oneMemberBusySlots = MeetingSchedule.convertToMeetingBlock(oneStaff.optJSONArray("busy_slots"),oneStaff.optString("attendee_id"));
				
				allMyMeetings = MeetingSchedule.handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaff.optString("attendee_id"));
				
				allMeetingSlots.addAll(allMyMeetings);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		for (MeetingScheduleView.MeetingBlock block : allMeetingSlots) {
			// Containment is inclusive at both ends, so a request that exactly fills a block
			// matches.
			if (meetingStartTime.getTime() >= block.start.getTime() && meetingEndTime.getTime() <= block.end.getTime()) {
				schedulable = true;
				attendeeId = block.attendeeId;
				name = getAttendeeInfo(attendeeId).optString("name");
				break;
			}
		}
		
		if (!schedulable) {
			String genericScheduleError = SyncEngine.localizeString(ctx, "No staff is available from ") + timeFormatter.format(meetingStartTime) + SyncEngine.localizeString(ctx, " to ") + timeFormatter.format(meetingEndTime);
			Toast.makeText(ctx, genericScheduleError, Toast.LENGTH_SHORT).show();
		}
		
		return schedulable;
	}
	
	/**
	 * Both fields are always checked, without stopping at the first failure, so each empty one
	 * gets its own error and a filled one has its error cleared.
	 */
	private boolean checkRequiredFields()
	{
		boolean result = true;
		if (etTopic.getText().length() < 1) {
			etTopic.setError(ssbuilder);
			result = false;
		}
		else {
			etTopic.setError(null);
		}
		if (etLocation.getText().length() < 1) {
			etLocation.setError(ssbuilder);
			result = false;
		}
		else {
			etLocation.setError(null);
		}
		return result;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		//unused
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Re-checks on every change, so a field's error appears or clears while typing.
		checkRequiredFields();
	}

	@Override
	public void afterTextChanged(Editable s) {
		//unused
	}
}
