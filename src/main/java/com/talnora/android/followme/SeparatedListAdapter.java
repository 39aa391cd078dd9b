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

	public Object getItem(int position) {
		for (Adapter section : sections) {
			if (position == 0) {
				return headers.getItem(sections.indexOf(section));
			}
			if (position <= section.getCount()) {
				return section.getItem(position - 1);
			}
			position -= section.getCount() + 1;
		}
		return null;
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
		int type = 1;
		for (Adapter section : sections) {
			if (position == 0) {
				return 0;
			}
			if (position <= section.getCount()) {
				return type + section.getItemViewType(position - 1);
			}
			position -= section.getCount() + 1;
			type += section.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int index = 0;
		for (Adapter section : sections) {
			if (position == 0) {
				return headers.getView(index, convertView, parent);
			}
			if (position <= section.getCount()) {
				return section.getView(position - 1, convertView, parent);
			}
			position -= section.getCount() + 1;
			index++;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
}
