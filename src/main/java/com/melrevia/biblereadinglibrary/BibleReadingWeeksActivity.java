/*
 * Shows the weekly date ranges of one content item as a list and opens a detail screen for the
 * week the user taps. onCreate reads the week list and the item's metadata from the launching
 * intent, fills the header, and attaches WeekListAdapter. That inner adapter reads the activity's
 * mWeeks field directly, so list rows always reflect the list received at creation. A tap calls
 * showWeek, which sends every value this screen received, plus the tapped row index, on to
 * BibleReadingSingleWeekActivity.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BibleReadingWeeksActivity extends BibleReadingBaseActivity {
	
	/**
	 * Each element is cast to ArrayList<Date> in getView, so every entry must hold the week's
	 * start date at index 0 and its end date at index 1.
	 */
	private ArrayList<Object> mWeeks;
	private String mContributor;
	private String mTitle;
	private int mId;
	private long mEndDate;
	private long mStartDate;
	
	/*Constructor.
	 */
	public BibleReadingWeeksActivity() {
		super();
	}
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.activity_weeks);
	     
	     //Extract from intent fields...
	     Intent intent = getIntent();
	     Bundle data = intent.getExtras();
	     // The launching intent must carry extras, and "WEEKS" must be present, because getCount
	     // calls mWeeks.size() without a check.
	     mWeeks=(ArrayList<Object>) data.get("WEEKS");
	     mContributor = data.getString("CONTRIBUTOR");
	     mTitle = data.getString("TITLE");
	     // getInt and getLong return 0 for a missing key, so an absent ID or date is passed on as
	     // 0 rather than failing here.
	     mId = data.getInt("ID");
	     mEndDate = data.getLong("ENDDATE");
	     mStartDate = data.getLong("STARTDATE");
	     
	     TextView headerTitle = (TextView) findViewById(R.id.header_title);
	     headerTitle.setText(mTitle);
	     TextView headerContributor = (TextView) findViewById(R.id.header_contributor);
	     headerContributor.setText(mContributor);
	     
	     //Extract ListView
	     ListView listView;
	     listView = (ListView) findViewById(R.id.main_list);
	     // Without a main_list view only the header is filled and no row can be tapped.
	     if (listView != null) {
	    	 listView.setAdapter(new WeekListAdapter());	//Create adapter and model
		 	 listView.setOnItemClickListener(new OnItemClickListener() { 
		       @Override 
		       public void onItemClick(AdapterView<?> a, View v, int i, long l) { 
		          // The row index i is also the index into mWeeks, which is how showWeek and the
		          // next screen find the chosen week.
		          showWeek(i);
		       } 
		 	 });
	     }
	 }
	 
	 /*Transition to the SingleWeek view
	  */
	 private void showWeek(int position) {
		 	// The same keys this screen read are sent on, so the single-week screen gets the full
		 	// context; POSITION selects the entry of WEEKS to show.
		 	Intent singleWeekIntent = new Intent(getBaseContext(), BibleReadingSingleWeekActivity.class);

		 	// Pass data to this activity 
		 	singleWeekIntent.putExtra("WEEKS", mWeeks); 
		 	singleWeekIntent.putExtra("CONTRIBUTOR", mContributor);
		 	singleWeekIntent.putExtra("TITLE", mTitle);
		 	singleWeekIntent.putExtra("ID", mId);
		 	singleWeekIntent.putExtra("ENDDATE", mEndDate);
		 	singleWeekIntent.putExtra("STARTDATE", mStartDate);
		 	singleWeekIntent.putExtra("POSITION", position);

		 	// Start this activity 
		 	startActivity(singleWeekIntent);
	 }
	 
	 public class WeekListAdapter extends BaseAdapter {

		 public WeekListAdapter() {	    	
		 }
		 
		 @Override
		 public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}
	  
		@Override
		public int getCount() {
			return (mWeeks.size());
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed row index rather than the week entry, so getItem callers get an
			// Integer.
			return (position);
		}

		@Override
		public long getItemId(int position) {
			return (position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Recycled rows are reused as they are, but both texts are set on every call, so no
			// values from an earlier row remain.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem_week, null);
			}
		
			TextView weekTitle = (TextView) v.findViewById(R.id.week_item_title);
			weekTitle.setText("Readings from");
			TextView weekDateRange = (TextView) v.findViewById(R.id.week_item_date_range);
			ArrayList<Date> range = (ArrayList<Date>) mWeeks.get(position);
			// Both dates use the default-locale medium date format, so a range of two dates shows
			// as "<start> to <end>" in the user's local style.
			String startDate = DateFormat.getDateInstance().format(range.get(0));
			String endDate = DateFormat.getDateInstance().format(range.get(1));		
			weekDateRange.setText(startDate + " to " + endDate);
			return v;
		} 
	 }//End of WeekListAdapter
}
