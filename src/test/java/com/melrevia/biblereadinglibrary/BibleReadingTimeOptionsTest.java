package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 27: the two switch times are saved as they change, under the keys the reading screen reads. */
public class BibleReadingTimeOptionsTest extends AppTestBase {

	@Test
	public void changedSwitchTimesAreSavedForTheReadingScreen() {
		BibleReadingTimeOptions activity = Robolectric.setupActivity(BibleReadingTimeOptions.class);
		TimePicker morningEvening = activity.findViewById(R.id.morningEveningTimePicker);
		TimePicker eveningNight = activity.findViewById(R.id.eveningNightTimePicker);
		assertEquals(16, (int) morningEvening.getCurrentHour());
		assertEquals(19, (int) eveningNight.getCurrentHour());

		morningEvening.setCurrentHour(14);
		morningEvening.setCurrentMinute(30);
		eveningNight.setCurrentHour(21);

		String name = activity.getPackageName();
		SharedPreferences prefs = activity.getSharedPreferences(name, 0);
		assertEquals(14, prefs.getInt(name + "morningEveningHour", -1));
		assertEquals(30, prefs.getInt(name + "morningEveningMinute", -1));
		assertEquals(21, prefs.getInt(name + "eveningNightHour", -1));
		assertEquals(0, prefs.getInt(name + "eveningNightMinute", -1));
	}
}
