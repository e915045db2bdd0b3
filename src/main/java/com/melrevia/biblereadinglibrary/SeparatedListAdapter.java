/*
 * Flattens several sections into one ListView position space. Each section takes one header
 * position followed by its adapter's rows. A position is therefore resolved by walking the
 * sections in order and subtracting each section's size, which is its rows plus one. Headers are
 * TextViews built here, while section rows come from the section's own adapter. Section counts are
 * read live on every call, so a section adapter that grows or shrinks shifts every later position.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list of sections, each a header row followed by the rows of its own adapter. A header is not
 * clickable. A section row's item reads "<header> <row item>", e.g. "2015 March".
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final Context mContext;
	private final ArrayList<String> mHeaders = new ArrayList<String>();
	private final ArrayList<Adapter> mSections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		mContext = context;
	}

	public void addSection(String header, Adapter adapter) {
		mHeaders.add(header);
		mSections.add(adapter);
	}

	@Override
	public int getCount() {
		// Each section adds one for its header; e.g. sections of 3 and 2 rows give 7.
		int total = 0;
		for (Adapter adapter : mSections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < mSections.size(); i++) {
			Adapter adapter = mSections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return mHeaders.get(i);
			}
			if (position < size) {
				return mHeaders.get(i) + " " + adapter.getItem(position - 1);
			}
			// Moves position into the next section's frame; e.g. position 5 with a first section
			// of 3 rows (size 4) becomes 1, the next section's first row.
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_HEADER : TYPE_HEADER + 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	private boolean isHeader(int position) {
		for (Adapter adapter : mSections) {
			if (position == 0) {
				return true;
			}
			position -= adapter.getCount() + 1;
			// A negative remainder means the position fell inside this section's rows, so it is a
			// row, not a header.
			if (position < 0) {
				return false;
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < mSections.size(); i++) {
			Adapter adapter = mSections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
				header.setText(mHeaders.get(i));
				header.setPadding(16, 8, 16, 8);
				header.setBackgroundColor(0xffdddddd);
				return header;
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
