/*
 * Draws one day of a meeting schedule as a 24-hour grid and turns taps on its meeting boxes into
 * notifications for listeners registered on the class. onDraw shows a bitmap that innerDraw builds
 * once. innerDraw also fills three parallel lists (drawn slot indices, their rectangles, their
 * blocks), and the gesture callbacks hit-test against them. setDates and setMeetingSlots must be
 * called before the first draw, and setCurrentDatePosn drops the cache so the next draw rebuilds
 * it. The listener list is static, so every instance notifies the same listeners.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class MeetingScheduleView extends View
implements GestureDetector.OnGestureListener {
	public static class MeetingBlock {
		public Date start;
		public Date end;
		
		public String attendeeId; 
		
		public MeetingBlock(Date startTime, Date endTime) {
			start = startTime;
			end = endTime;
		}
	}
	
	public class ContextMenuInfo implements ContextMenu.ContextMenuInfo {
        long rowid;
}
	
	/**
	 * Shared by all instances; a listener stays registered until removeListener is called with the
	 * same object.
	 */
	static ArrayList<ScheduleListener> scheduleListeners = new ArrayList<ScheduleListener>();
	private String exhibitorServerId;
	private String attendeeId;
	public static void addListener(ScheduleListener sl) {
		scheduleListeners.add(sl);
	}
	public static void removeListener(ScheduleListener sl) {
		scheduleListeners.remove(sl);
	}
	public interface ScheduleListener {
		void eventScheduled(MeetingBlock event, String exhibitorId, String attendeeId);
	}
	/**
	 * Reports the block at slotId in blocks, the boxes from the last draw, not the entry at that
	 * index in meetingSlots.
	 */
	void notifyListeners() {
		for (ScheduleListener sl : scheduleListeners) {
			sl.eventScheduled(blocks.get(slotId), exhibitorServerId, attendeeId);
    	}	
	}
	
	/**
	 * Slots for all dates; innerDraw keeps only those starting on the selected day.
	 */
	private ArrayList<MeetingBlock> meetingSlots;
	/**
	 * Indices into meetingSlots of the boxes drawn last, in drawing order; element k matches
	 * drawnItemRectangles and blocks at k.
	 */
	private ArrayList<Long> drawnItems;
	private ArrayList<RectF> drawnItemRectangles;
	private GestureDetector gestureDetector;
	private ArrayList<Date> dates;
	int currentDatePosition;
	/**
	 * Index into meetingSlots of the last long-pressed box, handed out through getContextMenuInfo.
	 */
	long contextMenuRowid;
	private ArrayList<MeetingBlock> blocks;
	int slotId;
	/**
	 * Height of one hour in density-independent units; innerDraw and measureHeight both multiply
	 * it by the screen scale.
	 */
	final float HOUR_RENDER_HEIGHT = 44;
	
	public void setMeetingSlots(ArrayList<MeetingBlock> slots) {
		meetingSlots = slots;
	}
	
	
	public MeetingScheduleView(Context con) {
		super(con);	
		initView(con);
	}

	public MeetingScheduleView(Context con, AttributeSet as) {
		super(con, as);
		initView(con);
		
	}

	public void setDates(ArrayList<Date> inDates) {
		dates= inDates;
		drawnItems = new ArrayList<Long>();
	}
	
	private void initView(Context con) {
		gestureDetector = new GestureDetector(con, this);
		// Long presses are what open the context menu in onLongPress.
		gestureDetector.setIsLongpressEnabled(true);
	}
	
	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}
	
	/**
	 * Index into dates; clearing the cache before invalidate makes the next frame redraw the grid
	 * for the new day instead of reusing the old bitmap.
	 */
	public void setCurrentDatePosn(int position) {
		currentDatePosition = position;
		resetCache();
		invalidate();
	}
	
	public int getCurrentDate() {
		return currentDatePosition;
	}

	/**
	 * Rendered schedule, rebuilt only when it is missing or the measured width changes; a height
	 * change alone keeps the old bitmap.
	 */
	Bitmap cache;
	
	@Override
	protected void onDraw(Canvas canvas) {
		if ((cache == null) || (cache.getWidth() != getMeasuredWidth())) {
			if (cache != null) {
				cache.recycle();
			}
			cache = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas cacheCanvas = new Canvas(cache);
			innerDraw(cacheCanvas);
		}
		canvas.drawBitmap(cache, 0,0, null);
	}
	
	public void resetCache() {
		cache = null;
	}
	
	/**
	 * Any exception is printed and swallowed, so a partly drawn bitmap is still cached and shown.
	 */
	private void innerDraw(Canvas canvas) {
		drawnItems = new ArrayList<Long>();
		drawnItemRectangles = new ArrayList<RectF>();
		blocks = new ArrayList<MeetingBlock>();
		try {
			// With 320 dpi the scale is 2.0, so an hour is 88 pixels and label text 22 pixels.
			float scale = (float)(getContext().getResources().getDisplayMetrics().densityDpi/160.0);
			
			float hourScaledHeight = HOUR_RENDER_HEIGHT * scale;
			
			Paint linePainter = new Paint();
			Paint solidPainter = new Paint();
			Paint halfhourPainter = new Paint();	
			
			linePainter.setARGB(255,155,155,155);  //grey
			linePainter.setTypeface(Typeface.SANS_SERIF);
			
			linePainter.setTextSize(11 * scale);
			
			halfhourPainter.setARGB(255, 80, 80, 80);
			
			solidPainter.setARGB(255,255,255,255);  //white
			
			
			TextPaint solidTextPainter = new TextPaint(solidPainter);

			solidTextPainter.setTypeface(Typeface.SANS_SERIF);
			solidTextPainter.setTextSize(16 * scale);
			
		
			//Linear line separator
			canvas.drawLine(50* scale,
					0,
					50* scale,
					getMeasuredHeight(), linePainter);
			
			// Starts at midnight of the selected date in the show's zone; each pass of the loop
			// below advances one hour for the next label.
			GregorianCalendar date = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
			date.setTime(dates.get(currentDatePosition));
			date.set(GregorianCalendar.HOUR_OF_DAY, 0);
			date.set(GregorianCalendar.MINUTE, 0);
			date.set(GregorianCalendar.SECOND, 0);
			SimpleDateFormat sdf;
			
			if (DateFormat.is24HourFormat(getContext())) {
				sdf = new SimpleDateFormat(SyncEngine.localizeString(getContext(), "androidDateTimeFormatString24", "HH"));
			}
			else {
				sdf = new SimpleDateFormat(SyncEngine.localizeString(getContext(), "androidDateTimeFormatString", "h a"));
			}
			// Formatting in the same zone as the calendar makes the first label read as that day's
			// midnight.
			sdf.setTimeZone(FMDatabase.getTimeZone(getContext()));
						
			//Hour lines, half-hour lines and hour labels
			for (int i = 0; i < 24;++i) {  //hours
				canvas.drawLine(0, hourScaledHeight * i, getMeasuredWidth(),
						hourScaledHeight *i, linePainter);
				
				// Half-hour lines begin at the separator, so they stay out of the label column.
				canvas.drawLine(50* scale, (hourScaledHeight * i) + (hourScaledHeight/2), getMeasuredWidth(),
						(hourScaledHeight  *i) + (hourScaledHeight/2), halfhourPainter);
				
				String timeString = sdf.format(date.getTime());
				// Labels are right-aligned against the separator and sit one text height below each
				// hour line.
				canvas.drawText(timeString, 
						 (50 * scale - linePainter.measureText(timeString)),
						(hourScaledHeight * i)  + linePainter.getTextSize(), linePainter);	
				date.add(GregorianCalendar.HOUR_OF_DAY, 1);
			}
			
			// lay out meetings in the appropriate blocks
			for (int i = 0; i < meetingSlots.size(); ++i) {
				// The slot matches the selected date by day of year only, in the show's time zone.
				GregorianCalendar mt = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
				mt.setTime(dates.get(currentDatePosition));

				int activeDate = mt.get(GregorianCalendar.DAY_OF_YEAR);
				mt.setTime(meetingSlots.get(i).start);

				int thisBlocksDate = mt.get(GregorianCalendar.DAY_OF_YEAR);
				if (activeDate == thisBlocksDate ) {
					Date startTime = meetingSlots.get(i).start;
					Date endTime = meetingSlots.get(i).end;
					// The top edge is the start's hour and minutes in the show's zone, and the length
					// keeps its minutes: a 9:30–11:00 slot spans 9.5h to 11h.
					double onedge = mt.get(GregorianCalendar.HOUR_OF_DAY) + mt.get(GregorianCalendar.MINUTE) / 60.0;
					// Length is the real millisecond gap: 5,400,000 ms gives 1.5 hours.
					double lengthInHours = (endTime.getTime() - startTime.getTime())/(60 * 60 * 1000.0);
					// At scale 2 the 9:30–11:00 slot runs from y 836 to 968, spanning from the
					// separator to the right edge.
					RectF eventRect = new RectF((50 * scale), (float)(onedge*hourScaledHeight), getMeasuredWidth(), (float)((lengthInHours + onedge)*hourScaledHeight));

					Paint eventPainter = new Paint();
					eventPainter.setARGB(255, 22, 72, 22);
					canvas.drawRoundRect(eventRect, 15, 1.5f, eventPainter);
					// The clip keeps wrapped text inside its box, and restore removes both clip
					// and translation before the next slot.
					canvas.save();
					canvas.clipRect(eventRect);
					String label = "";
					StaticLayout wrappedText = new StaticLayout(
							label,
							solidTextPainter,
							(int)(eventRect.width() - (20 *scale)),
							Layout.Alignment.ALIGN_NORMAL,
							1,
							0,
							false);
					float left = (eventRect.left + (4 * scale));
					// Text starts 4 units inside the box; the top is held at 0 so a box reaching
					// above the view still shows its text.
					canvas.translate(left, (eventRect.top >= 0? 
							eventRect.top:
								0)+(4 * scale));
					wrappedText.draw(canvas);
					canvas.restore();
					// These three adds keep the parallel lists aligned; onSingleTapUp and
					// onLongPress read the same index from each.
					drawnItems.add((long)i);
					drawnItemRectangles.add(eventRect);
					blocks.add(meetingSlots.get(i));
				}
			}

		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	private int measureWidth(final int widthMeasureSpec) {
		int result;
		// Get the width mode
		final int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
	
		// An unspecified width falls back to 100 pixels; otherwise the offered size is taken,
		// whether exact or a maximum.
		if (specMode == View.MeasureSpec.UNSPECIFIED) {
			result = 100;
		} else {
			result = View.MeasureSpec.getSize(widthMeasureSpec);
		}
	
		return result;
	}
	
	private int measureHeight(final int heightMeasureSpec) {
		float scale = (float) (getContext().getResources().getDisplayMetrics().densityDpi/160.0);
		
		// 1056 is 24 hours times HOUR_RENDER_HEIGHT 44, and the spec is ignored, so the view asks
		// for the whole day; at scale 2 that is 2112 pixels.
		return (int)(1056 * scale);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev);
	}

	
	/**
	 * Returning false when the press misses every box leaves later events of that gesture
	 * undelivered to this view.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		for (RectF r : drawnItemRectangles) {
			if (r.contains(e.getX(), e.getY())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	/**
	 * Android hands this object to the context menu that showContextMenu opens; its rowid holds a
	 * meetingSlots index, not a database row.
	 */
	@Override
    protected ContextMenuInfo getContextMenuInfo() {
        ContextMenuInfo inf = new ContextMenuInfo();
        inf.rowid = contextMenuRowid; 
        return inf;
    }

	@Override
	public void onLongPress(MotionEvent e) {
		// Searching from the end picks the box drawn last, which is the one on top where boxes
		// overlap.
		for (int i = drawnItemRectangles.size()-1; i >= 0 ; --i) {
			if (drawnItemRectangles.get(i).contains(e.getX(), e.getY())) {
				contextMenuRowid = drawnItems.get(i);
				showContextMenu();
				break;
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		for (int i = drawnItemRectangles.size()-1; i >= 0 ; --i) {
			if (drawnItemRectangles.get(i).contains(e.getX(), e.getY())) {
				scheduleMeeting(i);
				break;
			}
		}
		
		// The tap counts as consumed even when it hit no box.
		return true;
	}
	
	/**
	 * slotId indexes blocks, the boxes from the last draw, so it must be below their count;
	 * onSingleTapUp passes the tapped box's position.
	 */
	public void scheduleMeeting(int slotId)
	{
		this.slotId = slotId;
		notifyListeners();
	}
}
