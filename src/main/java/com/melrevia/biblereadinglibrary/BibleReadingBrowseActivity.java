/*
 * Builds the browse menu for the current mode and opens the matching screen when a row is tapped.
 * Titles and action tags go into two lists that are filled together, so a row's position finds its
 * tag, and the tag, not the title, decides which screen starts. Bookmarks is always the first row
 * and Bible readings always the last.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BibleReadingBrowseActivity extends BibleReadingBaseActivity
{
	private ArrayList<String> mTitles;
	private ArrayList<String> mCallbacks;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_browse);
	    
		boolean isReflections = BibleReadingCommon.getInstance().IsReflections();
		boolean isLentReflections = BibleReadingCommon.getInstance().IsLentReflections(); 
		boolean isAdventReflections = BibleReadingCommon.getInstance().IsAdventReflections(); 
		
		boolean isDayByDay = BibleReadingCommon.getInstance().IsDayByDay();
		boolean isGuidelines = BibleReadingCommon.getInstance().IsGuidelines();
		boolean newDaylight = BibleReadingCommon.getInstance().IsNewDaylight();
		
		mTitles = new ArrayList<String>();
		mCallbacks = new ArrayList<String>();
	
		// Optional entries placed between these two shift the positions. With only reflections on,
		// the rows are favourites, contributors, readings, so position 1 maps to contributors:.
		mTitles.add(getResources().getString(R.string.top_menu_favourites_title));
		mCallbacks.add("bookmarks:");

		// Contributors appear when any of the six mode flags read above is set; the date entry
		// below appears only for three of them.
		if (isLentReflections || isReflections || isAdventReflections || isDayByDay || isGuidelines || newDaylight)
		{
			mTitles.add(getResources().getString(R.string.browse_menu_contributors_title));
			mCallbacks.add("contributors:");
		}
	
		if (isDayByDay || isGuidelines || newDaylight)
		{
			mTitles.add(getResources().getString(R.string.top_menu_date_title));
			mCallbacks.add("date:");
		}
	
		mTitles.add(getResources().getString(R.string.top_menu_readings_title));
		mCallbacks.add("bibleReadings:");
				
	
		List<Map<String,String>> data = new ArrayList<Map<String,String>>();
		for(int i = 0; i<mTitles.size(); i++)
		{
		   Map<String,String> datum = new HashMap<String,String>();
		     datum.put("choice_title", mTitles.get(i));
		     data.add(datum);
		}	
			
		String [] from = new String [] {"choice_title"};
		int [] to = new int [] {R.id.text1 };
		
		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), 
				data, R.layout.listitem_simple, from, to);
			
		              
	//Set the content list view
		ListView lv = (ListView) findViewById(R.id.main_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
		    public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				String item = mCallbacks.get(position);
			
				// compareTo returning 0 means the strings are equal, and each branch returns after
				// starting its screen.
				if (item.compareTo("bibleReadings:") == 0)
				{
					showMain();
					return;
				}
			
				if (item.compareTo("date:") == 0)
				{
					showDate();
					return;
				}
				
				if (item.compareTo("bookmarks:") == 0)
				{
					showBookmarks();
					return;
				}
			
				if (item.compareTo("contributors:") == 0)
				{
					showContributors();
					return;
				}
			
			}
		});	    
	}
	    
	private void showMain()
	{
		// Each screen is started on top of this one, which stays on the stack until a new-reading
		// broadcast finishes it.
		startActivity(new Intent(this, BibleReadingMainReadingsActivity.class));
	}
	
	private void showDate()
	{
		startActivity(new Intent(this, BibleReadingDateListActivity.class));
	}
	
	private void showContributors()
	{
		startActivity(new Intent(this, BibleReadingContributorActivity.class));
	}
	
	/**
	 * Bookmarks reuse the book readings screen, which only checks whether the BOOKMARKS key is
	 * present, so its value is left empty.
	 */
	private void showBookmarks()
	{
		Intent intent = new Intent(getBaseContext(),BibleReadingBookReadingsActivity.class);
		intent.putExtra("BOOKMARKS", "");
		startActivity(intent);     
	}
}
