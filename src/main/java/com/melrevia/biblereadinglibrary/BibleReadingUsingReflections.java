/*
 * Shows a three-item list about using reflections and opens the chosen item's HTML in
 * BibleReadingWebActivity. onCreate pairs resource titles with callback keys in two index-aligned
 * lists and binds the titles to a ListView through SimpleAdapter. A tap looks up the key at the
 * tapped position and calls showAbout, showImportance or showLectio. Each of these fetches one
 * heading's HTML from BRFReflectionsAcknowledgement, puts the stylesheet text loaded by readTxt in
 * front of it, and starts the web activity.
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

public class BibleReadingUsingReflections extends BibleReadingBaseActivity {

	/**
	 * Displayed row labels, index-aligned with mCallbacks.
	 */
	private ArrayList<String> mTitles;
	/**
	 * Callback keys, where entry i handles row i, so both lists must grow together.
	 */
	private ArrayList<String> mCallbacks;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_using_reflections);
		
        {
            mTitles = new ArrayList<String>();
            mCallbacks = new ArrayList<String>();
            mTitles.add(getResources().getString(R.string.using_reflections_about));
            mCallbacks.add("AboutReflections:");
            mTitles.add(getResources().getString(R.string.using_reflections_daily_prayer));
            mCallbacks.add("TheImportanceOfDailyPrayer:");
            mTitles.add(getResources().getString(R.string.using_reflections_lectio));
            mCallbacks.add("LectioDivina:");            
            // Build the list rows from the titles
            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            
            // One map per title, keyed "choice_title" to match the fields array below.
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
            
            // Binds each row's "choice_title" value to R.id.text1 in the listitem_simple layout.
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), data, 
                                                      R.layout.listitem_simple, fields, to);
            ListView listView = (ListView)findViewById(R.id.using_items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int pos, long id) {
                    // For example, tapping the third row gives pos 2, the key "LectioDivina:", and
                    // so showLectio(). The branches below are in a different order from the rows,
                    // which is harmless because matching is by string rather than by position; an
                    // unmatched key is ignored.
                    String callback = mCallbacks.get(pos);
                    if (callback.compareTo("TheImportanceOfDailyPrayer:") == 0) {
                    	showImportance();
                    }
                    else if (callback.compareTo("LectioDivina:") == 0) {
                    	showLectio();
                    }
                    else if (callback.compareTo("AboutReflections:") == 0) {
                    	showAbout();
                    }
                }
            });
            
        }

	}
	/**
	 * Loads an asset as text byte by byte. On IOException it prints the trace and returns what was
	 * read so far, which is empty if the file could not be opened.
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
	 * Builds the page as the stylesheet text with newlines stripped, followed by the HTML for the
	 * heading "The importance of daily prayer". showLectio and showAbout repeat these steps with
	 * their own headings.
	 */
	private void showImportance() {
		BRFReflectionsAcknowledgement acknowledgement = new BRFReflectionsAcknowledgement(
				this);
		Intent intent = new Intent(getBaseContext(),
				BibleReadingWebActivity.class);
		String html = acknowledgement.getElement("The importance of daily prayer");
		// The stylesheet goes first so the HTML that follows it is rendered with those styles in
		// BibleReadingWebActivity, which reads it from the "HTML" extra.
		intent.putExtra("HTML",
				readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n",
						"") + html);
		startActivity(intent);
	}
	private void showLectio() {
		BRFReflectionsAcknowledgement acknowledgement = new BRFReflectionsAcknowledgement(
				this);
		Intent intent = new Intent(getBaseContext(),
				BibleReadingWebActivity.class);
		String html = acknowledgement.getElement("Lectio Divina");
		intent.putExtra("HTML",
				readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n",
						"") + html);
		startActivity(intent);
	}
    private void showAbout() {
		BRFReflectionsAcknowledgement acknowledgement = new BRFReflectionsAcknowledgement(
				this);
		Intent intent = new Intent(getBaseContext(),
				BibleReadingWebActivity.class);
		String html = acknowledgement.getElement("About Reflections");
		intent.putExtra("HTML",
				readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n",
						"") + html);
		startActivity(intent);
	}
}
