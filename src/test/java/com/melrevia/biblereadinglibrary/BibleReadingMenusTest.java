/*
 * Drives the app's menu screens under Robolectric. Each test starts an edition, builds the reading
 * screen, presses its menu button and then, row by row, builds whatever activity the tapped row
 * started, checking the rows shown and where the path ends. Intents carry the path: tap clicks a
 * row and leaves the started intent on the screen's shadow, open and build turn that intent into a
 * live activity, and assertOnReading checks that the screens passed through are finishing and that
 * the shared reading screen shows the expected date and page. The rule tests call DatabaseControl
 * directly. Only menuIntent sets the reading field, so top(), assertOnReading and bookmarks() need
 * a topMenu or menuIntent call earlier in the same test.
 */
package com.melrevia.biblereadinglibrary;

import static com.melrevia.biblereadinglibrary.BibleReadingCommon.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * From the reading screen's menu button into the top menu and down its lists, to a
 * reading (back on the reading screen) or to the page a row opens; then the rules the lists rest on.
 */
public class BibleReadingMenusTest extends AppTestBase {

	/**
	 * The reading screen started by the latest menuIntent. Rows that finish their menu return to
	 * this same instance, so it shows whatever the menus chose, and top() opens its menu again.
	 */
	private BibleReadingActivity reading;

	// ---------------------------------------------------------------------------------- screens

	/** Each edition's top menu rows, and the screen each row opens. */
	@Test
	public void topMenuRowsOpenTheirScreensInEachEdition() throws Exception {
		// Rows appear in shown order, so reordering a menu changes the expected string. "closed"
		// means the tap finished the menu without starting a screen, which hands control back to
		// the reading screen.
		assertEquals("Contents=Contents, Browse=Browse, Subscription=Subscription, Using the reflections=UsingReflections, "
				+ "Acknowledgements=Web, Help and credits=Web, Today's reading=closed, This week's reflection=SingleWeek",
				outcomes(menuIntent(BRF_REFLECTIONS)));
		assertEquals("Today=closed, Browse all=DateList, Bookmarks=BookReadings, About this app=Web, Subscription=Subscription, "
				+ "More apps=none, Use traditional wording=closed, Time options=TimeOptions", outcomes(menuIntent(BRF_DAILYPRAYER)));
		assertEquals("Today=closed, Browse all=DateList, Bookmarks=BookReadings, Prayer resources=TTPPrayerResources, "
				+ "About this app=TTPAbout, More apps=none", outcomes(menuIntent(BRF_TIME_TO_PRAY)));
		assertEquals("This Sunday=closed, Browse all=DateList, Bookmarks=BookReadings, About this app=Web, "
				+ "Subscription=Subscription, More apps=none", outcomes(menuIntent(BRF_SUNDAYWORSHIP)));
		assertEquals("Browse by psalm=BookReadings, Browse by day=PsalmDateList, Introduction=UsingPsalmReflections, "
				+ "Contributors=Contributor, Bookmarks=BookReadings, More apps=none, Today's reading=closed, Help and credits=Web",
				outcomes(menuIntent(BRF_PSALMS)));
		assertEquals("By date=DateList, Unlock Lent 2018=Subscription, Using the Lent reflections=UsingLentReflections, "
				+ "Daily prayer resources=DPRLentReflections, Acknowledgements=Web, More apps=none, Help and credits=Web, "
				+ "Today's reading=closed", outcomes(menuIntent(BRF_LENTREFLECTIONS)));
		assertEquals("Contents=Contents, Browse=Browse, Using the Advent reflections=UsingAdventReflections, "
				+ "Daily prayer resources=DPRLentReflections, More apps=none, Help and credits=Web, Today's reading=closed",
				outcomes(menuIntent(BRF_ADVENTREFLECTIONS)));
		assertEquals("Contents=Contents, Browse=Browse, By book=MainReadings, Bookmarks=BookReadings, Lent study questions=BRFLent, "
				+ "Help and credits=Web, About this sample=Web, Seasonal notes=Web, Today's reading=closed",
				outcomes(menuIntent(BRF_NEW_DAY_LIGHT_LENT)));
	}

	/** Contents, a content's weeks, one week's readings, the reading. */
	@Test
	public void contentsWeeksAndAWeeksReadingsLeadToTheReading() throws Exception {
		Activity top = topMenu(BRF_REFLECTIONS);
		Activity contents = open(top, "Contents");
		// Contents rows join the title, the contributor and the date range with " | ", as text()
		// builds them.
		assertTrue(rows(contents).contains("Sample readings for Lent | Eli Mockford | Feb 14, 2018 to Feb 21, 2018"));
		Activity weeks = open(contents, "Sample readings for Lent");
		assertEquals("[Readings from | Feb 14, 2018 to Feb 20, 2018, Readings from | Feb 21, 2018 to Feb 27, 2018]", rows(weeks).toString());
		// tap matches by prefix, so the week row is found by the start of its text rather than the
		// whole row.
		Activity week = open(weeks, "Readings from | Feb 14, 2018");
		assertEquals("Feb 14, 2018 to Feb 20, 2018", text(week.findViewById(R.id.week_date_range)));
		assertEquals("[Beginning the sample fast, Choosing the sample way, The sample fast that is chosen, A sample call to follow, "
				+ "Into the sample desert, Seeing the sample neighbour, A sample city turns]", rows(week).toString());
		tap(week, "Into the sample desert");
		// Reaching a reading must finish every list screen on the way, not only the last one.
		assertOnReading("Feb 18, 2018", "Into the sample desert", top, contents, weeks, week);
	}

	/** The browse menu's rows in an edition without and one with the date list. */
	@Test
	public void browseMenuOpensBookmarksContributorsDateAndBook() throws Exception {
		// tap is used instead of open, so the browse menu is never built here; outcomes builds a
		// fresh one for each row from the intent.
		Intent browse = shadowOf(tap(topMenu(BRF_REFLECTIONS), "Browse")).getNextStartedActivity();
		assertEquals("Bookmarks=BookReadings, Contributors=Contributor, By book=MainReadings", outcomes(browse));
		browse = shadowOf(tap(topMenu(BRF_NEW_DAY_LIGHT), "Browse")).getNextStartedActivity();
		assertEquals("Bookmarks=BookReadings, Contributors=Contributor, By date=DateList, By book=MainReadings", outcomes(browse));
	}

	/** The books, one book's readings, the reading; a list screen closes its cursor when it goes. */
	@Test
	public void readingsByBookLeadToTheReading() throws Exception {
		Activity top = topMenu(BRF_REFLECTIONS);
		Activity browse = open(top, "Browse");
		Activity books = open(browse, "By book");
		assertEquals("[Isaiah, Joel, John, Jonah, Luke, Malachi, Mark, Matthew, Micah, Psalm, Romans, Zephaniah]", rows(books).toString());
		Activity john = open(books, "John");
		assertEquals("John", text(john.findViewById(R.id.book_title)));
		assertEquals("[Light in the darkness | John 1.1-9 | Dec 20, 2026, Not the light himself | John 1.19-28 | Dec 21, 2026]",
				rows(john).toString());
		tap(john, "Not the light himself");
		assertOnReading("Dec 21, 2026", "Not the light himself", top, browse, books, john);
		// A second book screen is built from the same intent so that its cursor can be taken
		// before destroy; after destroy that cursor must be closed.
		ActivityController<BibleReadingBookReadingsActivity> again = Robolectric.buildActivity(BibleReadingBookReadingsActivity.class, john.getIntent()).setup();
		Cursor listed = ((CursorAdapter) list(again.get()).getAdapter()).getCursor();
		again.destroy();
		assertTrue(listed.isClosed());
	}

	/**
	 * Daily Prayer's "Browse all": years as headers with their months, one month's days
	 * from its first to its last, the day.
	 */
	@Test
	public void byDateYearsMonthsAndAMonthsDaysLeadToTheReading() throws Exception {
		Activity top = topMenu(BRF_DAILYPRAYER);
		Activity dates = open(top, "Browse all");
		ListView list = list(dates);
		// The year row is a header: indexOf finds it, and isEnabled being false shows that it
		// cannot be tapped.
		int header = rows(dates).indexOf("2027");
		assertFalse(list.getAdapter().isEnabled(header));
		assertEquals("[2027, January, February, March]", rows(dates).subList(header, header + 4).toString());
		// The month row shows only "February", but its adapter item is "2027 February". Because
		// tap also matches on the item, the next open can use that string.
		assertEquals("2027 February", list.getAdapter().getItem(header + 2));
		Activity month = open(dates, "2027 February");
		assertEquals("2027 February", text(month.findViewById(R.id.book_title)));
		List<String> days = rows(month);
		// February 2027 has 28 days, so every day from the 1st to the 28th is listed, at indexes 0
		// to 27.
		assertEquals(28, days.size());
		assertEquals("Feb 1, 2027", days.get(0));
		assertEquals("Feb 28, 2027", days.get(27));
		tap(month, "Feb 3, 2027");
		// Daily prayer pages are matched on a fragment of their heading markup, not on a title.
		assertOnReading("Feb 3, 2027", " Prayer</h2>", top, dates, month);
	}

	/** The contributors, one contributor's "about" page and readings, the reading. */
	@Test
	public void contributorAboutPageAndReadingsLeadToTheReading() throws Exception {
		Activity top = topMenu(BRF_REFLECTIONS);
		Activity browse = open(top, "Browse");
		Activity names = open(browse, "Contributors");
		assertEquals("[Alex Placeholder, Bea Sampleton, Cal Demo, Dana Testwell, Eli Mockford, Fern Dummyson]", rows(names).toString());
		Activity bea = open(names, "Bea Sampleton");
		// The about row comes first and the readings follow it. Index 2 is a reading row: passage,
		// contributor, date.
		List<String> rows = rows(bea);
		assertEquals("About this Contributor | Bea Sampleton", rows.get(0));
		assertEquals("Matthew 1.18-25 | Bea Sampleton | Dec 17, 2026", rows.get(2));
		assertEquals(8, rows.size());
		String about = page(open(bea, "About this Contributor"));
		assertTrue(about.contains("<p class='contributor'>Bea Sampleton</p>"));
		assertTrue(about.contains("Bea Sampleton is an invented contributor"));
		tap(bea, "Matthew 1.18-25");
		assertOnReading("Dec 17, 2026", "A dream at night", top, browse, names, bea);
	}

	/**
	 * A starred reading is listed under bookmarks and opens from there; the daily editions
	 * keep the set id (ZSETID), the others the reading id (ZID_).
	 */
	@Test
	public void bookmarkedReadingsAreListedAndOpen() throws Exception {
		Activity top = topMenu(BRF_REFLECTIONS);
		Activity contents = open(top, "Contents");
		tap(open(contents, "A first sample reading"), "A first sample reading");
		assertOnReading("Nov 29, 2010", "A first sample reading");
		// Clicking the star writes the bookmark to BRF.json in the app's files directory, which
		// bookmarks() reads back.
		reading.findViewById(R.id.fav_button).performClick();
		// For this edition the stored id is the reading's ZID_, here 101.
		assertEquals("[{\"id\":101}]", bookmarks());
		Activity marks = open(open(top(), "Browse"), "Bookmarks");
		assertEquals("[A first sample reading | Isaiah 2.1-5 | Nov 29, 2010]", rows(marks).toString());
		tap(marks, "A first sample reading");
		// Only the bookmarks screen is checked as finished here; the menus opened through top()
		// are not passed.
		assertOnReading("Nov 29, 2010", "A first sample reading", marks);

		// The bookmark file outlives the edition switch, so the next star appends to it, giving
		// [101, 20270203]. The daily edition stores its set id.
		top = topMenu(BRF_DAILYPRAYER);
		tap(open(open(top, "Browse all"), "2027 February"), "Feb 3, 2027");
		assertOnReading("Feb 3, 2027", " Prayer</h2>");
		reading.findViewById(R.id.fav_button).performClick();
		assertEquals("[{\"id\":101},{\"id\":20270203}]", bookmarks());
		// "Today" matches the Today row by prefix and closes the menu. The page load then settles
		// before the menu is opened again.
		tap(top(), "Today");
		finishPageLoads(reading.findViewById(R.id.fullscreen_content));
		marks = open(top(), "Bookmarks");
		// Only the daily entry is listed, and only as its date; the other edition's id 101 is not
		// shown.
		assertEquals("[Feb 3, 2027]", rows(marks).toString());
		tap(marks, "Feb 3, 2027");
		assertOnReading("Feb 3, 2027", " Prayer</h2>", marks);
	}

	/**
	 * Psalms: by psalm, by day of the month (day, morning or evening, its psalms), and
	 * the introduction pages.
	 */
	@Test
	public void psalmsByPsalmByDayAndIntroductions() throws Exception {
		Activity top = topMenu(BRF_PSALMS);
		Activity psalms = open(top, "Browse by psalm");
		assertEquals(9, rows(psalms).size());
		assertEquals("Psalm 1 | Psalm 1: a sample psalm heading", rows(psalms).get(0));
		// The trailing space stops the prefix from also matching rows such as a "Psalm 119" row,
		// which starts with "Psalm 1".
		tap(psalms, "Psalm 1 ");
		// For psalms, the date field shows the day and time at which the psalm is read, not a
		// calendar date.
		assertOnReading("Day 1 Morning Prayer", "Psalm 1", psalms);
		assertEquals("Psalm 1", text(reading.findViewById(R.id.readingTitle)));

		Activity day = open(open(top(), "Browse by day"), "Day 2");
		assertEquals("[Day 2 Morning Prayer, Day 2 Evening Prayer]", rows(day).toString());
		Activity morning = open(day, "Day 2 Morning Prayer");
		assertEquals("Day 2 Morning Prayer", text(morning.findViewById(R.id.book_title)));
		assertEquals("[Psalm 23 | Psalm 23: a sample psalm heading, Psalm 46 | Psalm 46: a sample psalm heading]", rows(morning).toString());
		tap(morning, "Psalm 46");
		assertOnReading("Day 2 Morning Prayer", "Psalm 46", day, morning);

		// assertPages pairs rows and texts by index and also requires the row count to equal the
		// number of texts.
		assertPages(open(top(), "Introduction"), "About the psalm reflections", "The Psalms and the Bible",
				"The Psalms in the life of the Church", "over the course of a month", "Psalm 119 and the Psalms of Ascent");
	}

	/** The information pages of each edition's menus. */
	@Test
	public void informationPagesShowTheirText() throws Exception {
		Activity top = topMenu(BRF_REFLECTIONS);
		assertPages(open(top, "Using the reflections"), "About these reflections", "The importance of daily prayer", "Lectio Divina");
		assertTrue(page(open(top, "Acknowledgements")).contains("<h3>Acknowledgements</h3>"));
		assertTrue(page(open(top, "Help and credits")).contains("<h2>Help and credits</h2>"));
		top = topMenu(BRF_LENTREFLECTIONS);
		assertPages(open(top, "Using the Lent reflections"), "About the Lent reflections", "What is Lent for?", "Making a habit of Lent");
		assertPages(open(top, "Daily prayer resources"), "Night Prayer (Compline)", "The importance of daily prayer", "Lectio Divina");
		assertPages(open(topMenu(BRF_ADVENTREFLECTIONS), "Using the Advent reflections"), "About the Advent reflections",
				"A second Advent page");
		top = topMenu(BRF_TIME_TO_PRAY);
		assertPages(open(top, "Prayer resources"), "About the prayer times", "Using Prayer During the Day",
				"Saying and singing Psalms", "Introducing Night Prayer", "An Order for Night Prayer");
		assertPages(open(top, "About this app"), "How to use this app", "Credits", "Acknowledgements and Sources",
				"Authorization", "Copyright information");
		// Fourteen study-question rows, each opening the page whose text holds its page label.
		assertPages(open(topMenu(BRF_NEW_DAY_LIGHT_LENT), "Lent study questions"), "page 12", "page 13", "page 14", "page 16",
				"page 18", "page 20", "page 22", "page 24", "page 26", "page 28", "page 30", "page 31", "page 32", "page 33");
		assertTrue(page(open(topMenu(BRF_DAILYPRAYER), "About this app")).contains("<h2>About this app</h2>"));
		// These editions are checked only through a single page reached from the top menu.
		assertTrue(page(open(topMenu(BRF_SU_DAILY_BREAD), "About these notes")).contains("daily notes edition"));
		assertTrue(page(open(topMenu(BRF_SU_EWG), "About this guide")).contains("study notes edition"));
	}

	// --------------------------------------------------------------------------------- rules

	/**
	 * "Today's reading" reloads today's reading; "This week's reflection" lists the readings of
	 * the contents entry holding it, and one of them opens. In an entry of three weeks, the
	 * reading's own week opens, here the first.
	 */
	@Test
	public void todayAndThisWeekReturnToTheReadingScreen() throws Exception {
		// Now is cut down to 00:00 UTC of the day in ms and capped at the last sample day, so the
		// test still finds sample data after the samples run out.
		long day = Math.min(System.currentTimeMillis() / BibleReadingActivityTest.DAY * BibleReadingActivityTest.DAY, BibleReadingActivityTest.LAST_SAMPLE_DAY);
		// firstWeek is true when the day lies more than six days before the last sample day. The
		// expected week therefore depends on when the test runs, and the two branches hold the
		// earlier and the later sample week.
		boolean firstWeek = day < BibleReadingActivityTest.LAST_SAMPLE_DAY - 6 * BibleReadingActivityTest.DAY;
		Activity top = topMenu(BRF_REFLECTIONS);
		Activity week = open(top, "This week's reflection");
		assertEquals(firstWeek ? "Watching and waiting" : "Light in the dark", text(week.findViewById(R.id.week_title)));
		String first = firstWeek ? "Waiting in hope" : "The desert in bloom";
		assertEquals(first, rows(week).get(0));
		assertEquals(7, rows(week).size());
		tap(week, first);
		assertOnReading(firstWeek ? "Dec 9, 2026" : "Dec 16, 2026", first, top, week);
		top = top();
		tap(top, "Today's reading");
		// Today's reading is shown with today's date and a page holding "ReflectionText".
		assertOnReading(DateFormat.getDateInstance().format(day), "ReflectionText", top);

		// Converts the day from ms since 1970 to table seconds since 2001, the same scale that
		// day() produces.
		long shown = (day - 978307200000L) / 1000;
		MatrixCursor entry = new MatrixCursor(new String[] {"Z_PK", "Z_ENT", "Z_OPT", "ZID_", "ZENDDATE_", "ZSTARTDATE_", "ZCONTRIBUTOR_", "ZTITLE_"});
		// The row reuses the ZID_ of the contents entry already covering today (column 3 of
		// getContents) and ends 20 days after it starts. Start day plus 20 days is a 21-day span,
		// three weeks beginning today.
		entry.addRow(new Object[] {1, 3, 1, DatabaseControl.getInstance().getContents(shown, shown).getInt(3), shown + 20 * 86400, shown, "Cal Demo", "Three weeks"});
		// The new MatrixCursor sits before its first row, and saveContent is given the cursor, so
		// it must first be moved onto the row.
		entry.moveToFirst();
		DatabaseControl.getInstance().saveContent(entry);
		week = open(top(), "This week's reflection");
		// The span starts today, so the reading's own week is the first one, running from day to
		// day plus six days.
		assertEquals(DateFormat.getDateInstance().format(day) + " to " + DateFormat.getDateInstance().format(day + 6 * BibleReadingActivityTest.DAY),
				text(week.findViewById(R.id.week_date_range)));
	}

	/**
	 * A content's span becomes weeks: up to seven days is one week with its real end, opened
	 * directly; a longer span is cut into whole weeks, the last running past the end.
	 */
	@Test
	public void contentSpansBecomeWeeks() throws Exception {
		// The contents intent is kept, and weeks() builds a fresh contents screen from it for each
		// row.
		Intent contents = shadowOf(tap(topMenu(BRF_REFLECTIONS), "Contents")).getNextStartedActivity();
		// A one-day entry is a single week whose start and end are the same day.
		assertEquals("SingleWeek: Nov 29, 2010-Nov 29, 2010", weeks(contents, "A first sample reading"));
		// A four-day entry keeps its real end, Dec 3, instead of being stretched to seven days.
		assertEquals("SingleWeek: Nov 30, 2015-Dec 3, 2015", weeks(contents, "A sample Advent week"));
		// Exactly seven days is still a single week, Dec 9 to Dec 15.
		assertEquals("SingleWeek: Dec 9, 2026-Dec 15, 2026", weeks(contents, "Watching and waiting"));
		// Cut into seven-day steps from Jan 1: Jan 1-7 and then Jan 8-14.
		assertEquals("Weeks: Jan 1, 2015-Jan 7, 2015 Jan 8, 2015-Jan 14, 2015", weeks(contents, "Sample psalms"));
	}

	/**
	 * The top menu lists undated additional material, and of the dated ones only the last due one
	 * in table order, without its date; a row opens its page ("Other BRF apps" a web address).
	 */
	@Test
	public void additionalMaterialIsListedOnceDue() throws Exception {
		// Restarts on the guidelines edition so that the saved rows go into that edition's
		// database.
		startEdition(BRF_GUIDELINES, BibleReadingApplication.DATABASE_NAME);
		// Mimics the additional material table's columns. The titles carry a due date in brackets;
		// a title without one is undated.
		MatrixCursor items = new MatrixCursor(new String[] { "Z_PK", "Z_ENT", "Z_OPT", "ZID_", "ZREAD_", "ZHTMLSTRING_", "ZTITLE_" });
		items.addRow(new Object[] { 3, 1, 1, 403, 0, "<p>Later page</p>", "Later notes [01-01-2100]" });
		items.addRow(new Object[] { 4, 1, 1, 404, 0, "<p>Advent page</p>", "Advent notes [01-11-2026]" });
		items.addRow(new Object[] { 5, 1, 1, 405, 0, "", "Other BRF apps" });
		// saveAdditionalMaterial is given the cursor at its current row, so each moveToNext saves
		// one row.
		while (items.moveToNext())
			DatabaseControl.getInstance().saveAdditionalMaterial(items);
		Activity top = topMenu(BRF_GUIDELINES);
		String rows = rows(top).toString();
		// The bracketed date is dropped from the shown title. Seasonal notes is absent because
		// only one dated row is listed, and Later notes is not yet due.
		assertTrue(rows.contains("About this sample, Other BRF apps, Advent notes, Today's reading"));
		assertFalse(rows.contains("Seasonal notes"));
		assertFalse(rows.contains("Later notes"));
		// The page ends with the stored HTML, so any wrapping comes before it.
		assertTrue(page(open(top, "Advent notes")).endsWith("<p>Advent page</p>"));
		assertTrue(page(open(top, "About this sample")).contains("<h3>About this sample</h3>"));
		// The row with empty HTML starts a screen that carries a URL extra instead of a stored
		// page.
		assertNotNull(shadowOf(tap(top, "Other BRF apps")).getNextStartedActivity().getStringExtra("URL"));
	}

	/**
	 * getOnThisData: the readings in the range; else the latest before its end; else the latest
	 * before the subscription's end. Lent without its purchase reads only its one free date; the
	 * daily editions read ZDAILYDATASET with no fallback. getContents finds the entries overlapping
	 * the range.
	 */
	@Test
	public void dateRangeQueriesAndTheirFallbacks() throws Exception {
		// Lets the app's start-up work finish before the database is queried directly.
		finishBackgroundWork();
		DatabaseControl db = DatabaseControl.getInstance();
		// A reading falls inside the range, so it is returned directly.
		assertEquals("Psalm 8", titleOf(db.getOnThisData(day("2015-01-02"), day("2015-01-02"))));
		// Nothing lies in 2020, so the latest reading before the range end is used.
		assertEquals("A sample plain word", titleOf(db.getOnThisData(day("2020-01-01"), day("2020-02-01"))));
		// Nothing lies in or before this range, so the fallback to the subscription's end applies.
		assertEquals("Wake from sleep", titleOf(db.getOnThisData(day("2001-01-02"), day("2001-01-03"))));
		// Column 7 is ZTITLE_, in the same column order as the row built in the week test above.
		assertEquals("Sample psalms", db.getContents(day("2015-01-05"), day("2015-01-05")).getString(7));
		// No entry overlaps 2016, so the cursor is empty.
		assertEquals(0, db.getContents(day("2016-01-01"), day("2016-12-31")).getCount());
		startEdition(BRF_LENTREFLECTIONS, BibleReadingApplication.DATABASE_NAME);
		assertEquals("Ash Wednesday sample", titleOf(DatabaseControl.getInstance().getOnThisData(day("2018-02-14"), day("2018-02-20"))));
		startEdition(BRF_DAILYPRAYER, BibleReadingApplication.DATABASE_NAME);
		// The daily edition's set id here is 20270301 for 1 March 2027.
		assertEquals(20270301, new BRFReading(DatabaseControl.getInstance().getOnThisData(day("2027-03-01"), day("2027-03-01"))).dailyPrayerData.setID);
		// No daily data exists in early 2026, and with no fallback the cursor is empty.
		assertEquals(0, DatabaseControl.getInstance().getOnThisData(day("2026-01-01"), day("2026-02-01")).getCount());
	}

	/**
	 * getPsalmReadingsForDate expands the day's spec ("a-b", "a,b", "119.x-y", a single psalm) and
	 * getDayTimeForReading names the first day and time whose spec covers the psalm.
	 */
	@Test
	public void psalmSpecsAndTheirDayAndTime() throws Exception {
		startEdition(BRF_PSALMS, BibleReadingApplication.DATABASE_NAME);
		DatabaseControl db = DatabaseControl.getInstance();
		// The flag picks the time: true for morning, false for evening, as the dayTime checks
		// below confirm.
		assertEquals("[Psalm 1]", titles(db.getPsalmReadingsForDate(day("2015-01-01"), true)));
		assertEquals("[Psalm 23, Psalm 46]", titles(db.getPsalmReadingsForDate(day("2015-01-02"), true)));
		assertEquals("[Psalm 119, verses 9-16]", titles(db.getPsalmReadingsForDate(day("2015-01-03"), false)));
		assertEquals("[Psalm 121]", titles(db.getPsalmReadingsForDate(day("2015-01-04"), true)));
		assertEquals("Day 1 Morning Prayer", dayTime("Psalm 1"));
		assertEquals("Day 2 Morning Prayer", dayTime("Psalm 46"));
		assertEquals("Day 3 Evening Prayer", dayTime("Psalm 119, verses 9-16"));
		// Psalm 100 is named by no single-psalm spec above; the first day and time whose spec
		// covers it is Day 2 evening.
		assertEquals("Day 2 Evening Prayer", dayTime("Psalm 100"));
	}

	// ------------------------------------------------------------------------------- helpers

	/** Starts the edition and its reading screen, taps the menu button: the top menu's intent. */
	private Intent menuIntent(int appType) throws Exception {
		// Starting an edition resets the database the rest of the test reads.
		startEdition(appType, BibleReadingApplication.DATABASE_NAME);
		finishBackgroundWork();
		reading = startReadingScreen();
		// Clears anything the reading screen started on launch, so the next started activity is
		// the menu.
		shadowOf(reading).clearNextStartedActivities();
		reading.findViewById(R.id.menu_button).performClick();
		return shadowOf(reading).getNextStartedActivity();
	}

	private Activity topMenu(int appType) throws Exception {
		return build(menuIntent(appType));
	}

	/** The reading screen's menu button again. */
	private Activity top() throws Exception {
		// Reuses the reading screen from menuIntent; clearing first makes sure the intent read
		// back comes from this click.
		shadowOf(reading).clearNextStartedActivities();
		reading.findViewById(R.id.menu_button).performClick();
		return build(shadowOf(reading).getNextStartedActivity());
	}

	private static Activity build(Intent intent) throws Exception {
		// The class is taken from the intent's component, so build works for any screen without
		// knowing its type.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the first row whose text starts with (or whose item is) the given text. */
	private static Activity tap(Activity screen, String row) {
		List<String> rows = rows(screen);
		ListView list = list(screen);
		// Stops at the first row whose text starts with the given text or whose adapter item
		// equals it.
		int position = 0;
		while (position < rows.size() && !rows.get(position).startsWith(row) && !row.equals(list.getAdapter().getItem(position)))
			position++;
		// Fails with the whole row list when nothing matches.
		assertTrue(row + " in " + rows, position < rows.size());
		// After clearing, getNextStartedActivity returns only what this tap started.
		shadowOf(screen).clearNextStartedActivities();
		// The click passes a row view from getView, the position and the adapter's item id, as a
		// real click supplies.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		// Runs work posted to the main looper, so starts and finishes take effect before the
		// caller checks them.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** Taps the row and builds the screen it starts. */
	private static Activity open(Activity screen, String row) throws Exception {
		return build(shadowOf(tap(screen, row)).getNextStartedActivity());
	}

	/** What each row of the screen does: "title=Screen", "title=closed" (back to reading) or "title=none". */
	private static String outcomes(Intent screen) throws Exception {
		List<String> out = new ArrayList<>();
		// A fresh menu is built for each row, because a tap may finish the screen it was made on.
		for (String row : rows(build(screen))) {
			Activity again = tap(build(screen), row);
			Intent next = shadowOf(again).getNextStartedActivity();
			// Keeps the row text before the first " | ". The class name loses its leading dot, an
			// optional "BibleReading" and a trailing "Activity": ".BibleReadingDateListActivity"
			// becomes "DateList". With no intent, a finishing screen is "closed" and any other is
			// "none".
			out.add(row.split(" \\| ")[0] + "=" + (next != null
					? next.getComponent().getShortClassName().replaceAll("^\\.(BibleReading)?|Activity$", "")
					: again.isFinishing() ? "closed" : "none"));
		}
		return String.join(", ", out);
	}

	/** The weeks a contents row hands on, with the screen it opens. */
	@SuppressWarnings("unchecked")
	private static String weeks(Intent contents, String row) throws Exception {
		Intent next = shadowOf(tap(build(contents), row)).getNextStartedActivity();
		// Here "BibleReading" must be present: ".BibleReadingSingleWeekActivity" becomes
		// "SingleWeek".
		StringBuilder out = new StringBuilder(next.getComponent().getShortClassName().replaceAll("^\\.BibleReading|Activity$", "") + ":");
		// WEEKS is a list of weeks, each a list whose first two entries are the start and end
		// dates.
		for (Object week : (List<Object>) next.getSerializableExtra("WEEKS"))
			out.append(' ').append(DateFormat.getDateInstance().format(((List<Date>) week).get(0))).append('-')
					.append(DateFormat.getDateInstance().format(((List<Date>) week).get(1)));
		return out.toString();
	}

	/** Checks the list closed and the reading screen shows the date and, in its page, the text. */
	private void assertOnReading(String date, String inPage, Activity... closed) {
		for (Activity list : closed)
			assertTrue(list + " closed", list.isFinishing());
		// The page must finish loading before its date and text are read.
		finishPageLoads(reading.findViewById(R.id.fullscreen_content));
		assertEquals(date, text(reading.findViewById(R.id.readingDate)));
		assertTrue(shownPage(reading.findViewById(R.id.fullscreen_content)).contains(inPage));
	}

	/** Taps each row of the menu: the page each opens holds the matching text. */
	private static void assertPages(Activity menu, String... texts) throws Exception {
		for (int i = 0; i < texts.length; i++) {
			// The rows are read again on each pass, because open taps on the same menu screen.
			String page = page(open(menu, rows(menu).get(i)));
			assertTrue(texts[i] + " in " + page, page.contains(texts[i]));
		}
		// The count check fails if the menu holds rows beyond the texts given.
		assertEquals(texts.length, rows(menu).size());
	}

	private static String page(Activity web) {
		return shownPage(web.findViewById(R.id.webView));
	}

	private String bookmarks() throws Exception {
		// Bookmarks are kept as a JSON array in BRF.json under the reading screen's files
		// directory.
		return new String(Files.readAllBytes(new File(reading.getFilesDir(), "BRF.json").toPath()));
	}

	private static ListView list(View view) {
		// Depth-first search that returns the first ListView found, or null when the tree holds
		// none.
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (list(((ViewGroup) view).getChildAt(i)) != null)
				return list(((ViewGroup) view).getChildAt(i));
		return null;
	}

	private static ListView list(Activity screen) {
		// Searches from the decor view, so lists inside any layout are found.
		return list(screen.getWindow().getDecorView());
	}

	/** The rows as shown: each row's non-empty texts joined by " | ". */
	private static List<String> rows(Activity screen) {
		ListView list = list(screen);
		List<String> rows = new ArrayList<>();
		// Each row is made with getView, so rows not laid out on screen are included too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static String text(View view) {
		// Text views are trimmed. Groups recurse, keeping only visible children with non-empty
		// text, so a row with a title and a date reads "title | date".
		if (view instanceof TextView)
			return ((TextView) view).getText().toString().trim();
		List<String> texts = new ArrayList<>();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && text(child).length() > 0)
				texts.add(text(child));
		}
		return String.join(" | ", texts);
	}

	/** Table date (seconds since 2001) of 00:00 UTC of the day. */
	private static long day(String isoDay) {
		// 2001-01-01 gives 0, and each later day adds 86400; 2001-01-02 gives 86400.
		return java.time.LocalDate.parse(isoDay).toEpochDay() * 86400L - 978307200L;
	}

	private static String titleOf(Cursor cursor) {
		// Reads the cursor at its current position, which the date queries leave on their first
		// row.
		return new BRFReading(cursor).title;
	}

	private static String titles(Cursor cursor) {
		List<String> titles = new ArrayList<>();
		// Walks from the first row to the last.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			titles.add(new BRFReading(cursor).title);
		return titles.toString();
	}

	private static String dayTime(String title) {
		// Looks the reading up by its title, then asks which day and time read it.
		return DatabaseControl.getInstance().getDayTimeForReading(new BRFReading(DatabaseControl.getInstance().getOnThisDataWithTitle(title)));
	}
}
