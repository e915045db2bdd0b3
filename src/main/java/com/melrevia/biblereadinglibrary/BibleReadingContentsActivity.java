package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Custom list adapter for contributors, titles and date ranges for all lessons. 
 * @see BibleReadingBaseActivity
 *
 */
public class BibleReadingContentsActivity extends BibleReadingBaseActivity {
	
	
	/**
	 * Rows for the subscribed range from SecureDatabase. Columns by index: 3 id, 4 end date, 5
	 * start date, 6 contributor, 7 title. Dates are seconds since 1 Jan 2001.
	 */
	private Cursor data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contents);
		// database
		data = DatabaseControl.getInstance().getContents(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo());

		final ListView listView = (ListView)findViewById(R.id.main_list);

		if (listView != null) {
			listView.setAdapter(new ContentsListAdapter(this,data));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Click on list item
				// go to date (week) selection for lesson

				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					showContents(position);
				}
			});

			// Find the current record for this week
			int position = 0;
			long tableDate = BibleReadingCommon.tableDate(System.currentTimeMillis());
			// Scans from the last row back and selects the first row found whose start is before
			// now. If none is found, the list stays at 0.
			for (int i = data.getCount() - 1; i >= 0; --i) {
				data.moveToPosition(i);
				if (data.getLong(5) < tableDate) {
					position = i;
					break;
				}
			}
			// Set scroll position to this week
			listView.setSelection(position);
		}
	}

	@Override
	public void onDestroy() {
		if (!data.isClosed()) {
			data.close();
		}
		super.onDestroy();
	}
	
	/**
	 * List adapter class
	 *
	 */
	public class ContentsListAdapter extends CursorAdapter {
		
		/**
		 * Viewholder instance
		 *
		 */
		private class ViewHolder {
			
			public TextView content_title;
			public TextView content_contributor;
			public TextView content_date_range;
		}

		public ContentsListAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.content_title.setText(cursor.getString(7));
			viewHolder.content_contributor.setText(cursor.getString(6));
			// Converts start, then end, from seconds since 2001 to milliseconds since 1970 for
			// formatting.
			viewHolder.content_date_range.setText(DateFormat.getDateInstance().format(cursor.getLong(5) * 1000 + BibleReadingCommon.SINCE_1ST_JAN) + " to " + DateFormat.getDateInstance().format(cursor.getLong(4) * 1000 + BibleReadingCommon.SINCE_1ST_JAN));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// This is pretty static since we only have one list item layout for this app
			// if multiple layouts are required, make sure each layout has an associated type id
			// and return that from getItemViewType.
			
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.listitem_content, viewGroup, false);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.content_title = (TextView) view.findViewById(R.id.content_title);
			viewHolder.content_contributor = (TextView) view.findViewById(R.id.content_contributor);
			viewHolder.content_date_range = (TextView) view.findViewById(R.id.content_date_range);
			
			view.setTag(viewHolder);
			
			return view;
		}
	}

	/**
	 * Start a new activity when user clicks on this specific item.
	 * @param position		list position of item selected.
	 */
	private void showContents(int position) {
		// The cursor is shared with the adapter, so it must be positioned before its columns are
		// read.
		data.moveToPosition(position);		
		ArrayList<Object> weeks = weeksFromContents(position);

		// triage; if more than one week, brinng up calendar to pick one
		if (weeks.size() > 1) {
			// go to date (week) selection
			Intent calendarIntent = new Intent(getBaseContext(),
					BibleReadingWeeksActivity.class);
			calendarIntent.putExtra("WEEKS", weeks);
			calendarIntent.putExtra("CONTRIBUTOR", data.getString(6));
			calendarIntent.putExtra("TITLE", data.getString(7));
			// The dates are passed on unconverted, as seconds since 2001.
			calendarIntent.putExtra("ID", data.getInt(3));
			calendarIntent
					.putExtra("ENDDATE", data.getLong(4) );
			calendarIntent
					.putExtra("STARTDATE", data.getLong(5));
			startActivity(calendarIntent);

		} else {
			// Only one week to show, go directly to reading
			Intent singleWeekIntent = new Intent(getBaseContext(),
					BibleReadingSingleWeekActivity.class);
			singleWeekIntent.putExtra("WEEKS", weeks);
			singleWeekIntent.putExtra("CONTRIBUTOR", data.getString(6));
			singleWeekIntent.putExtra("TITLE", data.getString(7));
			singleWeekIntent.putExtra("ID", data.getInt(3));
			singleWeekIntent.putExtra("ENDDATE", data.getLong(4));
			singleWeekIntent.putExtra("STARTDATE", data.getLong(5));
			singleWeekIntent.putExtra("POSITION", 0);
			startActivity(singleWeekIntent);
		}
	}

	/**
	 * Convert date range to list of weeks.
	 * @param position		list position of item selected.
	 * @return				ArrayList of Dates.
	 */
	private ArrayList<Object> weeksFromContents(int position) {
		// Creates list of weeks from contents data
		// Iterate through weeks and size of lesson to work out start and end dates
		data.moveToPosition(position);
		
		ArrayList<Object> weeks = new ArrayList<>();
		
		long end=data.getLong(4);		// ENDDATE
		long start=data.getLong(5);		// STARTDATE
		// In seconds. Start 0 and end 518,400 (six days later) give
		// 604,800, exactly a week, which is not over the limit, so one week is shown.
		long spanSeconds=end - start + BibleReadingCommon.DAY_IN_SECONDS;
		if (spanSeconds > 60*60*24*7) {

			Date day = new Date(start * 1000
					+ BibleReadingCommon.SINCE_1ST_JAN);

			// This counts days. The loop steps by 7, so 14 days make 2 entries and 10 days also
			// make 2, the last running past the end date.
			long numberOfDays = spanSeconds / BibleReadingCommon.DAY_IN_SECONDS;
			for (int i = 0; i < numberOfDays; i += 7) {
				ArrayList<Object> week = new ArrayList<>();
				week.add(day);
				// Each entry spans a first day and the sixth day after it. The next entry starts
				// the following day.
				day = new Date(day.getTime() + BibleReadingCommon.DAY_IN_SECONDS * 1000 * 6);
				week.add(day);
				day = new Date(day.getTime() + BibleReadingCommon.DAY_IN_SECONDS * 1000);
				weeks.add(week);
			}
		} else {
			// just add one week
			ArrayList<Object> week = new ArrayList<>();
			// A single week keeps the real end date rather than start plus six days.
			week.add(new Date(start * 1000
					+ BibleReadingCommon.SINCE_1ST_JAN));
			week.add(new Date(end * 1000
					+ BibleReadingCommon.SINCE_1ST_JAN));
			weeks.add(week);
		}

		return weeks;
	}
}
