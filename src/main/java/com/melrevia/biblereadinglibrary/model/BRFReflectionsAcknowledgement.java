/*
 * Reads a CSV asset once, at construction, into a map from each row's second field to its third,
 * skipping the first line. getElement looks keys up and returns an empty string for any key not
 * found. If the asset cannot be read, the map keeps only the rows read before the failure.
 */
package com.melrevia.biblereadinglibrary.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import au.com.bytecode.opencsv.CSVReader;

public class BRFReflectionsAcknowledgement {

	private Context mContext;
    private HashMap<String, String> mResults = new HashMap<String, String>();
    
	public BRFReflectionsAcknowledgement(Context context){
		mContext = context;
		try {
		        
			InputStreamReader isr = new InputStreamReader(mContext.getAssets().open("ReflectionsAdditionalMaterial.csv"));
	        // The final argument 1 skips one leading line as a header.
	        CSVReader reader = new CSVReader(isr, ',', '"', 1);
	        String [] nextLine; 
	        nextLine = reader.readNext();
	        while (nextLine != null) {
	            // When a key repeats, the later row overwrites the earlier one.
	            mResults.put(nextLine[1],nextLine[2]);
	            nextLine = reader.readNext();
	        }
	        reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

    public String getElement(String key){
    	if(mResults.containsKey(key))
        	return mResults.get(key);
    	else
    		return "";
    }
}
