/*
 * Draws a horizontal bar with a title that takes all spare width and image buttons appended after
 * it. The bar keeps the buttons in a list whose order is the index reported to the listener and
 * expected by setRightButton. Buttons are added once and later only get their image swapped, or
 * are all removed together.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The bar at the top of each screen: a title and buttons on the right. A press on right button
 * index is reported to the listener.
 */
public class ActionBar extends LinearLayout {
	public interface ActionBarOnItemPressedListener {
		void onItemPressed(ActionBar actionBar, int index);
	}

	private final TextView title;
	/**
	 * The order of addition fixes each button's index: the first button added is 0.
	 */
	private final ArrayList<ImageButton> rightButtons = new ArrayList<ImageButton>();
	/**
	 * While this is null, presses are ignored.
	 */
	private ActionBarOnItemPressedListener listener;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(32, 64, 112));
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		title.setPadding(12, 12, 12, 12);
		// A width of 0 with weight 1 lets the title fill the space the buttons leave.
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setText(CharSequence text) {
		title.setText(text);
	}

	public void addRightButton(Drawable image) {
		final ImageButton button = new ImageButton(getContext());
		button.setImageDrawable(image);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					// The index is looked up at click time, so it is the button's current position
					// in rightButtons rather than a value fixed when the button was made.
					listener.onItemPressed(ActionBar.this, rightButtons.indexOf(button));
				}
			}
		});
		rightButtons.add(button);
		addView(button);
	}

	public void setRightButton(Drawable image, int index) {
		// The index must refer to a button already added; otherwise ArrayList.get throws
		// IndexOutOfBoundsException.
		rightButtons.get(index).setImageDrawable(image);
	}

	/**
	 * Only the right buttons are removed; the title view stays.
	 */
	public void removeRightButtons() {
		for (ImageButton button : rightButtons) {
			removeView(button);
		}
		rightButtons.clear();
	}

	public void clearButtons() {
		removeRightButtons();
	}

	public void setOnItemPressedListener(ActionBarOnItemPressedListener listener) {
		this.listener = listener;
	}
}
