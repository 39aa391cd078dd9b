/*
 * Joins several adapters into one ListView list and puts a header row, drawn by a shared
 * ArrayAdapter, before each section. Every position-based call first maps the flat position to a
 * section and an index inside it through locate. View types are offset per section, so a recycled
 * view is only handed to a row of the same kind.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.talnora.android.followme.showcase12.R;

import java.util.ArrayList;

/**
 * A list of sections, each a header row followed by its adapter's rows. Header rows count as
 * positions.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();
	private final ArrayAdapter<String> headers;

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
	}

	/** The section that holds the position, and the position inside it: -1 for its header. */
	private int[] locate(int position) {
		// Each section takes its count plus one header position. Example with sections of 2 and 3
		// rows: position 4 is more than 2, so 3 is subtracted and section 1 is tried with 1, which
		// fits and gives {1, 0}. Position 3 gives {1, -1}, the second header. Positions must be
		// below getCount().
		int section = 0;
		while (position > sections.get(section).getCount()) {
			position -= sections.get(section++).getCount() + 1;
		}
		return new int[] { section, position - 1 };
	}

	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? headers.getItem(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			count += section.getCount() + 1;
		}
		return count;
	}

	/** Type 0 is a header; each section's own types follow. */
	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter section : sections) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return 0;
		}
		int type = 1;
		for (int i = 0; i < at[0]; i++) {
			type += sections.get(i).getViewTypeCount();
		}
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return locate(position)[1] >= 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		return at[1] < 0 ? headers.getView(at[0], convertView, parent) : sections.get(at[0]).getView(at[1], convertView, parent);
	}

	public long getItemId(int position) {
		return position;
	}
}
