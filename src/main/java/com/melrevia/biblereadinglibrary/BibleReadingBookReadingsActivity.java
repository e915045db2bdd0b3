/*
 * Lists readings from a database cursor and, on a tap, broadcasts the reading's key so the main
 * reading screen loads it and the other base-class screens close. onCreate picks both the query
 * and the heading from the first matching extra, checked in the order FILTER, DATERANGE,
 * BOOKMARKS, PSALMS. The cursor is kept for the life of the screen: it feeds the list adapter, is
 * repositioned on each tap, and is closed in onDestroy.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class BibleReadingBookReadingsActivity extends BibleReadingBaseActivity
{
	/**
	 * Shared by the adapter and showReading, which both move its position.
	 */
	private Cursor data;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_reading);
        TextView tv = (TextView)findViewById(R.id.book_title);
        // The launching intent is expected to carry extras; one of the four keys below selects
        // what is listed.
        Bundle extras = getIntent().getExtras();
        
        if( extras.containsKey("FILTER"))
        {
        	String filter = extras.getString("FILTER");
        	tv.setText(filter);
        	data = DatabaseControl.getInstance().getOnThisDataFiltered(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo(), filter);
        }
         else if( extras.containsKey("DATERANGE"))
        {
        	String range = extras.getString("DATERANGE");
        	tv.setText(range);
        	   	
        	// The range is a year plus a full month name, for example 2015 March, which parses to
        	// midnight on the first of that month in local time.
        	SimpleDateFormat sdf = new SimpleDateFormat ("yyyy MMMM");
        	
        	try
			{
				Date monthStart = sdf.parse(range);
				Calendar cal = Calendar.getInstance();
				cal.setTime(monthStart);
				// Adding one month and then taking off one second gives the last moment of the
				// month: 2015 March 1 00:00:00 becomes 2015 March 31 23:59:59.
				cal.add(Calendar.MONTH, 1); 
				cal.add(Calendar.SECOND, -1); 

				Date monthEnd = cal.getTime();
        		
				long fromDate = SecureDatabase.getInstance().getFrom();
				long toDate = SecureDatabase.getInstance().getTo();
		    	
				long monthFrom = BibleReadingCommon.tableDate(monthStart.getTime());
				long monthTo = BibleReadingCommon.tableDate(monthEnd.getTime());
				
				// Clamp the month to the range available in the database
				monthFrom = monthFrom >= fromDate ? monthFrom : fromDate;
				monthTo = monthTo <= toDate ? monthTo : toDate;
		    	
				data = DatabaseControl.getInstance().getOnThisDataDateOrdered(monthFrom, monthTo);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
        }
        else if( extras.containsKey("BOOKMARKS"))
        {
        	tv.setText("Bookmarks");
        	data = DatabaseControl.getInstance().getOnThisDataBookmarks();
        }
        else if( extras.containsKey("PSALMS"))
        {
        	if ( extras.containsKey("DAY"))
        	{
        		int day = extras.getInt("DAY");
        		boolean isMorning = extras.getBoolean("IsMorning");

        		if (isMorning)
                	tv.setText("Day " + day+ " Morning Prayer");
                else
                	tv.setText("Day " + day+ " Evening Prayer");
        			
		    	SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
		    	long dt = 0;
				try
				{
					// Day 5, for example, parses as 2015-01-5; the year and month are fixed, so
					// only the day varies. If parsing fails, dt stays 0 before conversion.
					dt = sdf.parse("2015-01-" + day).getTime();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				
				dt = BibleReadingCommon.tableDate(dt);

	        	data = DatabaseControl.getInstance().getPsalmReadingsForDate(dt, isMorning);
        	}
        	else
        	{
            	tv.setText("Psalms");
            	data = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo());
        	}
        }
        
        ListView lv = (ListView)findViewById(R.id.book_list);
        if ( lv != null )
        {
			lv.setAdapter(new MainListAdapter(this, data));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
			    @Override
			    public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			    {
			    	showReading(position);
			    }
			});	    
        }
    }

    @Override
    public void onDestroy()
    {
        // data stays null when no extra matched or the month did not parse.
        if ( data != null )
        {
            data.close();
        }
        super.onDestroy();
    }
    
    private void showReading(int row)
    {
    	// Moves the shared cursor to the tapped row so that BRFReading reads that row's values;
    	// only its pk is sent, under READINGPK.
    	data.moveToPosition(row);
		Intent broadcastIntent = new Intent(NEWREADINGACTION, null);

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getApplicationContext());
		BRFReading reading = new BRFReading (data);
		broadcastIntent.putExtra("READINGPK", reading.pk );
		// Every live screen derived from the base class receives this: the main reading screen
		// loads the reading, and the others finish.
		bManager.sendBroadcast(broadcastIntent);
    }
    
    public class MainListAdapter extends CursorAdapter
	{
		public MainListAdapter(Context context, Cursor c)
		{
			super(context, c);
		}
		
		@Override
	    public void bindView(View view, Context context, Cursor cursor)
		{								
			ViewHolder h = (ViewHolder) view.getTag();			
			
			BRFReading reading = new BRFReading( cursor );
			
			// What a row shows depends on the app-wide mode. The two prayer modes show only the
			// date. Psalms show the title plus a heading taken from the text. All other modes show
			// title, reference and date.
			if ( BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
			{
				h.reading_title.setText(reading.getFormattedDate());			
			}
			else if ( BibleReadingCommon.getInstance().IsPsalms() )
			{
				h.reading_title.setText(reading.title);				
				String theText = reading.theData;
				// Cuts from the first ftxt bold paragraph opener to the end of the first closing
				// bold-paragraph pair, the +8 being that pair's length. A missing marker gives an
				// index of -1 and can make substring throw. Html.fromHtml then drops the tags.
				String justTitle = theText.substring(theText.indexOf("<p class=\"ftxt\"><b>"), theText.indexOf("</b></p>")+8);		
				Spanned spanned = Html.fromHtml(justTitle);
				h.reading_reference.setText(spanned.toString());
				h.reading_reference.setMaxLines(2);				
				h.reading_date.setVisibility(View.GONE);	        
			}
			else
			{
				h.reading_title.setText(reading.title);		        	
				h.reading_reference.setText(reading.ref);
			
				h.reading_date.setText(reading.getFormattedDate());	
			}
		}

		
		@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.listitem_reading_summary, parent, false);

            // The three text views are looked up once and kept in the view's tag, so bindView can
            // reuse them when the row is recycled.
            ViewHolder holder = new ViewHolder();		            
			
            holder.reading_title = (TextView) view.findViewById(R.id.reading_title);
			holder.reading_reference = (TextView) view.findViewById(R.id.reading_reference);
			holder.reading_date = (TextView) view.findViewById(R.id.reading_date);
            	            
            view.setTag(holder);
            
            return view;
        }

		private class ViewHolder
		{
			public TextView reading_title;
			public TextView reading_reference;
			public TextView reading_date;
		}

	}

}
