/*
 * Checks the screen that shows HTML in a WebView, and holds helpers used by other tests:
 * topMenuRow follows the menu to a row's intent, webScreen builds the web screen from an intent,
 * waitFor idles until a condition holds, and fontPopup taps a font pop-up button. Links are tested
 * by calling the WebView client's shouldOverrideUrlLoading directly, then reading the intents the
 * screen queued and the pages it loaded through Robolectric shadows. Started activities are never
 * launched automatically, so each one is taken from the queue and built by hand.
 */
package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The web screen with given HTML, asset pages, the links it handles and the passage fetch. */
public class BibleReadingWebActivityTest extends AppTestBase {

	/** Taps the reading screen's menu button, then the top menu's row with this title. */
	static Intent topMenuRow(Activity reading, String title) {
		// The menu button starts the top menu; its intent is taken from the queue and the menu
		// activity is built from it.
		reading.findViewById(R.id.menu_button).performClick();
		BibleReadingTopTableActivity top = Robolectric.buildActivity(BibleReadingTopTableActivity.class,
				shadowOf(reading).getNextStartedActivity()).setup().get();
		ListView rows = top.findViewById(R.id.top_table_items);
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row is a Map with a "choice_title" entry. If no row matches, nothing is clicked
			// and null is returned; if several match, each is clicked and only the first intent is
			// returned.
			if (title.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("choice_title"))) {
				rows.performItemClick(null, i, 0);
			}
		}
		return shadowOf(top).getNextStartedActivity();
	}

	/** Opens the web screen an intent asks for and returns its WebView. */
	static WebView webScreen(Intent intent) {
		// Fails early unless the intent targets the web screen; an intent with no component throws
		// instead.
		assertEquals(BibleReadingWebActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BibleReadingWebActivity.class, intent).setup().get().findViewById(R.id.webView);
	}

	/** Runs posted and background work until the condition holds (at most about 10 s). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, so about 10 s. The sleep lets background threads run, and
		// idling the main looper runs what they posted back. On timeout it returns quietly, so
		// callers assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Opens the reading screen's font pop-up and taps one of its buttons. */
	static void fontPopup(Activity reading, int button) {
		reading.findViewById(R.id.font_button).performClick();
		// The pop-up is found through the application's latest popup window, which is the one the
		// font button just opened.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(button).performClick();
	}

	/**
	 * In Daily Prayer, dark mode and a larger text size chosen in the font pop-up, the
	 * canticle link of the prayer page opens the web screen on the asset's NIGHT variant in that
	 * size, on black, and scrolls to the link's anchor.
	 */
	@Test
	public void canticleLinkOpensTheNightPageAtItsAnchor() throws Exception {
		startEdition(BibleReadingCommon.BRF_DAILYPRAYER, BibleReadingApplication.DATABASE_NAME);
		BibleReadingActivity reading = startReadingScreen();
		// Text size is chosen first and dark mode second; both are saved and then passed to the
		// web screen the link opens.
		fontPopup(reading, R.id.large_font_button);
		fontPopup(reading, R.id.DarkButton);
		WebView prayer = reading.findViewById(R.id.fullscreen_content);
		// The prayer page has to finish loading before its HTML is searched for the link.
		finishPageLoads(prayer);
		// "href=" is followed by one character (the opening quote), then the asset name; group 1
		// captures the anchor after "#", made of word characters and hyphens.
		Matcher link = Pattern.compile("href=.ntcanticles\\.html#([\\w-]+)").matcher(shownPage(prayer));
		assertTrue(link.find());

		// Calling the client directly stands in for a tap; in the reading screen this link opens a
		// new web screen rather than loading in place.
		shadowOf(prayer).getWebViewClient().shouldOverrideUrlLoading(prayer,
				"file:///android_asset/ntcanticles.html#" + link.group(1));
		WebView web = webScreen(shadowOf(reading).getNextStartedActivity());
		assertTrue(shownPage(web).contains("<link href=\"CW2styleNIGHT.css\""));
		assertTrue(shownPage(web).contains("<style> body {font-size:18px}</style>"));
		assertEquals(Color.BLACK, shadowOf(web).getBackgroundColor());
		// The scroll script is loaded only after the page, so the test waits for it. This route
		// also scrolls up 10 px, which the in-place load below does not.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("javascript:document.getElementById(\"" + link.group(1) + "\").scrollIntoView();window.scrollBy(0, -10);",
				shadowOf(web).getLastLoadedUrl());
	}

	/** A page given as HTML (Help and credits from the top menu) gets the text size saved on the reading screen. */
	@Test
	public void givenHtmlGetsTheSavedTextSize() {
		BibleReadingActivity reading = startReadingScreen();
		// The small size chosen here is saved and applied to the HTML that the Help row passes on.
		fontPopup(reading, R.id.small_font_button);
		WebView web = webScreen(topMenuRow(reading, "Help and credits"));
		assertTrue(shownPage(web).contains("<style type=\"text/css\">body {font-size:16px} body {"));
		assertTrue(shownPage(web).contains("<h2>Help and credits</h2>"));
		assertEquals(Color.WHITE, shadowOf(web).getBackgroundColor());
	}

	/**
	 * Links in the web screen (here in dark mode): a contributor opens that contributor's page,
	 * a file link shows the asset's night variant in place and scrolls to its anchor, a Bible
	 * Gateway link stays in the view, the shop and other http links open outside, and
	 * "onbackpressed" closes the screen.
	 */
	@Test
	public void linksInTheWebScreen() {
		// A web screen built straight from an intent: an HTML extra for the page and a DarkMode
		// flag.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BibleReadingWebActivity.class)
				.putExtra("HTML", "<p>links</p>").putExtra("DarkMode", true);
		WebView web = webScreen(intent);
		Activity screen = (Activity) web.getContext();
		WebViewClient client = shadowOf(web).getWebViewClient();

		// The contributor's name follows "?" and is URL-decoded, so %20 becomes a space. A true
		// result means the screen handled the link itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/AIMER-Internal-Contributor?Bea%20Sampleton"));
		String about = shownPage(webScreen(shadowOf(screen).getNextStartedActivity()));
		assertTrue(about.contains("body {font-size:17px}"));
		assertTrue(about.contains("<p class='contributor'>Bea Sampleton</p>"));

		// A file link reloads the night variant into this same WebView, so no intent is queued,
		// and the scroll script has no offset.
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/ntcanticles.html#magnificat"));
		assertTrue(shownPage(web).contains("<link href=\"CW2styleNIGHT.css\""));
		assertEquals("javascript:document.getElementById(\"magnificat\").scrollIntoView()", shadowOf(web).getLastLoadedUrl());

		// False lets the WebView load the page itself, so nothing is started.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://www.biblegateway.com/passage/?search=John%203"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "https://readingshop.example/books"));
		// The shop link opens a fixed shop address, not the one tapped.
		assertEquals("https://www.readingshop.example/collections/apps", shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.org/page"));
		Intent outside = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		// Another http link also opens a fixed page through ACTION_VIEW, not the tapped address.
		assertEquals("https://appmaker.example/privacy-policy/", outside.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "onbackpressed"));
		assertTrue(screen.isFinishing());
	}

	/**
	 * mailto links become e-mail intents: addresses before the first "&", then exact name=value
	 * pairs (a value holding "=" is dropped); the support link addresses the app's support with
	 * the app's and the subscription's details.
	 */
	@Test
	public void mailtoLinksBecomeEmails() {
		WebView web = webScreen(new Intent(RuntimeEnvironment.getApplication(), BibleReadingWebActivity.class)
				.putExtra("HTML", "<p>mail</p>"));
		Activity screen = (Activity) web.getContext();
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Everything before the first "&" is the address list, split on commas; the later pairs
		// are URL-decoded into subject and body.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@x.example,b@x.example&subject=Hi%20there&body=See%20you"));
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"a@x.example", "b@x.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// "subject=a=b" does not split into exactly one name and one value, so it is dropped and
		// neither extra is set.
		client.shouldOverrideUrlLoading(web, "mailto:a@x.example&subject=a=b");
		mail = shadowOf(screen).getNextStartedActivity();
		assertArrayEquals(new String[] {"a@x.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT) || mail.hasExtra(Intent.EXTRA_TEXT));

		// This keyword is replaced by the support address, and the body is built from the app's
		// stored details.
		client.shouldOverrideUrlLoading(web, "mailto:SupportEmail");
		mail = shadowOf(screen).getNextStartedActivity();
		assertArrayEquals(new String[] {"BibleReadingsupport@appmaker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Bible Reading Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The support body writes dates as yyyy-MM-dd, so the trial end is formatted the same way.
		String trialEnd = new SimpleDateFormat("yyyy-MM-dd").format(BibleReadingSubscriptionActivityTest.trialEnd());
		assertTrue(body.contains("App version:1.0\nApp name: Bible Reading\n"));
		assertTrue(body.contains("Subscription start: 2010-11-29\nSubscription expires: " + trialEnd + "\nSub Type: 0\n"));
		// With no hymns e-mail stored, the body prints "null".
		assertTrue(body.contains("Hymns Email:null"));
	}

	/**
	 * A passage link (web: link with "oremus" in its address) fetches the passage: a served page is
	 * shown rewritten (title paragraph for h1, passage 4 px above the reading size, no scripts, no
	 * dark-mode paragraph); with the server gone the offline page is shown.
	 */
	@Test
	public void passageFetchShowsThePageOrTheOfflinePage() throws Exception {
		// Port 0 lets the system pick a free port on loopback, so parallel runs don't clash.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same page, which contains each part the rewrite keeps or removes.
		server.createContext("/", exchange -> {
			byte[] page = ("<html><h1>oremus</h1><script src=\"o.js\"></script><p>Dark mode: off</p>"
					+ "<div class=\"bible passage\">For God so loved the world</div></html>").getBytes();
			// The declared length must equal the bytes written, or the response is cut short or
			// left hanging.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			BibleReadingActivity reading = startReadingScreen();
			WebView page = reading.findViewById(R.id.fullscreen_content);
			// A "web:" link with an address containing "oremus" is routed to the passage fetch,
			// here on the local server.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
					"web:127.0.0.1:" + server.getAddress().getPort() + "/oremus/?passages=John%203.16");
			// The reading screen only queues the web screen; the fetch starts when that screen is
			// built.
			Intent intent = shadowOf(reading).getNextStartedActivity();

			WebView web = webScreen(intent);
			// The fetch runs off the main thread, so the test idles until the page has been loaded
			// as data.
			waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
			// h1 becomes a centred title paragraph, the script and the dark-mode paragraph are
			// removed, and with no size chosen the passage gets 21px and padding.
			assertEquals("<html><p class=\"obb\" style=\"text-align: center; font-size:25px; color: #D00\">oremus Bible Browser</p>"
					+ "<div style=\"font-size:21px; padding:15px;\" class=\"bible passage\">For God so loved the world</div></html>",
					shownPage(web));

			// The same intent is used again after the server stops, so the second screen's fetch
			// fails and shows the offline page.
			server.stop(0);
			WebView offline = webScreen(intent);
			waitFor(() -> shadowOf(offline).getLastLoadDataWithBaseURL() != null);
			assertTrue(shownPage(offline).contains("<h2>Could not comunicate with bible.oremus.org server"));
		} finally {
			// Runs even when an assertion fails, so the server and its port are always stopped.
			server.stop(0);
		}
	}
}
