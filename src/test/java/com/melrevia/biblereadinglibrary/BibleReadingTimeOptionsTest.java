/*
 * Checks that the time-options screen writes each switch time to shared preferences as soon as a
 * picker changes, and that a reading screen started afterwards uses those times to choose its
 * stage. The preferences file and every key carry the package name, which is where the reading
 * screen looks. The second test reaches the options screen through the top menu, sets both
 * pickers, and only then starts a new reading screen, because the times are read when that screen
 * starts.
 */
package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

/** The two switch times are saved as they change, under the keys the reading screen reads. */
public class BibleReadingTimeOptionsTest extends AppTestBase {

	@Test
	public void changedSwitchTimesAreSavedForTheReadingScreen() {
		BibleReadingTimeOptions activity = Robolectric.setupActivity(BibleReadingTimeOptions.class);
		TimePicker morningEvening = activity.findViewById(R.id.morningEveningTimePicker);
		TimePicker eveningNight = activity.findViewById(R.id.eveningNightTimePicker);
		// With nothing saved, the pickers start at 16:00 and 19:00.
		assertEquals(16, (int) morningEvening.getCurrentHour());
		assertEquals(19, (int) eveningNight.getCurrentHour());

		// Each setter fires the picker's change listener, which is where saving happens; there is
		// no save button.
		morningEvening.setCurrentHour(14);
		morningEvening.setCurrentMinute(30);
		eveningNight.setCurrentHour(21);

		String name = activity.getPackageName();
		// The preferences file is named after the package, and each key starts with the package
		// name too.
		SharedPreferences prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
		assertEquals(14, prefs.getInt(name + "morningEveningHour", -1));
		assertEquals(30, prefs.getInt(name + "morningEveningMinute", -1));
		assertEquals(21, prefs.getInt(name + "eveningNightHour", -1));
		// This minute was never changed, yet it reads 0 rather than the -1 fallback, so a value is
		// stored for it as well.
		assertEquals(0, prefs.getInt(name + "eveningNightMinute", -1));
	}

	/**
	 * Daily Prayer: the top menu's Time options row; the switch times set there decide the stage
	 * the reading screen starts in. Before 16:00 (the default morning) both switches go to 00:00,
	 * so night has begun; later (default evening or night) both go to 23:59, so it is still
	 * morning, except in that very minute.
	 */
	@Test
	public void switchTimesChooseTheReadingScreensStage() throws Exception {
		startEdition(BibleReadingCommon.BRF_DAILYPRAYER, BibleReadingApplication.DATABASE_NAME);
		BibleReadingTimeOptions options = Robolectric.buildActivity(BibleReadingTimeOptions.class,
				BibleReadingWebActivityTest.topMenuRow(startReadingScreen(), "Time options")).setup().get();
		Calendar now = Calendar.getInstance();
		// Which times to set depends on the current hour, so the test never needs to fake the
		// clock.
		boolean early = now.get(Calendar.HOUR_OF_DAY) < 16;
		for (int picker : new int[] {R.id.morningEveningTimePicker, R.id.eveningNightTimePicker}) {
			TimePicker time = options.findViewById(picker);
			// Early in the day both switches go to 00:00, so night has already begun. Later they
			// go to 23:59, which has not yet come. For example, at 10:15 the switches at 00:00
			// have passed and the stage is night; at 20:30 the switches at 23:59 are still ahead
			// and the stage is morning.
			time.setCurrentHour(early ? 0 : 23);
			time.setCurrentMinute(early ? 0 : 59);
		}

		BibleReadingActivity reading = startReadingScreen();
		// At exactly 23:59 the late switch time has been reached, so night is expected in that
		// case too.
		boolean night = early || now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59;
		// The button of the current stage has a white background; both the button and the page
		// heading are checked.
		ColorDrawable stage = (ColorDrawable) reading.findViewById(night ? R.id.nightButton1 : R.id.morningButton1).getBackground();
		assertEquals(Color.WHITE, stage.getColor());
		assertTrue(shownPage(reading.findViewById(R.id.fullscreen_content)).contains(night ? "<h2>Night Prayer</h2>" : "<h2>Morning Prayer</h2>"));
	}
}
