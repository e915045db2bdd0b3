/*
 * Shows one contributor's entries for the current date window as a list. Row 0 is an "About this
 * Contributor" entry and every later row is a reading. onCreate reads the CONTRIBUTOR extra and
 * queries a combined cursor bounded by SecureDatabase's from and to values. It binds that cursor
 * through the inner CursorAdapter, and the same cursor field is read again by showContents on a
 * tap and closed in onDestroy. Tapping row 0 opens the web activity with the contributor's text
 * spliced into the stylesheet HTML. Tapping any other row broadcasts that reading's primary key
 * locally under NEWREADINGACTION.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;

public class BibleReadingContributorsListActivity extends BibleReadingBaseActivity {

    /**
     * Shared by the adapter, showContents and onDestroy. It must stay open for the activity's
     * whole life, because CursorAdapter reads rows from it lazily as the list scrolls.
     */
    private Cursor data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents);
        // getExtras() returns null when the launching intent carries no extras, so every caller
        // must supply CONTRIBUTOR.
        String contributor = this.getIntent().getExtras().getString("CONTRIBUTOR");
        // Row order matters: position 0 is treated everywhere as the contributor's own record, and
        // only later rows are treated as readings.
        data = DatabaseControl.getInstance().getCombinedContributor(contributor,SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
        ListView lv = (ListView)findViewById(R.id.main_list);
        // If the layout has no main_list, no adapter is attached, but the cursor is still held and
        // released in onDestroy.
        if(lv!=null) {
            lv.setAdapter(new ContributorReadingListAdapter(this, data));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showContents(position);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Checks isClosed first so the cursor is released exactly once. Closing it earlier would
        // leave the adapter without rows to bind.
        if(! data.isClosed() )
            data.close();
        super.onDestroy();
    }

    ////////////////////////////////
    // Internals

    private void showContents(int position) {
        // The list is backed by this same cursor, so the tapped list position equals the cursor
        // row and must be selected before any column is read.
        data.moveToPosition(position);
        if( position == 0 ) {
            Intent webIntent = new Intent(this,BibleReadingWebActivity.class);
            // Newlines are stripped so the stylesheet asset, named by CSSName(), becomes a single
            // line of HTML.
            String base = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
            // The closing body tag is replaced, so the contributor's name (column 5) and then the
            // text (column 4) land inside the body.
            base = base.replace("</body>", "<p class='contributor'>" + data.getString(5) + "</p>\n" + "<p class='text0c'>" + data.getString(4) + "</p>\n");
            webIntent.putExtra("HTML", base);
            startActivity(webIntent);
        }
        else {
            Intent broadcastIntent = new Intent(BibleReadingBaseActivity.NEWREADINGACTION, null);
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
            // BRFReading is built from the cursor's current row, and only its pk travels in the
            // broadcast as READINGPK.
            broadcastIntent.putExtra("READINGPK", new BRFReading(data).pk);
            manager.sendBroadcast(broadcastIntent);
        }
    }
    /**
     * Copies an asset into memory byte by byte and decodes it with the platform default charset.
     * On IOException the stack trace is printed and whatever bytes were read so far are returned,
     * so a missing asset yields an empty string instead of a crash.
     */
    private String readTxt(String name) {
        InputStream inputStream = null;
        int i;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            inputStream = getAssets().open(name);
            i = inputStream.read();
            while (i != -1) {
                byteStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return byteStream.toString();
    }

    /////////////////////
    //// Inner Class

    public class ContributorReadingListAdapter extends CursorAdapter {

        /**
         * Caches the three TextViews found once in newView, so bindView does not search the view
         * tree again for every recycled row.
         */
        private class ViewHolder {
            public TextView content_title;
            public TextView content_contributor;
            public TextView content_date_range;
        }

        public ContributorReadingListAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();
            // Row 0 uses a different column meaning: column 5 is the contributor name here rather
            // than a date, and the date field is blanked.
            if( cursor.getPosition() == 0 ) {
                holder.content_title.setText("About this Contributor");
                holder.content_contributor.setText(cursor.getString(5));
                holder.content_date_range.setText("");
                if( BibleReadingCommon.getInstance().IsPsalms() )
                    holder.content_date_range.setVisibility(View.GONE);
            }
            else {
                // Logs columns 0 to 12 of each reading row at debug level. getString throws for an
                // index past the cursor's column count, so the query must return at least 13
                // columns.
                Log.d("cursor Data", cursor.getString(0) + "-0-\n"
                        + cursor.getString(1) + "-1-\n"
                        + cursor.getString(2) + "-2-\n"
                        + cursor.getString(3) + "-3-\n"
                        + cursor.getString(4) + "-4-\n"
                        + cursor.getString(5) + "-5-\n"
                        + cursor.getString(6) + "-6-\n"
                        + cursor.getString(7) + "-7-\n"
                        + cursor.getString(8) + "-8-\n"
                        + cursor.getString(9) + "-9-\n"
                        + cursor.getString(10) + "-10-\n"
                        + cursor.getString(11) + "-11-\n"
                        + cursor.getString(12) + "-12-\n");

                // The title column depends on the mode: Guidelines uses 11, Reflections and Psalms
                // use 9, and every other mode uses 8.
                if( BibleReadingCommon.getInstance().IsGuidelines() )
                    holder.content_title.setText(cursor.getString(11));
                else if( BibleReadingCommon.getInstance().IsReflections() )
                    holder.content_title.setText(cursor.getString(9));
                else if( BibleReadingCommon.getInstance().IsPsalms() ) {
                    // Encoded spaces are restored for display; for example "Psalm%20119" becomes
                    // "Psalm 119".
                    String title = cursor.getString(9).replace("%20"," ");
                    holder.content_title.setText(title);
                }
                else
                    holder.content_title.setText(cursor.getString(8));
                // Column 7 holds the contributor for every reading row, whatever the mode.
                holder.content_contributor.setText(cursor.getString(7));
                if( BibleReadingCommon.getInstance().IsPsalms() )
                    holder.content_date_range.setVisibility(View.GONE);
                else {
                    // stored as seconds since 2001-01-01, converted to Unix milliseconds
                    long unixDate = cursor.getLong(5) * 1000 + BibleReadingCommon.SINCE_1ST_JAN;
                    // Example: a stored value of 86,400 becomes 86,400,000 ms past the base, one
                    // day after it. getDateInstance formats that in the default locale's medium
                    // style.
                    holder.content_date_range.setText(DateFormat.getDateInstance().format(unixDate));
                }
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // attachToRoot is false because the ListView adds the returned row itself; the parent
            // is passed only so the layout parameters resolve.
            View view = LayoutInflater.from(context).inflate(R.layout.listitem_content, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.content_title = (TextView) view.findViewById(R.id.content_title);
            holder.content_contributor = (TextView) view.findViewById(R.id.content_contributor);
            holder.content_date_range = (TextView) view.findViewById(R.id.content_date_range);
            view.setTag(holder);

            return view;
        }
    }
}
