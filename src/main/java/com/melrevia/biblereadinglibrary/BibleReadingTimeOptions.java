/*
 * Edits two stored times of day, each an hour and a minute, in the app's private SharedPreferences
 * named after the package. onCreate reads all four values under keys prefixed with the package
 * name and puts them into the two TimePickers. It then attaches listeners that write the pair back
 * whenever the user changes a picker.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TimePicker;

public class BibleReadingTimeOptions extends Activity {

	private TimePicker morningEveningTimePicker;
	private TimePicker eveningNightTimePicker;
	private SharedPreferences mPrefs;
	private String mPackageName;
	private int mBaseFontSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_options);
		
		morningEveningTimePicker = (TimePicker) findViewById(R.id.morningEveningTimePicker);
		eveningNightTimePicker = (TimePicker) findViewById(R.id.eveningNightTimePicker);

		// The package name serves both as the preferences file name and as the prefix of every
		// key, so other screens must use the same scheme to read these times.
		mPackageName = getPackageName();
		mPrefs = getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
		
		// With nothing stored, the pickers start at 16:00 and 19:00.
		int morningEveningHour = mPrefs.getInt(mPackageName + "morningEveningHour", 16);
		int morningEveningMinute = mPrefs.getInt(mPackageName + "morningEveningMinute", 0);
		int eveningNightHour = mPrefs.getInt(mPackageName + "eveningNightHour", 19);
		int eveningNightMinute = mPrefs.getInt(mPackageName + "eveningNightMinute", 0);

		// The current values are set before the listener is attached, so loading them triggers no
		// write-back.
		morningEveningTimePicker.setCurrentHour(morningEveningHour);
		morningEveningTimePicker.setCurrentMinute(morningEveningMinute);
        morningEveningTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override 
            public void onTimeChanged(TimePicker tp, int hours, int minutes) {
            	// Hour and minute are written in one editor, and commit stores them synchronously
            	// before the callback returns.
            	SharedPreferences.Editor ed = mPrefs.edit();
            	ed.putInt(mPackageName + "morningEveningHour", hours);
        		ed.putInt(mPackageName + "morningEveningMinute", minutes);
        		ed.commit();
            }
        });
		eveningNightTimePicker.setCurrentHour(eveningNightHour);
		eveningNightTimePicker.setCurrentMinute(eveningNightMinute);
		eveningNightTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override 
            public void onTimeChanged(TimePicker tp, int hours, int minutes) {
            	// Same save as above, for the second picker's keys.
            	SharedPreferences.Editor ed = mPrefs.edit();
            	ed.putInt(mPackageName + "eveningNightHour", hours);
        		ed.putInt(mPackageName + "eveningNightMinute", minutes);
        		ed.commit();
            }
        });
	}

	/**
	 * Returning true lets the inflated menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lent_before, menu);
		return true;
	}
}
