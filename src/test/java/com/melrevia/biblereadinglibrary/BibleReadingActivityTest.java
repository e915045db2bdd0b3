package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** Jobs 1-15: the reading screen. */
public class BibleReadingActivityTest extends AppTestBase {

	/** The last day of the sample readings: later days fall back to it. */
	static final long LAST_SAMPLE_DAY = 1797897600000L; // 2026-12-22 00:00 UTC

	/**
	 * Job 1: on start the reading screen shows today's reading from the sample data, or on a day
	 * after the sample readings the code's fallback, the latest one, with its date.
	 */
	@Test
	public void startShowsTodaysReadingWithItsDate() {
		BibleReadingActivity activity = startReadingScreen();
		TextView date = activity.findViewById(R.id.readingDate);
		long day = Math.min(System.currentTimeMillis() / 86400000L * 86400000L, LAST_SAMPLE_DAY);
		assertEquals(DateFormat.getDateInstance().format(day), date.getText().toString());
		String page = shownPage(activity.findViewById(R.id.fullscreen_content));
		assertTrue(page.contains("<div class='ReflectionText'>"));
		assertTrue(page.contains(new SimpleDateFormat("EEEE d MMMM yyyy").format(day)));
	}
}
