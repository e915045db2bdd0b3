/*
 * A two-level day picker that relaunches itself for the second level. Without the
 * MorningEveningMode extra it shows Day 1 to Day 31. Tapping day n starts a new instance with
 * Day=n and that flag, which shows Morning and Evening Prayer entries for that day. Choosing one
 * of those opens the book readings activity with PSALMS, DAY and IsMorning. Rows are dispatched
 * through parallel title and callback lists, as in the other menu screens.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class BibleReadingPsalmDateListActivity extends BibleReadingBaseActivity {

    private ArrayList<String> mTitles;
    private ArrayList<String> mCallbacks;
    private Cursor data;
    private int mDay;
    private boolean morningEveningMode;
    private boolean isMorning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_using_reflections);
        Intent target = getIntent();
        // getExtras() returns null for an intent without extras, so the first-level caller must
        // still put at least one extra.
        Bundle args = target.getExtras();

        // Only the key's presence matters; the empty string stored with it is never read.
        if( args.containsKey("MorningEveningMode") ) {
            // getInt returns 0 if Day is absent.
            mDay = args.getInt("Day");

            mTitles = new ArrayList<>();
            mCallbacks = new ArrayList<>();

            mTitles.add("Day " + mDay + " Morning Prayer");
            mCallbacks.add("MorningSelected:");

            mTitles.add("Day " + mDay + " Evening Prayer");
            mCallbacks.add("EveningSelected:");
        }
        else {
            mTitles = new ArrayList<>();
            mCallbacks = new ArrayList<>();

            // Position p maps to day p+1 in the listener; for example, position 0 selects Day 1.
            for (int idx = 1; idx <= 31; ++idx) {
                mTitles.add("Day " + idx);
                mCallbacks.add("selectDay:");
            }
        }

        List<Map<String,String>> convert = new ArrayList<>();
        for(int idx=0; idx < mTitles.size(); ++idx ) {
            Map<String,String> tmp = new HashMap<>();
            tmp.put("choice_title",mTitles.get(idx));
            convert.add(tmp);
        }
        String[] from = { "choice_title" };
        int[] to = { R.id.text1 };
        SimpleAdapter sa = new SimpleAdapter(getBaseContext(),convert,R.layout.listitem_simple,from,to);
        ListView lv = (ListView)findViewById(R.id.using_items);
        lv.setAdapter(sa);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String callback = mCallbacks.get(position);
                if( callback.compareTo("selectDay:") == 0 )
                    selectDay(position+1);
                else if( callback.compareTo("MorningSelected:") == 0 )
                    selectTimeOfDay(true);
                else if( callback.compareTo("EveningSelected:") == 0 )
                    selectTimeOfDay(false);
            }
        });

    }


    private void selectDay(int day) {
        Intent daymode = new Intent(this, BibleReadingPsalmDateListActivity.class);
        daymode.putExtra("Day", day);
        // The value is irrelevant; the key alone switches the new instance to morning/evening
        // mode.
        daymode.putExtra("MorningEveningMode","");
        startActivity(daymode);
    }

    private void selectTimeOfDay(boolean morning) {
        Intent bookReadingsIntent = new Intent(getBaseContext(),BibleReadingBookReadingsActivity.class);
        bookReadingsIntent.putExtra("PSALMS","");
        // mDay is set only in morning/evening mode, the only mode whose rows call this method.
        bookReadingsIntent.putExtra("DAY",mDay);
        bookReadingsIntent.putExtra("IsMorning",morning);
        startActivity(bookReadingsIntent);
    }

}
