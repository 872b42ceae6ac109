/*
 * Joins several adapters into one list in which each section is a caption row followed by its
 * adapter's rows, so every flat position is resolved by walking the sections and subtracting each
 * one's size, its count plus one. View types are renumbered: captions use type 0 and each
 * section's types follow those of the sections before it, so recycled views only go back to rows
 * of the same kind. Captions cannot be clicked.
 */
package com.dalsanor.gotoapp.folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter of sections: each section is a caption row followed by the
 * rows of its own adapter.
 */
public class SectionListAdapter extends BaseAdapter {
	private static final int TYPE_CAPTION = 0;

	private LayoutInflater layoutInflater;
	/**
	 * Parallel to sections: index i holds the caption of sections.get(i).
	 */
	private List<String> captions = new ArrayList<String>();
	private List<Adapter> sections = new ArrayList<Adapter>();

	public SectionListAdapter(Context context, LayoutInflater layoutInflater) {
		this.layoutInflater = layoutInflater;
	}

	public void addSection(String caption, Adapter adapter) {
		captions.add(caption);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	/**
	 * Sections of 2 and 3 rows give (2 + 1) + (3 + 1) = 7 rows.
	 */
	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections) {
			count += adapter.getCount() + 1;
		}
		return count;
	}

	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			if (position == 0) {
				return captions.get(i);
			}
			// With sections of 2 and 3 rows, position 4 fails the first section's size 3, becomes
			// 1 and yields item 0 of the second section.
			int size = sections.get(i).getCount() + 1;
			if (position < size) {
				return sections.get(i).getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 to reserve type 0 for captions.
		int count = 1;
		for (Adapter adapter : sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = TYPE_CAPTION + 1;
		for (Adapter adapter : sections) {
			if (position == 0) {
				return TYPE_CAPTION;
			}
			int size = adapter.getCount() + 1;
			if (position < size) {
				// If the first section has 2 view types, they map to 1 and 2, and the second
				// section's types start at 3.
				return typeOffset + adapter.getItemViewType(position - 1);
			}
			position -= size;
			typeOffset += adapter.getViewTypeCount();
		}
		// A position past the last row gets IGNORE_ITEM_VIEW_TYPE, which isEnabled treats as
		// enabled.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_CAPTION;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			if (position == 0) {
				// The list only hands back a recycled view of the same type, so a convertView here
				// is always a caption TextView.
				TextView caption = (TextView) (convertView != null ? convertView
						: layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
				caption.setText(captions.get(i));
				return caption;
			}
			int size = sections.get(i).getCount() + 1;
			if (position < size) {
				return sections.get(i).getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
