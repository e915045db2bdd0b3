/*
 * Builds a list of months grouped under year headers for the readings in the SecureDatabase
 * from/to window, and opens the readings for a tapped month. Lent Reflections mode queries in
 * reverse date order, and every other mode queries in ascending order. Daily Prayer, Sunday
 * Worship and Time to Pray take the year and month from column 10; the other modes take them from
 * BRFReading. Consecutive rows are collapsed, so the groups are only contiguous because the cursor
 * arrives sorted by date.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BibleReadingDateListActivity extends BibleReadingBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_list);

        Cursor c;
        if( BibleReadingCommon.getInstance().IsLentReflections() )
            c = DatabaseControl.getInstance().getOnThisDataDateReverseOrdered(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
        else
            c = DatabaseControl.getInstance().getOnThisDataDateOrdered(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());

        // The year and month trackers start empty, so the first row always begins a new year
        // group.
        String year ="";
        ArrayList<String> months;
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        months = new ArrayList<>();
        String currentYear = "";
        String currentMonth = "";

        // On an empty cursor the loop is skipped, and the single section added after it has an
        // empty header and no months.
        c.moveToFirst();
        while(!c.isAfterLast()) {

            String month;
            if(    BibleReadingCommon.getInstance().IsDailyPrayer()
                    || BibleReadingCommon.getInstance().IsSundayWorship()
                    || BibleReadingCommon.getInstance().IsTimeToPray() ) {

                // stored as seconds since 2001-01-01, converted to Unix milliseconds
                long unixDate = c.getLong(10) * 1000 + BibleReadingCommon.SINCE_1ST_JAN;
                // Formats in the default locale and time zone; "MMMM" gives the full month name,
                // such as "March".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                year =sdf.format(unixDate);
                sdf = new SimpleDateFormat("MMMM");
                month =sdf.format(unixDate);
            }
            else {
                BRFReading reading = new BRFReading(c);
                year = reading.getYear();
                month = reading.getMonth();
            }

            // Example: rows for March 2019, March 2019, April 2019 and January 2020 build [March,
            // April]. When 2020 arrives, that list is added under "2019" and a new list [January]
            // starts.
            if(!currentYear.equalsIgnoreCase(year) ) {
                // Skips flushing on the very first row, when the months list is still empty and
                // currentYear is blank.
                if(months.size() > 0)
                    adapter.addSection(currentYear,new ArrayAdapter<>(this, R.layout.date_list_item, months));
                months = new ArrayList<>();
                months.add(month);
                currentYear = year;
            }
            else {
                // Compares only with the previous row's month, so a month that reappears after a
                // gap is listed again.
                if (!currentMonth.equalsIgnoreCase(month)) {
                    months.add(month);
                }
            }

            c.moveToNext();
            // Updated after every row, including one that starts a new year, so the next
            // comparison uses this row's month.
            currentMonth = month;
        }
        c.close();
        // The final year group is only flushed here, because the loop adds a section only when the
        // year changes.
        adapter.addSection(currentYear,new ArrayAdapter<>(this, R.layout.date_list_item, months));
        ListView lv = (ListView) findViewById(R.id.main_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = parent.getItemAtPosition(position);
                // The tapped item's toString() is passed on as DATERANGE.
                showBookItems(o.toString());
            }
        });
    }

    private void showBookItems(String dateRange) {

        Intent bookReadingsIntent = new Intent(getBaseContext(),BibleReadingBookReadingsActivity.class);
        bookReadingsIntent.putExtra("DATERANGE",dateRange);
        startActivity(bookReadingsIntent);
    }
}
