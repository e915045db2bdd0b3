/*
 * Shows the readings for one week chosen from a list supplied by the caller. WEEKS is a list whose
 * entries are two-element date lists (start and end), POSITION picks one of them, and TITLE is
 * shown above the formatted range. Readings are queried in date order from the start date up to
 * the last second of the end day, converted through BibleReadingCommon.tableDate. They are bound
 * to a cursor adapter that shows each reading's title, and a tap broadcasts that reading's pk. The
 * cursor is held until onDestroy.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BibleReadingSingleWeekActivity extends BibleReadingBaseActivity {

    private ArrayList<Object> mWeeks;
    private String mTitle;
    private int mPosition;
    Cursor data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_week);
        Bundle b = getIntent().getExtras();

        // These are unchecked casts: the WEEKS entry at POSITION must be an ArrayList of Date, or
        // a ClassCastException follows.
        mWeeks = (ArrayList<Object>)b.get("WEEKS");
        mTitle = b.getString("TITLE");
        // getInt returns 0 when POSITION is missing, which selects the first week.
        mPosition = b.getInt("POSITION");
        ArrayList<Date> dates = (ArrayList<Date>)mWeeks.get(mPosition);

        // Example for the query below: an endDate at 00:00 plus 86,400,000 ms less one second is
        // 23:59:59 that day.
        Date startDate = dates.get(0);
        Date endDate = dates.get(1);

        TextView tv = (TextView)findViewById(R.id.week_title);
        tv.setText(mTitle);
        tv = (TextView)findViewById(R.id.week_date_range);
        // Uses the default locale's medium date style, for example "Mar 3, 2019 to Mar 9, 2019" in
        // English.
        String dateRange = DateFormat.getDateInstance().format(startDate) + " to " + DateFormat.getDateInstance().format(endDate);
        tv.setText(dateRange);

        // end of range is the last second of the last date so that day is included
        data = DatabaseControl.getInstance().getOnThisDataDateOrdered(BibleReadingCommon.tableDate(startDate.getTime()),BibleReadingCommon.tableDate(endDate.getTime() + BibleReadingCommon.DAY_IN_SECONDS * 1000L - 1000L));
        ListView lv = (ListView)findViewById(R.id.main_list);
        // Without main_list no adapter is attached, but the cursor is still closed in onDestroy.
        if(lv!=null) {
            lv.setAdapter(new SingleWeekListAdapter(this, data));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showReading(position);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Closed here rather than earlier because the adapter reads rows from it for the
        // activity's whole life.
        data.close();
        super.onDestroy();
    }

    ///////////////////
    // Internals

    private void showReading( int position ) {
        // The list is backed by this cursor, so the tapped position is the row whose pk is sent.
        data.moveToPosition(position);
        Intent broadcastIntent = new Intent(BibleReadingBaseActivity.NEWREADINGACTION, null);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastIntent.putExtra("READINGPK", new BRFReading(data).pk);
        manager.sendBroadcast(broadcastIntent);
    }


    /////////////////////
    //// Inner Class

    public class SingleWeekListAdapter extends CursorAdapter {

        /**
         * Caches the title view found in newView so bindView does not search the view again for
         * recycled rows.
         */
        private class ViewHolder {
            public TextView reading_title;
        }

        public SingleWeekListAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();

            // A BRFReading is built for every bound row, but only its title is shown.
            BRFReading reading = new BRFReading(cursor);
            holder.reading_title.setText(reading.title);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // attachToRoot is false because the ListView attaches the returned row itself.
            View view = LayoutInflater.from(context).inflate(R.layout.listitem_single_week, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.reading_title = (TextView) view.findViewById(R.id.single_week_item_title);
            view.setTag(holder);

            return view;
        }
    }
}
