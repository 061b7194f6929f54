/*
 * Joins several adapters into one list, each section opened by a caption row. getCount, getItem,
 * getItemViewType and getView all walk the sections in the order addSection added them,
 * subtracting each section's rows plus its header until the position falls inside one. For
 * sections of 2 and 3 rows, position 4 becomes 4 - 3 = 1 in the second section, which is its row
 * 0. All sections should be added before the adapter is set on a list, since the list reads
 * getViewTypeCount only then.
 */
package com.ralnovex.paynet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovex.paynet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list in sections: each section is a header row followed by its adapter's rows. Positions
 * count the headers.
 */
public class TextHeaderAdapter extends BaseAdapter {
	/**
	 * Type 0 is reserved for headers; each section's own view types are shifted above it.
	 */
	private static final int TYPE_HEADER = 0;

	private final LayoutInflater inflater;
	private final List<String> captions = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public TextHeaderAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void addSection(String caption, Adapter rows) {
		captions.add(caption);
		sections.add(rows);
	}

	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			// The extra 1 counts the section's header.
			count += section.getCount() + 1;
		}
		return count;
	}

	/** The section's caption for a header row, else its adapter's item. */
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			if (position == 0) {
				return captions.get(i);
			}
			if (position <= section.getCount()) {
				return section.getItem(position - 1);
			}
			position -= section.getCount() + 1;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the header type; two sections with one type each give 3 types in all.
		int count = 1;
		for (Adapter section : sections) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// The offset grows by each section's type count, so types of different sections never
		// collide.
		int typeOffset = TYPE_HEADER + 1;
		for (Adapter section : sections) {
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position <= section.getCount()) {
				return typeOffset + section.getItemViewType(position - 1);
			}
			position -= section.getCount() + 1;
			typeOffset += section.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be tapped or selected.
		return getItemViewType(position) != TYPE_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			if (position == 0) {
				// A header reuses the old view only when it is a TextView; otherwise a new one is
				// inflated.
				TextView header = (TextView) (convertView instanceof TextView ? convertView : inflater.inflate(R.layout.text_header, parent, false));
				header.setText(captions.get(i));
				return header;
			}
			if (position <= section.getCount()) {
				return section.getView(position - 1, convertView, parent);
			}
			position -= section.getCount() + 1;
		}
		return null;
	}
}
