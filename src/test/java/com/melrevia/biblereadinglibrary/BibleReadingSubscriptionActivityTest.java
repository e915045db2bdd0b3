/*
 * Checks what the subscription screen shows and does for each edition, stored subscription and
 * sign-in state, all without a store or sign-in service. Each test first sets up state (an edition
 * through startEdition, or records written into SecureDatabase), then calls open(), which builds
 * the activity and idles until the existing-sub line has text, because that line is filled after
 * start-up work ends. State must be stored before open(), since the screen reads it only while
 * starting. Lines are read through text(), and dates are compared through day(). trialEnd() is
 * also used by the web-screen tests to check the support e-mail.
 */
package com.melrevia.biblereadinglibrary;

import static com.melrevia.biblereadinglibrary.BibleReadingWebActivityTest.topMenuRow;
import static com.melrevia.biblereadinglibrary.BibleReadingWebActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

/** The subscription screen in its plain, hymns sign-in and Lent layouts. */
public class BibleReadingSubscriptionActivityTest extends AppTestBase {

	/**
	 * One day in milliseconds. Because it is a long, products like 7 * DAY or 100 * DAY are
	 * computed in long arithmetic and cannot overflow int.
	 */
	static final long DAY = 86400000L;

	/** Opens the subscription screen (from an intent, or as the app's screens do) and lets its start settle. */
	static BibleReadingSubscriptionActivity open(Intent intent) throws InterruptedException {
		// setup() runs create, start and resume, but the subscription lines arrive later, so the
		// screen is idled until they appear. If they never do, waitFor gives up after its limit
		// and the screen is still returned, so the caller's assertions fail instead of hanging.
		BibleReadingSubscriptionActivity screen = Robolectric.buildActivity(BibleReadingSubscriptionActivity.class, intent).setup().get();
		waitFor(() -> text(screen, R.id.ExistingSub).length() > 0);
		return screen;
	}

	/**
	 * The id must name a TextView or one of its subclasses, which include Button; any other view
	 * fails the cast.
	 */
	static String text(BibleReadingSubscriptionActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String day(long millis) {
		// Day of month without a leading zero, short month name and four-digit year, in the
		// default locale and time zone. It has to match the screen's own format, or every date
		// assertion fails.
		return new SimpleDateFormat("d MMM yyyy").format(millis);
	}

	/** The trial the app's start creates ends 7 x 86400 s after today's local midnight. */
	static long trialEnd() {
		// Only the date fields are reset; the milliseconds keep their current value, which makes
		// no difference because callers only format the day.
		Calendar today = Calendar.getInstance();
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
		// Local midnight today plus seven days, matching the expiry of the trial written when the
		// app first starts.
		return today.getTimeInMillis() + 7 * DAY;
	}

	/**
	 * The top menu's Subscription row opens the hymns sign-in layout with the trial's
	 * lines; the store (absent) leaves the buy buttons off and starts no purchase; the FAQ and
	 * privacy links open their pages; restore finds no purchase and closes the screen.
	 */
	@Test
	public void subscriptionScreenFromTheTopMenu() throws Exception {
		// topMenuRow returns the intent the Subscription row starts; open() then builds the screen
		// from it.
		BibleReadingSubscriptionActivity screen = open(topMenuRow(startReadingScreen(), "Subscription"));
		assertEquals("Existing Sub: Trial Subscription", text(screen, R.id.ExistingSub));
		assertEquals("Expiry Date: " + day(trialEnd()), text(screen, R.id.ExpiryDate));
		assertEquals("", text(screen, R.id.subscription_status));

		Button month = screen.findViewById(R.id.subscription_1);
		Button year = screen.findViewById(R.id.subscription_12);
		assertEquals("1 month", month.getText().toString());
		// With no store connection the buy buttons stay disabled, so the clicks below must start
		// nothing.
		assertFalse(month.isEnabled() || year.isEnabled());
		month.performClick();
		year.performClick();
		// getNextStartedActivity removes intents from the queue as it returns them, so null here
		// shows that neither click queued one.
		assertNull(shadowOf(screen).getNextStartedActivity());

		screen.findViewById(R.id.FAQsText).performClick();
		// The queue is first-in first-out, so the FAQ intent is read before the privacy link is
		// clicked.
		assertEquals("https://publisher.example/hymns-support-and-faq/", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.PrivacyText).performClick();
		assertEquals("https://publisher.example/privacy-policy/", shadowOf(screen).getNextStartedActivity().getDataString());

		screen.findViewById(R.id.restore_subscription).performClick();
		// Restore finishes the screen asynchronously, so the test idles until isFinishing turns
		// true.
		waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());
	}

	/**
	 * Sign in: the label opens the form; with the sign-in service absent its offline answer is an
	 * error and no token. Signed in (the token and e-mail its answer would store), the screen says
	 * so and Log out clears the token and goes back to "Sign in".
	 */
	@Test
	public void hymnsSignInOfflineAndSignOut() throws Exception {
		// A null intent opens the screen as a plain launch, without the top-menu route.
		BibleReadingSubscriptionActivity screen = open(null);
		TextView label = screen.findViewById(R.id.HymnSignInButton);
		label.performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.HymnsSignInSection).getVisibility());
		((EditText) screen.findViewById(R.id.hymnsEmail)).setText("reader@mail.example");
		((EditText) screen.findViewById(R.id.hymnsPassword)).setText("secret");
		screen.findViewById(R.id.hymnsSignInButton).performClick();
		// Sign-in runs off the main thread, and its error appears later as a dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No subscription data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed sign-in stores no token, so the getter still returns null.
		assertNull(SecureDatabase.getInstance().getHymnsToken());
		assertEquals("Sign in to Hymnbook.example", label.getText().toString());

		// The signed-in state is written before the screen is reopened, because the screen reads
		// it only while starting.
		SecureDatabase.getInstance().saveHymnsEmail("reader@mail.example");
		SecureDatabase.getInstance().saveHymnsToken("token-1");
		screen = open(null);
		Button button = screen.findViewById(R.id.hymnsSignInButton);
		assertEquals("Signed in as reader@mail.example", text(screen, R.id.HymnSignInButton));
		assertEquals("Log out", button.getText().toString());
		button.performClick();
		// The lambda needs an effectively final variable, and screen is reassigned above, so it is
		// copied here.
		BibleReadingSubscriptionActivity signedOut = screen;
		waitFor(() -> text(signedOut, R.id.HymnSignInButton).startsWith("Sign in"));
		// Log out stores an empty token rather than removing it, so the getter returns "" here,
		// where it returned null after the failed sign-in.
		assertEquals("", SecureDatabase.getInstance().getHymnsToken());
		assertEquals("Sign in to Hymnbook.example", text(screen, R.id.HymnSignInButton));
		assertEquals("Sign in", button.getText().toString());
	}

	/**
	 * Daily Prayer's free version, the plain layout (Encounter with God: its lines come with the
	 * subscription server's offline answer; its own privacy page), and the status and existing
	 * lines for each subscription type the server's answer stores.
	 */
	@Test
	public void statusLinesPerTypeAndEdition() throws Exception {
		// Each startEdition switches the app to another edition before the next open() call.
		startEdition(BibleReadingCommon.BRF_DAILYPRAYER, BibleReadingApplication.DATABASE_NAME);
		BibleReadingSubscriptionActivity screen = open(null);
		assertTrue(text(screen, R.id.subscription_status).startsWith("You currently have the free version of Daily Prayer"));
		assertEquals("Existing Sub: free Basic on-line", text(screen, R.id.ExistingSub));
		assertEquals("Expiry Date: -", text(screen, R.id.ExpiryDate));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.subscription_12).getVisibility());
		// The free Daily Prayer version offers only the yearly button; the monthly one is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.subscription_1).getVisibility());

		startEdition(BibleReadingCommon.BRF_SU_EWG, BibleReadingApplication.DATABASE_NAME);
		screen = open(null);
		// The plain layout has no hymns sign-in label, so the lookup returns null.
		assertNull(screen.findViewById(R.id.HymnSignInButton));
		assertEquals("Existing Sub: Trial Subscription", text(screen, R.id.ExistingSub));
		screen.findViewById(R.id.PrivacyText).performClick();
		assertEquals("https://publisher.example/privacy-policy-terms-of-use-for-scripture-union-apps/",
				shadowOf(screen).getNextStartedActivity().getDataString());

		startEdition(BibleReadingCommon.BRF_REFLECTIONS, BibleReadingApplication.DATABASE_NAME);
		// Both arrays are indexed by type - 1, so type 3 expects "offline 1 Month" and "1 month
		// Full off-line (Google Play)".
		String[] status = {"online 1 Month", "online 12 Month", "offline 1 Month", "offline 12 Month"};
		// The double space in the second entry is exactly what the screen shows, so it must stay.
		String[] existing = {"1 month (Google Play)", "12 months  (Google Play)", "1 month Full off-line (Google Play)",
				"12 months Full off-line (Google Play)"};
		// Each stored subscription began 30 days ago and renews 30 days from now.
		long renewal = System.currentTimeMillis() + 30 * DAY;
		for (int type = 1; type <= 4; type++) {
			// Each pass overwrites the stored subscription before opening a new screen, so every
			// type is read on a fresh start.
			SecureDatabase.getInstance().save(renewal - 60 * DAY, renewal, type, 40 + type);
			screen = open(null);
			assertEquals("You currently have a recurring " + status[type - 1] + " subscription.\nRenewal date: " + day(renewal),
					text(screen, R.id.subscription_status));
			assertEquals("Existing Sub: " + existing[type - 1], text(screen, R.id.ExistingSub));
			// For a recurring subscription, the expiry line shows the same day as the renewal date
			// in the status line.
			assertEquals("Expiry Date: " + day(renewal), text(screen, R.id.ExpiryDate));
		}
	}

	/**
	 * The hymns subscription's line, when it outlasts the app's own: duration and provider from the
	 * stored JSON's "bid" (".12" before ".1", off-line/on-line, Google Play for android bids, else
	 * Apple), or the hymns web shop when there is no bid or no JSON at all.
	 */
	@Test
	public void hymnsDurationAndProviderFromTheStoredJson() throws Exception {
		// Each row pairs the stored JSON with the line expected on screen. For example,
		// "app.android.offline.12.months" contains ".12", so it reads "12 months", and ".12" must
		// be tested before ".1", which it also contains. The last two rows show that a missing bid
		// and missing JSON both fall back to the web shop line, each with the leading space the
		// screen adds.
		String[][] cases = {
				{"{\"ID\":1,\"bid\":\"app.android.offline.12.months\"}", " 12 months Full off-line  (Google Play)"},
				{"{\"bid\":\"app.android.online.1.months\"}", " 1 month Basic on-line  (Google Play)"},
				{"{\"bid\":\"app.ios.3.months\"}", " 3 months  (Apple iTunes)"},
				{"{\"ID\":1}", " Full off-line (hymnbook.example web)"},
				{null, " Full off-line (hymnbook.example web)"}};
		long now = System.currentTimeMillis();
		for (String[] hymns : cases) {
			// The hymns subscription ends 100 days from now, which outlasts the seven-day trial,
			// so its line replaces the app's own.
			SecureDatabase.getInstance().saveHymnsSub(9, now - DAY, now + 100 * DAY, 20, 1, 1, "Hymns", hymns[0]);
			BibleReadingSubscriptionActivity screen = open(null);
			assertEquals("Existing Sub: " + hymns[1], text(screen, R.id.ExistingSub));
			// The expiry date also comes from the hymns subscription in this case.
			assertEquals("Expiry Date: " + day(now + 100 * DAY), text(screen, R.id.ExpiryDate));
		}
	}

	/**
	 * The Lent layout: the welcome and the buy button until a purchase; a store receipt for another
	 * product changes nothing, the Lent product's receipt unlocks all readings (and is kept). The
	 * return button closes the screen.
	 */
	@Test
	public void lentPurchaseUnlocksTheReadings() throws Exception {
		startEdition(BibleReadingCommon.BRF_LENTREFLECTIONS, BibleReadingApplication.DATABASE_NAME);
		BibleReadingSubscriptionActivity screen = open(null);
		Button buy = screen.findViewById(R.id.subscription_1);
		assertEquals("Buy Lent Reflections", buy.getText().toString());
		assertTrue(buy.isEnabled());
		assertEquals("No purchase found", text(screen, R.id.ExistingSub));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.WelcomeToLent).getVisibility());
		// The return button finishes the screen at once, so no wait is needed before the check.
		screen.findViewById(R.id.WelcomeToLent3).performClick();
		assertTrue(screen.isFinishing());

		// A fresh screen is needed, because the previous one is finishing.
		screen = open(null);
		buy = screen.findViewById(R.id.subscription_1);
		// Only the OK response code is built; the tests feed receipts straight to the purchase
		// listener, bypassing the store.
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		// A receipt for any other product leaves the Lent state untouched.
		screen.onPurchasesUpdated(ok, Collections.singletonList(receipt("com.melrevia.biblereadinglibrary.android.1.months")));
		assertEquals("No purchase found", text(screen, R.id.ExistingSub));
		screen.onPurchasesUpdated(ok, Collections.singletonList(receipt("com.melrevia.lentreflections2018.all")));
		assertEquals("All readings unlocked", text(screen, R.id.ExistingSub));
		assertFalse(buy.isEnabled());
		assertEquals(View.GONE, screen.findViewById(R.id.WelcomeToLent).getVisibility());
		// The unlock is also saved under "MyPreferences" (mode 0 is private), so it outlasts this
		// screen.
		assertTrue(screen.getSharedPreferences("MyPreferences", 0).getBoolean("LentReflections2018Valid", false));
	}

	/**
	 * Builds a purchased receipt (state 0) with a fixed token from hand-written JSON; the Purchase
	 * constructor parses it and throws JSONException if the JSON is malformed.
	 */
	static Purchase receipt(String product) throws JSONException {
		return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "signature");
	}
}
