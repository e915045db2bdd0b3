/*
 * Holds one date's prayer records. The constructor reads six variant numbers, a set ID, a
 * timestamp and a date string from the cursor, then asks DatabaseControl.getDPData to fill the six
 * HTML strings of this object. With a null or empty cursor, every HTML string is set to a no-data
 * message so callers still have text to show, and the numbers stay at zero. BRFReading takes its
 * id and timestamp from here.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

public class DailyPrayerData  {
    public int     morningContemporary;
    public int     morningTraditional;
    public int     eveningContemporary;
    public int     eveningTraditional;
    public int     nightContemporary;
    public int     nightTraditional;
    public int     setID;
    public long timestamp;
    public String morningContemporaryHtml;
    public String morningTraditionalHtml;
    public String eveningContemporaryHtml;
    public String eveningTraditionalHtml;
    public String nightContemporaryHtml;
    public String nightTraditionalHtml;
    public String dateStr;

    public DailyPrayerData(Cursor c) {
        Log.d( "DAILYDRAYER", "BRFReading(Cursor c): ");
        if(c != null && c.getCount() > 0){
            // Columns start at 3 because BRFReading reads columns 0 to 2 itself. The column order
            // is evening, morning and then night, which differs from the field order.
            int i = 3;
            eveningContemporary  = c.getInt(i++);
            eveningTraditional   = c.getInt(i++);
            morningContemporary  = c.getInt(i++);
            morningTraditional   = c.getInt(i++);
            nightContemporary    = c.getInt(i++);
            nightTraditional     = c.getInt(i++);
            setID                = c.getInt(i++);
            // Same conversion as BRFReading: stored seconds times 1000, plus the SINCE_1ST_JAN
            // offset.
            timestamp            = c.getLong(i++) * 1000 + BibleReadingCommon.SINCE_1ST_JAN;
            dateStr              = c.getString(i++);
            // Called last, once the numbers and date have been read.
            DatabaseControl.getInstance().getDPData(this);
        }
        else
        {
            final String err = "<br/><p style='margin:10px'>No data found. Please try looking for an update on the Google Play Store</p>";
            morningContemporaryHtml = err;
            morningTraditionalHtml = err;
            eveningContemporaryHtml = err;
            eveningTraditionalHtml = err;
            nightContemporaryHtml = err;
            nightTraditionalHtml = err;
        }
    }
}
