/*
 * Offers two Advent reflection topics in a list and opens BibleReadingWebActivity with the chosen
 * one. onCreate puts hard-coded titles and matching tags into parallel lists, shows the titles
 * through a SimpleAdapter, and dispatches each click by tag to one of two methods. Each method
 * fetches its element from BRFReflectionsAcknowledgement and prefixes it with the stylesheet asset
 * named by BibleReadingCommon. It sends the result as the "HTML" extra without an XHTML wrapper or
 * font-size style.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrevia.biblereadinglibrary.model.BRFReflectionsAcknowledgement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BibleReadingUsingAdventReflections extends BibleReadingBaseActivity {
	/**
	 * Row titles, here literal strings rather than resources; position i pairs with tag i in
	 * mCallbacks.
	 */
	private ArrayList<String> mTitles;
	/**
	 * Tags the listener compares; their order must match mTitles even though the listener tests
	 * them in a different order.
	 */
	private ArrayList<String> mCallbacks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_using_reflections);
		
		mTitles = new ArrayList<String>();
		mCallbacks = new ArrayList<String>();
		
		mTitles.add("About Reflections For Advent");
		mCallbacks.add("AboutAdventReflections:");
		mTitles.add("'Never Mind the Width'");
		mCallbacks.add("NeverMindTheWidth:");

		List<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
		int i;
		
		// Builds one single-key map per title for the adapter, which maps choice_title to
		// R.id.text1.
		for(i = 0; i < mTitles.size(); i++) {
		    HashMap<String, String> resultMap = new HashMap<String, String>();
		    resultMap.put("choice_title",mTitles.get(i));
		    listItems.add(resultMap);
		}
		String items[] = new String[] {"choice_title"};
		int texts[] = new int[] {R.id.text1};
		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), listItems, R.layout.listitem_simple, items, texts);
		
		ListView listView = (ListView) findViewById(R.id.using_items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tag lookup uses the clicked position directly, and an unmatched tag does
				// nothing.
				String callback = mCallbacks.get(position);
				if (callback.compareTo("NeverMindTheWidth:") == 0) {
					NeverMindTheWidth();
				}
				else if (callback.compareTo("AboutAdventReflections:") == 0) {
					AboutAdventReflections();
				}
			}
		});
	}

	/**
	 * Loads an asset fully into a byte buffer, one byte per read, and decodes it with the default
	 * charset. On IOException the trace is printed and the partial or empty content is returned.
	 */
	private String readTxt(String filename)
	{
	    InputStream input;
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    try {
	        input = getAssets().open(filename);
	        int i = input.read();
	        while(i != -1) {
	            outputStream.write(i);
	            i = input.read();
	        }
	        input.close();
	    } catch (IOException e) {
	       e.printStackTrace();
	    }
	    return outputStream.toString();
	}

	private void NeverMindTheWidth() {
		BRFReflectionsAcknowledgement bodyAck = new BRFReflectionsAcknowledgement(this);
		Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);

		// The element name here is the same text shown as the row title.
		String productionCopy = bodyAck.getElement("'Never Mind the Width'");
		// Newlines are stripped from the stylesheet text before it is put in front of the element.
		// If the asset can't be read, readTxt returns partial or empty text and the element is
		// still sent.
		myIntent.putExtra("HTML", readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","") + productionCopy);
		
		startActivity(myIntent);
		}

	private void AboutAdventReflections() {
		BRFReflectionsAcknowledgement bodyAck = new BRFReflectionsAcknowledgement(this);
		Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);

		String productionCopy = bodyAck.getElement("About Reflections For Advent");
		// Same stylesheet-plus-element assembly as above, for the about element.
		myIntent.putExtra("HTML", readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","") + productionCopy);
		
		startActivity(myIntent);
		}
}
