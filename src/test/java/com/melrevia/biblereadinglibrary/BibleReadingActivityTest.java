/*
 * Robolectric tests of the reading screen, BibleReadingActivity, across the editions. Each test
 * opens the screen with open or start, then drives it with clicks, pop-ups, simulated swipes and
 * WebView link taps. It then checks the HTML handed to the WebView, the date and title views,
 * toasts, saved preferences and started activities. start switches the edition only after
 * background work drains, and every UI action is followed by finishPageLoads, so checks see a
 * settled page. Expected dates come from the current clock, truncated to whole days.
 */
package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The reading screen. */
public class BibleReadingActivityTest extends AppTestBase {

	/** The last day of the sample readings: later days fall back to it. */
	static final long LAST_SAMPLE_DAY = 1797897600000L; // 2026-12-22 00:00 UTC
	/**
	 * One day in milliseconds; integer division by it truncates a time to midnight UTC.
	 */
	static final long DAY = 86400000L;
	static final String DB = BibleReadingApplication.DATABASE_NAME;

	/**
	 * On start the reading screen shows today's reading from the sample data, or on a day
	 * after the sample readings the code's fallback, the latest one, with its date.
	 */
	@Test
	public void startShowsTodaysReadingWithItsDate() throws Exception {
		BibleReadingActivity activity = open();
		TextView date = activity.findViewById(R.id.readingDate);
		// Truncating to whole days gives midnight UTC, and min applies the fallback to the last
		// sample day.
		long day = Math.min(System.currentTimeMillis() / DAY * DAY, LAST_SAMPLE_DAY);
		assertEquals(DateFormat.getDateInstance().format(day), date.getText().toString());
		String page = shownPage(activity.findViewById(R.id.fullscreen_content));
		assertTrue(page.contains("<div class='ReflectionText'>"));
		// The page spells out the same day in full, so the date view and the reading text agree.
		assertTrue(page.contains(new SimpleDateFormat("EEEE d MMMM yyyy").format(day)));
	}

	/** The start in the other editions: the daily sets' pages, the psalms of the day, Lent's fixed reading. */
	@Test
	public void otherEditionsStartOnTheirOwnReadings() throws Exception {
		// There is no cap here, because these editions are expected to show today itself.
		String today = DateFormat.getDateInstance().format(System.currentTimeMillis() / DAY * DAY);
		int[] daily = {BibleReadingCommon.BRF_DAILYPRAYER, BibleReadingCommon.BRF_SUNDAYWORSHIP, BibleReadingCommon.BRF_TIME_TO_PRAY};
		for (int type : daily) {
			BibleReadingActivity activity = start(type);
			assertEquals(today, text(activity, R.id.readingDate));
			assertTrue(page(activity).contains("Prayer</h2><p class='subtitle'>Contemporary form"));
		}
		BibleReadingActivity psalms = start(BibleReadingCommon.BRF_PSALMS);
		assertTrue(text(psalms, R.id.readingTitle).startsWith("Psalm "));
		// Psalms replaces the date with the day of its cycle and the office, e.g. a day number
		// followed by Morning or Evening Prayer.
		assertTrue(text(psalms, R.id.readingDate).matches("Day [0-9/]+ (Morning|Evening) Prayer"));
		// The psalm's HTML opens with a title equal to the reading title up to its first comma.
		assertTrue(page(psalms).contains("<div class='psalmHTML'><!DOCTYPE html><meta charset='utf-8'><html><head><title>"
				+ text(psalms, R.id.readingTitle).replaceAll(",.*", "")));
		BibleReadingActivity lent = start(BibleReadingCommon.BRF_LENTREFLECTIONS);
		// Lent opens on its fixed reading whatever today is.
		assertEquals("Ash Wednesday sample", text(lent, R.id.readingTitle));
	}

	/** The day pop-up's next/prev buttons and swipes; at either end (by either) a toast, and the end reading stays. */
	@Test
	public void dayPopUpAndSwipesMoveBetweenReadings() throws Exception {
		BibleReadingActivity activity = open();
		String first = text(activity, R.id.readingDate);
		// Parsing the shown date back gives its day, so the neighbouring readings are checked at
		// one DAY either side.
		long firstDay = DateFormat.getDateInstance().parse(first).getTime();
		activity.findViewById(R.id.nav_button).performClick();
		clickInPopUp(activity, R.id.prev_button);
		assertEquals(DateFormat.getDateInstance().format(firstDay - DAY), text(activity, R.id.readingDate));
		activity.findViewById(R.id.nav_button).performClick();
		clickInPopUp(activity, R.id.next_button);
		assertEquals(first, text(activity, R.id.readingDate));
		// A rightward swipe steps back one day, just as prev does.
		swipe(activity, 400);
		assertEquals(DateFormat.getDateInstance().format(firstDay - DAY), text(activity, R.id.readingDate));
		toTheLastReading(activity);
		swipe(activity, -400);
		// At the end the swipe only toasts; the date and the text stay on the last reading.
		assertEquals("This is the last reading", ShadowToast.getTextOfLatestToast());
		assertEquals(DateFormat.getDateInstance().format(LAST_SAMPLE_DAY), text(activity, R.id.readingDate));
		assertTrue(page(activity).contains("Wake from sleep"));
		// Goes back one day by swipe, then forward to the last reading by the pop-up, so the next
		// press of next is the one that hits the end.
		swipe(activity, 400);
		activity.findViewById(R.id.nav_button).performClick();
		clickInPopUp(activity, R.id.next_button);
		// Clears earlier toasts, so the assertion below can only see the end toast from the
		// pop-up.
		ShadowToast.reset();
		activity.findViewById(R.id.nav_button).performClick();
		clickInPopUp(activity, R.id.next_button);
		assertEquals("This is the last reading", ShadowToast.getTextOfLatestToast());
		assertEquals(DateFormat.getDateInstance().format(LAST_SAMPLE_DAY), text(activity, R.id.readingDate));

		// A NEWREADINGACTION broadcast with READINGPK 1 jumps straight to the first reading
		// without paging through every day.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent(BibleReadingBaseActivity.NEWREADINGACTION).putExtra("READINGPK", 1));
		finishPageLoads(web(activity));
		activity.findViewById(R.id.nav_button).performClick();
		clickInPopUp(activity, R.id.prev_button);
		assertEquals("This is the first reading", ShadowToast.getTextOfLatestToast());
		// Prev on the first reading only toasts, and the first reading stays shown.
		assertTrue(page(activity).contains("A first sample reading"));
	}

	/** The font pop-up's buttons change the text size, kept between 5 and 40, and save it. */
	@Test
	public void fontPopUpChangesTheTextSizeWithinItsBounds() throws Exception {
		BibleReadingActivity activity = open();
		activity.findViewById(R.id.font_button).performClick();
		clickInPopUp(activity, R.id.large_font_button);
		// After one press, both the page and the saved preference hold 18.
		assertTrue(page(activity).contains("font-size:18px;"));
		assertEquals(18, prefs(activity).getInt(activity.getPackageName() + "fontSize", 0));
		// Thirty more presses would pass 40 at any step of one or more, so the page must show the
		// upper bound.
		for (int i = 0; i < 30; i++) {
			clickInPopUp(activity, R.id.large_font_button);
		}
		assertTrue(page(activity).contains("font-size:40px;"));
		// Forty presses down pass the lower bound in the same way, and 5 is also the value saved.
		for (int i = 0; i < 40; i++) {
			clickInPopUp(activity, R.id.small_font_button);
		}
		assertTrue(page(activity).contains("font-size:5px;"));
		assertEquals(5, prefs(activity).getInt(activity.getPackageName() + "fontSize", 0));
	}

	/** Dark mode (Daily Prayer, Time to Pray, Psalms) and Daily Prayer's traditional form. */
	@Test
	public void darkModeAndTraditionalFormRedrawTheReading() throws Exception {
		BibleReadingActivity dp = start(BibleReadingCommon.BRF_DAILYPRAYER);
		dp.findViewById(R.id.font_button).performClick();
		clickInPopUp(dp, R.id.DarkButton);
		assertTrue(page(dp).contains("CW2styleNIGHT.css"));
		dp.findViewById(R.id.font_button).performClick();
		// contemporaryButton1 switches the form from the default contemporary to traditional and
		// saves ContemporaryDP as false.
		clickInPopUp(dp, R.id.contemporaryButton1);
		assertTrue(page(dp).contains("Traditional form"));
		assertFalse(prefs(dp).getBoolean(dp.getPackageName() + "ContemporaryDP", true));
		dp.findViewById(R.id.font_button).performClick();
		clickInPopUp(dp, R.id.LightButton);
		// The quotes make this match the day stylesheet only, not its NIGHT variant.
		assertTrue(page(dp).contains("'CW2style.css'"));

		BibleReadingActivity psalms = start(BibleReadingCommon.BRF_PSALMS);
		psalms.findViewById(R.id.font_button).performClick();
		clickInPopUp(psalms, R.id.DarkButton);
		// Psalms uses its own stylesheet pair and saves DarkMode as true.
		assertTrue(page(psalms).contains("vlHTMLNIGHT.css"));
		assertTrue(prefs(psalms).getBoolean(psalms.getPackageName() + "DarkMode", false));
	}

	/** The paging display builds the paged reader, turns pages on swipes and shows the count. */
	@Test
	public void pagingAndScrollingDisplays() throws Exception {
		BibleReadingActivity activity = start(BibleReadingCommon.BRF_PSALMS);
		String title = text(activity, R.id.readingTitle);
		activity.findViewById(R.id.font_button).performClick();
		clickInPopUp(activity, R.id.paging_button);
		// Switching to paging rebuilds the page around the paged reader, with the title moved
		// inside it.
		assertTrue(page(activity).contains("window.reader = Monocle.Reader('reader',null,readerOptions);"));
		assertTrue(page(activity).contains("<div id=\"reader\"><div class=general>"));
		assertTrue(page(activity).contains("<div class='heading2'>" + title + "</div>"));
		assertTrue(prefs(activity).getBoolean(activity.getPackageName() + "paging", false));
		// In paging mode a swipe loads a javascript: URL that asks the page script for its page
		// number.
		swipe(activity, -400);
		assertEquals("javascript:Monocle.Flippers.Instant.getConsolePageNumber();", shadowOf(web(activity)).getLastLoadedUrl());
		// The page number comes back as console messages: LAST gives the total and CURRENT the
		// page shown, which together make "2 of 3".
		shadowOf(web(activity)).getWebChromeClient().onConsoleMessage(new ConsoleMessage("LAST:3", "", 1, ConsoleMessage.MessageLevel.LOG));
		shadowOf(web(activity)).getWebChromeClient().onConsoleMessage(new ConsoleMessage("CURRENT:2", "", 1, ConsoleMessage.MessageLevel.LOG));
		assertEquals("2 of 3", text(activity, R.id.readingPageCount));
		activity.findViewById(R.id.font_button).performClick();
		clickInPopUp(activity, R.id.scrolling_button);
		// Scrolling mode gives back the plain page, starting with its style block, and hides the
		// page count.
		assertTrue(page(activity).startsWith("<!DOCTYPE html><style>"));
		assertEquals(View.GONE, activity.findViewById(R.id.readingPageCount).getVisibility());
	}

	/** The morning prayer toggle builds the reflection's morning prayer from SeasonalPrayers.csv. */
	@Test
	public void morningPrayerToggleBuildsTheMorningPrayerForm() throws Exception {
		BibleReadingActivity activity = open();
		activity.findViewById(R.id.font_button).performClick();
		clickInPopUp(activity, R.id.morning_prayer_toggle);
		String page = page(activity);
		// The toggle inserts the preparation, seasonal sentence, Benedictus and collect sections
		// into the reflection.
		assertTrue(page.contains("<p class='red right'>Preparation</p><div class='Preparations'>"));
		assertTrue(page.contains("<p>Placeholder words of preparation. <span class='red'>\u2666</span>"));
		assertTrue(page.contains("Placeholder seasonal sentence for Advent"));
		assertTrue(page.contains("<p class='red right'>Benedictus (The Song of Zechariah)</p><div class='TheBenedictus'>"));
		assertTrue(page.contains("<div class='CollectTextMP'>"));
		assertTrue(prefs(activity).getBoolean(activity.getPackageName() + "morningPrayer", false));
		// A second press turns the toggle off and drops the inserted sections.
		activity.findViewById(R.id.font_button).performClick();
		clickInPopUp(activity, R.id.morning_prayer_toggle);
		assertFalse(page(activity).contains("Preparation</p>"));

		// a reading with neither reflection text nor a quote paragraph has no quote
		BRFReading plain = DatabaseControl.getInstance().getDocument(1);
		plain.theData = "<div class='heading'>Advent</div>\n<p>Plain words</p>";
		// The Benedictus follows straight after the plain paragraph, with nothing inserted between
		// them.
		assertTrue(plain.getFormattedText(true, activity, 1, true, false).contains("</div><p>Plain words</p><p class='red right'>Benedictus"));
	}

	/** The stage buttons show the morning, evening and night prayer; Time to Pray has no evening. */
	@Test
	public void stageButtonsShowTheirPrayer() throws Exception {
		BibleReadingActivity dp = start(BibleReadingCommon.BRF_DAILYPRAYER);
		clickOn(dp, R.id.eveningButton1);
		assertTrue(page(dp).contains("<h2>Evening Prayer</h2>"));
		// The chosen stage's button is marked with a white background.
		assertEquals(Color.WHITE, ((ColorDrawable) dp.findViewById(R.id.eveningButton1).getBackground()).getColor());
		clickOn(dp, R.id.nightButton1);
		assertTrue(page(dp).contains("<h2>Night Prayer</h2>"));
		clickOn(dp, R.id.morningButton1);
		assertTrue(page(dp).contains("<h2>Morning Prayer</h2>"));
		BibleReadingActivity ttp = start(BibleReadingCommon.BRF_TIME_TO_PRAY);
		// Time to Pray hides the evening button, and night is reached directly from morning.
		assertEquals(View.GONE, ttp.findViewById(R.id.eveningButton1).getVisibility());
		clickOn(ttp, R.id.nightButton1);
		assertTrue(page(ttp).contains("<h2>Night Prayer</h2>"));
	}

	/** The star adds the reading to BRF.json and removes it again, and its icon follows. */
	@Test
	public void bookmarkStarAddsAndRemovesTheReading() throws Exception {
		BibleReadingActivity activity = open();
		ImageButton star = activity.findViewById(R.id.fav_button);
		// Icons are checked by the resource id the drawable was created from.
		assertEquals(R.drawable.tool_fav_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(R.drawable.tool_fav_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		// loadFavouriteData returns the saved list, so its length counts the bookmarks.
		assertEquals(1, BibleReadingCommon.loadFavouriteData(activity).length());
		// The star follows the reading shown: off on the previous day, on again once back on the
		// starred one.
		swipe(activity, 400);
		assertEquals(R.drawable.tool_fav_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		swipe(activity, -400);
		assertEquals(R.drawable.tool_fav_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(R.drawable.tool_fav_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(0, BibleReadingCommon.loadFavouriteData(activity).length());
	}

	/** Share opens the chooser with the edition's message. */
	@Test
	public void shareOpensTheChooserWithTheEditionsMessage() throws Exception {
		BibleReadingActivity activity = open();
		activity.findViewById(R.id.share_button).performClick();
		// Share starts a chooser that wraps the email intent, so the subject and text are read
		// from EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Reflections for Daily Prayer", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String message = email.getStringExtra(Intent.EXTRA_TEXT);
		// The day's reading may come from either sample contributor, so the message accepts both.
		assertTrue(message.contains("what Bea Sampleton has to say") || message.contains("what Alex Placeholder has to say"));
		BibleReadingActivity dp = start(BibleReadingCommon.BRF_DAILYPRAYER);
		dp.findViewById(R.id.share_button).performClick();
		email = shadowOf(dp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Daily Prayer from the Church of England", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** A reading's links as the WebView hands them on when tapped. */
	@Test
	public void linksInsideAReadingOpenTheirScreens() throws Exception {
		BibleReadingActivity activity = open();
		// Links are taken from the page itself, so the test follows whatever passage and
		// contributor the day's reading holds.
		String passage = find(page(activity), "href='biblereading:([^']*)'");
		Intent intent = tap(activity, "biblereading:" + passage);
		// A biblereading: link opens a web screen whose URL searches for the passage in the NIV
		// version.
		assertEquals("https://www.biblegateway.com/passage/?search=" + passage + "&version=NIV", intent.getStringExtra("URL"));
		String contributor = find(page(activity), "href='(AIMER-Internal-Contributor[^']*)'");
		intent = tap(activity, "file:///android_asset/" + contributor);
		// A contributor link opens a screen whose HTML extra holds that contributor's text.
		assertTrue(intent.getStringExtra("HTML").contains("is an invented contributor used only in this sample data"));
		// A web: link gains an http scheme, while an asset link is passed on unchanged.
		assertEquals("http://example.org/a", tap(activity, "web:example.org/a").getStringExtra("URL"));
		assertEquals("file:///android_asset/credits.html", tap(activity, "file:///android_asset/credits.html").getStringExtra("URL"));
		// A mailto link is split on commas into recipients; its subject is URL-decoded, and cc
		// goes into its own array.
		intent = tap(activity, "mailto:a@example.org,b@example.org&subject=Hello%20there&cc=c@example.org");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("b@example.org", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[1]);
		assertEquals("Hello there", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("c@example.org", intent.getStringArrayExtra(Intent.EXTRA_CC)[0]);

		BibleReadingActivity suDailyBread = start(BibleReadingCommon.BRF_SU_DAILY_BREAD);
		toTheLastReading(suDailyBread);
		// WayIn and Series links open no screen; they redraw the reading in place.
		assertNull(tap(suDailyBread, "file:///android_asset/" + find(page(suDailyBread), "href='(WayIn)'")));
		assertTrue(page(suDailyBread).contains("The desert in bloom"));
		BibleReadingActivity ewg = start(BibleReadingCommon.BRF_SU_EWG);
		toTheLastReading(ewg);
		assertNull(tap(ewg, "file:///android_asset/" + find(page(ewg), "href='(Series)'")));
		assertTrue(page(ewg).contains("A dream at night"));

		BibleReadingActivity psalms = start(BibleReadingCommon.BRF_PSALMS);
		Matcher verse = Pattern.compile("href='Psalm-Verse\\?Psalm (\\d+)\\. (\\d+)'").matcher(page(psalms));
		assertTrue(verse.find());
		// The page spells the verse reference with spaces, and the tapped URL percent-encodes
		// them, as a WebView would send it.
		intent = tap(psalms, "file:///android_asset/Psalm-Verse?Psalm%20" + verse.group(1) + ".%20" + verse.group(2));
		String verses = intent.getStringExtra("HTML");
		assertTrue(verses.contains("<span class=\"vlstanzanumber\">" + verse.group(2) + "</span>"));
		// Only the referenced verse is included; the next verse number must be absent.
		assertFalse(verses.contains("<span class=\"vlstanzanumber\">" + (Integer.parseInt(verse.group(2)) + 1) + "</span>"));
		// A range such as 3-4 includes both ends and stops before verse 5.
		verses = tap(psalms, "file:///android_asset/Psalm-Verse?Psalm%2023.%203-4").getStringExtra("HTML");
		assertTrue(verses.contains("<span class=\"vlstanzanumber\">3</span>") && verses.contains("<span class=\"vlstanzanumber\">4</span>"));
		assertFalse(verses.contains("<span class=\"vlstanzanumber\">5</span>"));
		String next = find(page(psalms), "href='Psalm-Link\\?([^']*)'");
		// Psalm-Link opens no screen but loads the linked psalm in place, and its title becomes
		// the reading title.
		assertNull(tap(psalms, "file:///android_asset/Psalm-Link?" + next.replace(" ", "%20")));
		assertEquals(next, text(psalms, R.id.readingTitle));
	}

	/** Advent: the audio pop-up plays the day's file or one chapter, with pause and resume. */
	@Test
	public void audioPopUpPlaysTheDayOrAChapter() throws Exception {
		// The array lets the create listener hand back the player that the screen makes.
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		// Every source reports a length of 1000 ms, and the chapter checks below depend on that.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		BibleReadingActivity activity = start(BibleReadingCommon.BRF_ADVENTREFLECTIONS);
		String audioDay = DateFormat.getDateInstance().format(LAST_SAMPLE_DAY - 7 * DAY);
		// Swipes back, at most seven times, until the day a week before the last sample day shows.
		for (int i = 0; i < 7 && !text(activity, R.id.readingDate).equals(audioDay); i++) {
			swipe(activity, 400);
		}
		activity.findViewById(R.id.nav_button).performClick();
		View popUp = popUp();
		ImageButton play = popUp.findViewById(R.id.playPauseButton);
		play.performClick();
		assertTrue(player[0].isPlaying());
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertFalse(player[0].isPlaying());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertTrue(player[0].isPlaying());
		popUp.findViewById(R.id.reflection).performClick();
		// Choosing the reflection chapter seeks to 500 ms into the 1000 ms file.
		assertEquals(500, shadowOf(player[0]).getPendingSeek());
		// 250 ms later, playback has stopped on its own before the file ends, and the button shows
		// play again.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		assertFalse(player[0].isPlaying());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Paging stops at the subscribed range (Sunday Worship); an ended subscription moves to
	 * its last reading, says so and opens the subscription screen; Lent's paid readings open it too.
	 */
	@Test
	public void expiredSubscriptionMovesToTheLastAllowedReading() throws Exception {
		BibleReadingActivity sundayWorship = start(BibleReadingCommon.BRF_SUNDAYWORSHIP);
		// The first allowed day is the subscription start rounded up to a whole day, e.g. a start
		// of day 5 plus 1 ms becomes day 6.
		long firstDay = (BibleReadingCommon.baseDate(SecureDatabase.getInstance().getFrom()) + DAY - 1) / DAY * DAY;
		// Swipes back until the end toast appears, at most 12 times.
		for (int i = 0; i < 12 && !"This is the last reading".equals(ShadowToast.getTextOfLatestToast()); i++) {
			swipe(sundayWorship, 400);
		}
		assertEquals(DateFormat.getDateInstance().format(firstDay), text(sundayWorship, R.id.readingDate));
		startEdition(BibleReadingCommon.BRF_REFLECTIONS, DB);
		// Formatting and parsing today's date gives local midnight, so the saved range matches the
		// device's own day.
		long today = new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis())).getTime();
		// A range that ended two days ago makes the subscription expired when the screen starts.
		SecureDatabase.getInstance().save(today - 30 * DAY, today - 2 * DAY, 1, 7);
		BibleReadingActivity activity = startReadingScreen();
		assertEquals("Subscription/Trial has expired", ShadowToast.getTextOfLatestToast());
		assertEquals(BibleReadingSubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The screen moves to the range's last day, capped at the last sample day.
		assertEquals(DateFormat.getDateInstance().format(Math.min(today - 2 * DAY, LAST_SAMPLE_DAY)), text(activity, R.id.readingDate));

		BibleReadingActivity lent = start(BibleReadingCommon.BRF_LENTREFLECTIONS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		shadowOf(lent).clearNextStartedActivities(); // the season pop-up's own
		// Moving on from Lent's fixed reading opens the subscription screen and keeps that reading
		// shown.
		swipe(lent, -400);
		assertEquals(BibleReadingSubscriptionActivity.class.getName(), shadowOf(lent).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Ash Wednesday sample", text(lent, R.id.readingTitle));
	}

	/** The season pop-ups the reading screen opens, and their buttons. */
	@Test
	public void seasonPopUpsAndTheirButtons() throws Exception {
		BibleReadingActivity lent = start(BibleReadingCommon.BRF_LENTREFLECTIONS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(BibleReadingSubscriptionActivity.class.getName(), shadowOf(lent).getNextStartedActivity().getComponent().getClassName());
		// With Lent's valid flag set in MyPreferences, the next start opens LentAfter instead of
		// the subscription screen.
		lent.getSharedPreferences("MyPreferences", 0).edit().putBoolean("LentReflections2018Valid", true).commit();
		lent = start(BibleReadingCommon.BRF_LENTREFLECTIONS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent intent = shadowOf(lent).getNextStartedActivity();
		assertEquals(LentAfter.class.getName(), intent.getComponent().getClassName());
		LentAfter lentAfter = Robolectric.buildActivity(LentAfter.class, intent).setup().get();
		assertEquals("http://publisher.example/client/client-b/", clickButton(lentAfter, 0).getStringExtra("URL"));

		BibleReadingActivity advent = start(BibleReadingCommon.BRF_ADVENTREFLECTIONS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		intent = shadowOf(advent).getNextStartedActivity();
		assertEquals(AdventAfter.class.getName(), intent.getComponent().getClassName());
		// Advent opens only its one season screen.
		assertNull(shadowOf(advent).getNextStartedActivity());
		AdventAfter adventAfter = Robolectric.buildActivity(AdventAfter.class, intent).setup().get();
		// The second button of AdventAfter opens nothing and closes the screen.
		assertNull(clickButton(adventAfter, 1));
		assertTrue(adventAfter.isFinishing());

		for (int type : new int[] {BibleReadingCommon.BRF_SU_DAILY_BREAD, BibleReadingCommon.BRF_SU_EWG}) {
			BibleReadingActivity su = start(type);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// The SU editions open no season screen on start.
			assertNull(shadowOf(su).getNextStartedActivity());
		}
		Activity[] screens = {Robolectric.setupActivity(SULent.class), Robolectric.setupActivity(EWGLent.class)};
		for (Activity screen : screens) {
			// On both screens the first button opens the subscription screen and the second a web
			// page.
			assertEquals(BibleReadingSubscriptionActivity.class.getName(), clickButton(screen, 0).getComponent().getClassName());
			assertEquals("http://publisher.example/client/client-a/", clickButton(screen, 1).getStringExtra("URL"));
		}
		assertEquals("http://vendor.example/client/customer/", clickButton(Robolectric.setupActivity(AdventBefore.class), 0).getStringExtra("URL"));
		LentBefore lentBefore = Robolectric.setupActivity(LentBefore.class);
		// The second button of LentBefore likewise closes the screen without opening anything.
		assertNull(clickButton(lentBefore, 1));
		assertTrue(lentBefore.isFinishing());
	}

	/** Daily Prayer: a 12-month plan within two weeks of its end opens the upgrade offer. */
	@Test
	public void upgradeOfferNearTheEndOfATwelveMonthPlan() throws Exception {
		// Lets the background work of the app start end before the product id and range are set.
		finishBackgroundWork();
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// A product id ending in .android.12.months marks a twelve-month plan.
		context.getSharedPreferences("MyPreferences", 0).edit()
				.putString("SubscriptionProductID", context.getPackageName() + ".android.12.months").commit();
		// With thirty days left, the end is outside the two-week window, so no screen opens.
		SecureDatabase.getInstance().save(now - 300 * DAY, now + 30 * DAY, 2, 7);
		assertNull(shadowOf(start(BibleReadingCommon.BRF_DAILYPRAYER)).getNextStartedActivity());
		// With ten days left, the end is inside the window, so the upgrade screen opens.
		SecureDatabase.getInstance().save(now - 300 * DAY, now + 10 * DAY, 2, 7);
		Intent offer = shadowOf(start(BibleReadingCommon.BRF_DAILYPRAYER)).getNextStartedActivity();
		assertEquals(BibleReadingUpgradeSubscriptionActivity.class.getName(), offer.getComponent().getClassName());
		// The upgrade screen is run from the offer intent, so it forwards with the upgrade extra
		// and closes.
		BibleReadingUpgradeSubscriptionActivity upgrade = Robolectric.buildActivity(BibleReadingUpgradeSubscriptionActivity.class, offer).setup().get();
		Intent subscription = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(BibleReadingSubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
		assertTrue(subscription.getBooleanExtra("UpgradeSubscription", false));
		assertTrue(upgrade.isFinishing());
	}

	/** Daily Prayer: the podcast feed's answer redraws the reading; offline it adds no player. */
	@Test
	public void podcastFeedRedrawsTheReadingWithoutAPlayerOffline() throws Exception {
		finishBackgroundWork();
		CountDownLatch feedPending = new CountDownLatch(1);
		// Occupies the serial executor until released, so the feed task queued by the start cannot
		// finish before the first page is captured.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				feedPending.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		startEdition(BibleReadingCommon.BRF_DAILYPRAYER, DB);
		BibleReadingActivity activity = startReadingScreen();
		Object shown = shadowOf(web(activity)).getLastLoadDataWithBaseURL();
		// Releasing the executor lets the queued feed task run and redraw the page.
		feedPending.countDown();
		finishBackgroundWork();
		// A new load object shows that a redraw happened, whatever HTML it carries.
		assertNotSame(shown, shadowOf(web(activity)).getLastLoadDataWithBaseURL());
		assertTrue(page(activity).contains("<div class='cwdp'><!-- end inclusion of date and title -->"));
		assertFalse(page(activity).contains("<audio"));
	}

	/** The stage chosen on start from the two switch times (set on the time options screen), in Daily Prayer and Time to Pray. */
	@Test
	public void stageOnStartFollowsTheSwitchTimes() throws Exception {
		int dp = BibleReadingCommon.BRF_DAILYPRAYER;
		String now;
		String stages;
		// Repeats if the minute changed while reading the clock, so all three settings are judged
		// against the same minute.
		do {
			now = new SimpleDateFormat("HH:mm").format(System.currentTimeMillis());
			int hour = Integer.parseInt(now.substring(0, 2));
			int minute = Integer.parseInt(now.substring(3));
			// At now H:M, a morning-to-evening switch at H:M+1 is still ahead, so Morning shows.
			// At H:M it is reached, so Evening shows, while the evening-to-night switch at H:60 is
			// still ahead. With that switch moved to H:M, Night shows.
			stages = stageAt(dp, hour, minute + 1, hour, 60) + stageAt(dp, hour, minute, hour, 60) + stageAt(dp, hour, 0, hour, minute);
		} while (!now.equals(new SimpleDateFormat("HH:mm").format(System.currentTimeMillis())));
		assertEquals("MorningEveningNight", stages);
		// Both switches at 00:00 have always passed, so Night shows.
		assertEquals("Night", stageAt(dp, 0, 0, 0, 0));
		// Time to Pray shows Morning when the first switch is at 00:00 and the second at 24:00.
		assertEquals("Morning", stageAt(BibleReadingCommon.BRF_TIME_TO_PRAY, 0, 0, 24, 0));
	}

	/** getFormattedText's edition branches and getBook. */
	@Test
	public void formattedTextPerEditionAndBookOfTheReference() throws Exception {
		finishBackgroundWork();
		Context context = RuntimeEnvironment.getApplication();
		// Pairs per edition: how reading 31's text must start, then a marker that reading 31 has
		// and reading 1 must not have.
		String[] expected = {
				"<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>", "<a href='WayIn'>",
				"<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>", "<a class='SeriesButton' href='Series'>Introduction to ",
				"<div class='SeriesDiv'><a class='SeriesButton' href='Series'>Introduction</a></div>", "<div class='heading'>",
				"<div class=dateLine>", "<div class='heading'>"};
		int[] types = {BibleReadingCommon.BRF_SU_DAILY_BREAD, BibleReadingCommon.BRF_SU_EWG, BibleReadingCommon.BRF_GUIDELINES, BibleReadingCommon.BRF_WAKE_UP};
		for (int i = 0; i < types.length; i++) {
			startEdition(types[i], DB);
			BRFReading reading = DatabaseControl.getInstance().getDocument(31);
			String text = reading.getFormattedText(false, context, 1, true, false);
			// The text is passed as the assertion message, so a failure shows the whole page.
			assertTrue(text, text.startsWith("<div class=general>" + expected[2 * i]));
			assertTrue(text, text.contains(expected[2 * i + 1]));
			assertFalse(DatabaseControl.getInstance().getDocument(1).getFormattedText(false, context, 1, true, false).contains(expected[2 * i + 1]));
		}
		startEdition(BibleReadingCommon.BRF_DAY_BY_DAY, DB);
		BRFReading reading = DatabaseControl.getInstance().getDocument(31);
		// A double-quoted http link with an unclosed anchor comes out in single quotes, rewritten
		// to web:, with the anchor closed before the h1 ends.
		reading.theData = "<h1>A <a href=\"http://example.org/\">day</h1>";
		assertEquals("<div class=general><h1>A <a href='web:example.org/'>day</a></h1></div>", reading.getFormattedText(false, context, 1, true, false));

		// With no active network, Daily Prayer has to take its offline path.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		startEdition(BibleReadingCommon.BRF_DAILYPRAYER, DB);
		reading = DatabaseControl.getInstance().getDocument(1);
		assertFalse(reading.getFormattedText(false, context, 1, true, false).contains("Could not download readings"));
		// Once the saved range ended 30 days ago, the page ends with the offline-upgrade message.
		SecureDatabase.getInstance().save(0, System.currentTimeMillis() - 30 * DAY, 1, 7);
		String text = reading.getFormattedText(false, context, 1, true, false);
		assertTrue(text.endsWith("<!-- end inclusion of date and title --> <h2>Morning Prayer</h2><p class='subtitle'>Contemporary form, sample order</p> </table><h2>Could not download readings: upgrade to full subscription for offline access</h2></body></div>"));

		// getBook keeps the leading book name of the reference, numbered and multi-word names
		// included; %20 counts as a space, and an empty reference gives an empty name.
		String[][] books = {{"Psalm%2023", "Psalm"}, {"Song of Songs 2.8-13", "Song of Songs"}, {"1 John 4.7-12", "1 John"}, {"Isaiah 40.1-5", "Isaiah"}, {"", ""}};
		for (String[] book : books) {
			reading.ref = book[0];
			assertEquals(book[1], reading.getBook());
		}
	}

	// ---- helpers ----

	/** Sets up the edition as its edition app does, once the start's background work is done, and opens the reading screen. */
	static BibleReadingActivity start(int appType) throws Exception {
		finishBackgroundWork();
		startEdition(appType, DB);
		return open();
	}

	/** Opens the launcher activity, the reading screen, once the background jobs started so far are done. */
	static BibleReadingActivity open() throws Exception {
		finishBackgroundWork();
		return startReadingScreen();
	}

	static WebView web(Activity activity) {
		return activity.findViewById(R.id.fullscreen_content);
	}

	static String page(Activity activity) {
		return shownPage(web(activity));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	static View popUp() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void clickOn(Activity activity, int id) {
		activity.findViewById(id).performClick();
		finishPageLoads(web(activity));
	}

	/**
	 * Buttons are found through the latest pop-up window, so the pop-up must already be open.
	 */
	static void clickInPopUp(Activity activity, int id) {
		popUp().findViewById(id).performClick();
		finishPageLoads(web(activity));
	}

	/** Clicks a season screen's n-th button and returns the screen it opened, if any. */
	static Intent clickButton(Activity screen, int n) {
		// The season screen's buttons must be direct children of the content view's first child,
		// counted from 0.
		ViewGroup content = screen.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(n).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	/** A horizontal swipe across the reading: leftwards (dx < 0) moves on, rightwards back. */
	static void swipe(Activity activity, float dx) {
		// Advances the main looper by a second first, so delayed work from earlier actions has
		// run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View view = activity.findViewById(R.id.fullscreen_touchCapture_content);
		long t = SystemClock.uptimeMillis();
		// Down, halfway move and up all happen at a fixed y within 40 ms, making a fast horizontal
		// fling of dx pixels.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500 + dx / 2, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 500 + dx, 300, 0));
		finishPageLoads(web(activity));
	}

	static void toTheLastReading(Activity activity) {
		// Swipes forward until the last sample day shows, at most 12 times.
		for (int i = 0; i < 12 && !DateFormat.getDateInstance().format(LAST_SAMPLE_DAY).equals(text(activity, R.id.readingDate)); i++) {
			swipe(activity, -400);
		}
	}

	/** Plays the WebView's part when a link is tapped; returns the screen it opened, if any. */
	static Intent tap(Activity activity, String url) {
		// The client must claim the URL by returning true, as the screen handles every tapped link
		// itself.
		assertTrue(shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url));
		finishPageLoads(web(activity));
		return shadowOf(activity).getNextStartedActivity();
	}

	static String find(String page, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(page);
		// Fails with the pattern as the message when nothing matches; otherwise returns the first
		// group.
		assertTrue(regex, matcher.find());
		return matcher.group(1);
	}

	/** The stage a fresh start of the edition shows with the given switch times. */
	static String stageAt(int appType, int meHour, int meMinute, int enHour, int enMinute) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String name = context.getPackageName();
		// Saves both switch times under package-prefixed keys before the fresh start reads them.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(name + "morningEveningHour", meHour).putInt(name + "morningEveningMinute", meMinute)
				.putInt(name + "eveningNightHour", enHour).putInt(name + "eveningNightMinute", enMinute).commit();
		// The stage is read from the page's h2 heading, e.g. Night Prayer gives Night.
		return find(page(start(appType)), "<h2>(\\w+) Prayer</h2>");
	}
}
