/*
 * Shows a list of five topics about the app and, when one is tapped, opens BibleReadingWebActivity
 * with that topic's HTML. onCreate fills two parallel lists: display titles from string resources
 * and tag strings. It binds the titles to the ListView through a SimpleAdapter, and the click
 * listener maps the tapped position's tag to one of the small topic methods. Each topic method
 * passes a fixed element name to StartAcknowledgementActivityWithElement. That method fetches the
 * text from BRFReflectionsAcknowledgement, wraps it in an XHTML page whose font size comes from
 * the shared font-size preference (except for the how-to-use entry), and sends it in the "HTML"
 * extra.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class BibleReadingTTPAbout extends BibleReadingBaseActivity {
	/**
	 * Row labels shown in the list; entry i matches list position i and entry i of mCallbacks.
	 */
	private ArrayList<String> mTitles;
	/**
	 * Tag strings the click listener compares to pick a topic method, so they must stay in the
	 * same order as mTitles.
	 */
	private ArrayList<String> mCallbacks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_using_reflections);
		
		mTitles = new ArrayList<String>();
		mCallbacks = new ArrayList<String>();
		
		mTitles.add(getResources().getString(R.string.TTPHowToUse));
		mCallbacks.add("HowToUse:");
		mTitles.add(getResources().getString(R.string.TTPCredits));
		mCallbacks.add("Credits:");
		mTitles.add(getResources().getString(R.string.TTPAcknowledgements));
		mCallbacks.add("Acknowledgements:");
		mTitles.add(getResources().getString(R.string.TTPAuthorization));
		mCallbacks.add("Authorization:");
		mTitles.add(getResources().getString(R.string.TTPCopyright));
		mCallbacks.add("Copyright:");

		// Each row is a one-entry map keyed by choice_title, which the adapter copies into the
		// R.id.text1 view of listitem_simple.
		List<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
		int i;
		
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
				// The position indexes mCallbacks directly, and a tag with no matching branch does
				// nothing.
				String callback = mCallbacks.get(position);
				if (callback.compareTo("HowToUse:") == 0) {
					HowToUse();
				}
				else if (callback.compareTo("Credits:") == 0) {
					Credits();
				}
				else if (callback.compareTo("Acknowledgements:") == 0) {
					Acknowledgements();
				}
				else if (callback.compareTo("Authorization:") == 0) {
					Authorization();
				}
		        else if (callback.compareTo("Copyright:") == 0) {
		        	Copyright();
		        }
			}
		});
	}

	/**
	 * Reads a whole asset one byte at a time and decodes it with the platform default charset. If
	 * opening or reading throws IOException, the trace is printed and whatever bytes were read so
	 * far, possibly none, are returned.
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

	private void StartAcknowledgementActivityWithElement(String element) {
		BRFReflectionsAcknowledgement bodyAck = new BRFReflectionsAcknowledgement(this);
		Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);

		// The element name must match one of the names BRFReflectionsAcknowledgement knows, such
		// as "Credits" from the topic methods below.
		String productionCopy = bodyAck.getElement(element);
		
		String myPackage = this.getPackageName();
		SharedPreferences prefs = this.getSharedPreferences(myPackage, Context.MODE_PRIVATE);
		// Font size is stored under the package name plus "fontSize", with 17 when unset; adding 5
		// turns that default into a 22px body font.
		int baseSize = prefs.getInt(myPackage + "fontSize", 17);
		baseSize = baseSize + 5;
		
		// The how-to-use element is sent exactly as returned, with neither the XHTML wrapper nor
		// the font-size style.
		if (!element.equals("How to use this app")) {
			productionCopy = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n" + 
					"<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
					"<head>\n" +
					"<title>Prayer During the Day</title>\n" +
					"<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=UTF-8\" />\n" +
					"<meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width;\" />\n" +
					"<link type=\"text/css\" href=\"zero.css\" rel=\"stylesheet\" />\n" +
					"<link type=\"text/css\" href=\"hymn-style.css\" rel=\"stylesheet\" />\n" + 
					"<style>body { font-size:" + baseSize + "px; }</style>" +
					"</head>\n" +
					"<body>\n" + productionCopy + "</body>" +
					"</html>";
		}

		// BibleReadingWebActivity receives the finished markup under the HTML key.
		myIntent.putExtra("HTML", productionCopy);
		startActivity(myIntent);
	}

	private void HowToUse() {
		StartAcknowledgementActivityWithElement("How to use this app");
		}
	
	private void Credits() {
		StartAcknowledgementActivityWithElement("Credits");
		}

	private void Acknowledgements() {
		StartAcknowledgementActivityWithElement("Acknowledgements and Sources");
		}

	private void Authorization() {
		StartAcknowledgementActivityWithElement("Authorization");
		}
	
	private void Copyright() {
		StartAcknowledgementActivityWithElement("Copyright information");
		}
}
