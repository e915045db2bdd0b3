/*
 * Shows a list of five Psalm reflection topics and, when one is tapped, opens that topic's HTML in
 * a web view. onCreate fills two parallel lists: display titles from string resources, and
 * callback keys. It binds the titles to a ListView, and the click handler maps the tapped position
 * to a key and then to a private method. Each of those methods passes a fixed heading to
 * StartAcknowledgementActivityWithElement. That method puts the stylesheet text read from assets
 * by readTxt in front of the element's HTML and starts BibleReadingWebActivity.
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
import java.util.Map;

public class BibleReadingUsingPsalmReflections extends BibleReadingBaseActivity {

	/**
	 * Row labels shown in the list. Clicks are resolved by position, so index i here must match
	 * index i in mCallbacks.
	 */
	private ArrayList<String> mTitles;
	/**
	 * Keys the click handler compares against, in the same order as mTitles. A row added to one
	 * list needs its partner at the same index in the other, or taps will run the wrong topic or
	 * index past the end.
	 */
	private ArrayList<String> mCallbacks;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_using_reflections);
		
        {
            mTitles = new ArrayList<String>();
            mCallbacks = new ArrayList<String>();
            mTitles.add(getResources().getString(R.string.psalms_about));
            mCallbacks.add("AboutPsalmReflections:");
            mTitles.add(getResources().getString(R.string.psalms_bible));
            mCallbacks.add("PsalmsBible:");
            mTitles.add(getResources().getString(R.string.psalms_church));
            mCallbacks.add("PsalmsChurch:");
            mTitles.add(getResources().getString(R.string.psalms_over_a_month));
            mCallbacks.add("PsalmTableOverAMonth:");
            mTitles.add(getResources().getString(R.string.psalms_psalm_119));
            mCallbacks.add("PsalmTable119:");
            // Build the list rows from the titles
            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            
            // Each row becomes a one-entry map under "choice_title", the key that SimpleAdapter
            // reads through fields.
            for (int i = 0; i < (mTitles.size()) ; i++) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("choice_title", mTitles.get(i));
                data.add(item);
            }
            
            String[] fields = new String[] {             
                "choice_title",
            };
            // Corresponding resources to snap the fields to
            int[] to = new int[] {
                R.id.text1
            };
            
            // SimpleAdapter copies each map's "choice_title" value into the R.id.text1 view of a
            // listitem_simple row; fields and to are paired by position.
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), data, 
                                                      R.layout.listitem_simple, fields, to);
            ListView listView = (ListView)findViewById(R.id.using_items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int pos, long id) {
                    // pos is the tapped row index and is used directly in mCallbacks. For example,
                    // tapping the second row gives pos 1, the key "PsalmsBible:", and so a call to
                    // PsalmsBible().
                    String callback = mCallbacks.get(pos);
                    // compareTo returns 0 only for equal strings; a key that matches none of the
                    // branches makes the tap do nothing.
                    if (callback.compareTo("AboutPsalmReflections:") == 0) {
                    	AboutPsalmReflections();
                    }
                    else if (callback.compareTo("PsalmsBible:") == 0) {
                    	PsalmsBible();
                    }
                    else if (callback.compareTo("PsalmsChurch:") == 0) {
                    	PsalmsChurch();
                    }
                    else if (callback.compareTo("PsalmTableOverAMonth:") == 0) {
                    	PsalmTableOverAMonth();
                    }                  
                    else if (callback.compareTo("PsalmTable119:") == 0) {
                    	PsalmTable119();
                    }
                }
            });
            
        }

	}
	/**
	 * Reads an asset file one byte at a time into memory and decodes it with the platform default
	 * charset. If opening or reading throws IOException, the trace is printed and the bytes
	 * collected so far are returned, which is an empty string when the open itself fails.
	 */
	private String readTxt(String file) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		InputStream inputStream;
		try {
			inputStream = getAssets().open(file);
			int i = inputStream.read();
			while (i != -1) {
				outputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return outputStream.toString();
	}
	/**
	 * elementName is passed to getElement unchanged. The five callers below supply the full topic
	 * headings.
	 */
	private void StartAcknowledgementActivityWithElement(String elementName) {
		BRFReflectionsAcknowledgement acknowledgement = new BRFReflectionsAcknowledgement(
				this);
		Intent intent = new Intent(getBaseContext(),
				BibleReadingWebActivity.class);
		
		String html = acknowledgement.getElement(elementName);
		// The page is the stylesheet asset named by CSSName with its newlines removed, followed
		// directly by the element's HTML, handed to the web activity under the "HTML" extra key.
		intent.putExtra("HTML",
				readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n",
						"") + html);
		
		startActivity(intent);
	}
    /**
     * These five methods differ only in the heading they pass on. The heading is the lookup key
     * for getElement, so editing its text changes which element is fetched.
     */
    private void AboutPsalmReflections() {
    	StartAcknowledgementActivityWithElement("About Reflections on the Psalms");
    }
    private void PsalmsBible() {
    	StartAcknowledgementActivityWithElement("The Psalms and the Bible");		
    }
    private void PsalmsChurch() {
    	StartAcknowledgementActivityWithElement("The Psalms in the life of the Church");	
    }
    private void PsalmTableOverAMonth() {
    	StartAcknowledgementActivityWithElement("Psalm table for reading the Psalms over the course of a month");	
    }
    private void PsalmTable119() {
    	StartAcknowledgementActivityWithElement("Psalm table for reading Psalm 119 and the Psalms of Ascent");	
    }
}
