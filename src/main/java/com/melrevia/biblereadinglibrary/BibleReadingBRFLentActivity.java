/*
 * Lists the sections of a Lent study guide and, when one is tapped, shows that section in the web
 * screen. Three lists, filled in step in onCreate, hold each row's title, action tag and asset
 * file, and all three are read by the same position. A chosen section is read from the app's
 * assets and merged into a styling template that is read the same way. The result is handed over
 * as a single HTML string extra.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BibleReadingBRFLentActivity extends BibleReadingBaseActivity
{
	/**
	 * mTitles, mCallbacks and mXHTMLFiles are parallel: entry i of each describes list row i, so
	 * every add must happen in all three or later rows open the wrong file.
	 */
	private ArrayList<String> mTitles;
	private ArrayList<String> mCallbacks;
	private ArrayList<String> mXHTMLFiles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_browse);
	    
		mTitles = new ArrayList<String>();
		mCallbacks = new ArrayList<String>();
		mXHTMLFiles = new ArrayList<String>();

		mTitles.add("How to use this material in a group");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-12.xhtml");

		mTitles.add("Suggestions for group meetings");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-13.xhtml");

		mTitles.add("Lent study questions: Week 1");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-14.xhtml");
	
		mTitles.add("Lent study questions: Week 2");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-16.xhtml");
	
		mTitles.add("Lent study questions: Week 3");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-18.xhtml");
	
		mTitles.add("Lent study questions: Week 4");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-20.xhtml");
	
		mTitles.add("Lent study questions: Week 5");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-22.xhtml");
	
		mTitles.add("Lent study questions: Week 6");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-24.xhtml");
	
		mTitles.add("Lent study questions: Week 7");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-26.xhtml");
	
		mTitles.add("Lent study questions: Week 8");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-28.xhtml");
		
		mTitles.add("Next steps");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-30.xhtml");
	
		mTitles.add("Exercises");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-31.xhtml");
	
		mTitles.add("How to encourage Bible reading in your church");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-32.xhtml");
	
		mTitles.add("Transforming lives and communities");
		mCallbacks.add("loadXHTML:");
	    mXHTMLFiles.add("LWND_epub-33.xhtml");
				
		// SimpleAdapter needs one map per row; each map holds the title under the key that from
		// maps onto R.id.text1 in the row layout.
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
				// position indexes all three lists at once. Only the loadXHTML: tag has an action,
				// so a row with any other tag would do nothing when tapped.
				String item = mCallbacks.get(position);
				String xhtmlFile = mXHTMLFiles.get(position);
				
				if (item.compareTo("loadXHTML:") == 0)
				{
					loadXHTML(xhtmlFile);
					return;
				}
			}
		});	    
	}
	
	 /**
	  * Reads a whole asset into memory one byte at a time and decodes it with the platform default
	  * charset. If opening or reading fails, the trace is printed and whatever was read so far is
	  * returned, which may be an empty string.
	  */
	 private String readTxt(String fn)
	 {
		 ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		 try
		 {
			 InputStream inputStream = getAssets().open(fn);

			 int i = inputStream.read();
			 while (i != -1)
			 {
				 outputStream.write(i);
				 i = inputStream.read();
			 }
			 inputStream.close();
		 }
		 catch (IOException e)
		 {         
			 e.printStackTrace();
		 }
		 
		 return outputStream.toString();		
	 }

	  private void loadXHTML(String fn)
	  {
			Intent intent = new Intent(getBaseContext(),BibleReadingWebActivity.class);

			String aDoc = readTxt(fn);
			aDoc = aDoc.replace ( "\n", "" );

			// The template's asset name comes from the shared settings singleton, so this screen
			// uses whatever styling that singleton currently names.
			String aCSS = readTxt(BibleReadingCommon.getInstance().CSSName());
			aCSS = aCSS.replace ( "\n", "" );

			// The template must contain an empty body pair, which is replaced by the section text.
			// Without that pair, replace returns the template unchanged and the section never
			// appears.
			String tDoc = aCSS.replace("<body></body>", aDoc);
			intent.putExtra("HTML", tDoc);
			startActivity(intent);
	  }
}
