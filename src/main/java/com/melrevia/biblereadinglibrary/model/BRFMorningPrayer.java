/*
 * Loads SeasonalPrayers.csv from the app's assets once, at construction, into a map from each
 * row's first column to its second. getElement then returns an element's text as an HTML fragment.
 * A fixed set of element names get a div class made from their own name with spaces removed, and
 * any other name gets the SeasonalPrayer class. Two names are returned without the div.
 */
package com.melrevia.biblereadinglibrary.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import au.com.bytecode.opencsv.CSVReader;

public class BRFMorningPrayer {
	
	/**
	 * Filled only by the constructor; if the asset cannot be read, the map stays empty and
	 * getElement returns its empty result for every name.
	 */
	private HashMap<String, String> mResults = new HashMap<String, String>();
	private Context mContext = null;
	
	public BRFMorningPrayer(Context context) {
		mContext = context;
		try {
			// open the asset file
			InputStream inputStream = mContext.getAssets().open("SeasonalPrayers.csv");
			InputStreamReader is = new InputStreamReader(inputStream);

			// map the first column of each row to the second
			CSVReader reader = new CSVReader(is, ',', '"', 1);
			String[] nextLine; 
			while ( (nextLine = reader.readNext()) != null) {
				mResults.put(nextLine[0], nextLine[1]);
			}
			
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getElement(String elementName) {
		String result = "";
		String className = "";
		
		Set<String> elements = new HashSet<String>();
		elements.add("Preparations");
		elements.add("The Benedictus");
		elements.add("Intercessions");
		elements.add("The Lords Prayer");
		elements.add("Grace");
		elements.add("Word of God");
		
		
		// An unknown name skips all formatting and returns the initial empty result.
		if (mResults.containsKey(elementName)) {
			result = mResults.get(elementName);
			if (elements.contains(elementName))
				className = elementName;
			else
				className = "SeasonalPrayer";
			// The Lord's Prayer and the intercessions are returned without a wrapping div
			if (!(className.equals("The Lords Prayer") || className.equals("Intercessions"))) {
				// For example, "Word of God" with text T becomes <div class='WordofGod'>T</div>,
				// while a name outside the set such as "Advent" gets class 'SeasonalPrayer'.
				result = "<div class='" + className.replace(" ", "") + "'>" + result + "</div>";
			}
			// Carriage returns become HTML line breaks after wrapping, and red-span underscores
			// are then replaced with a diamond character.
			result = result.replace("\r", "<br />\n");
			result = result.replace("<span class='red'>_</span>", "<span class='red'>\u2666</span>");
		}
		
		return result;
	}
}
