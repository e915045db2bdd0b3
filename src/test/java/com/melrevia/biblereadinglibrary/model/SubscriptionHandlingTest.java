/*
 * Checks how SubscriptionHandling and SecureDatabase keep the subscription record across editions,
 * restarts and server answers. The subscription server and hymns service cannot be reached here,
 * so their requests fail and the tests assert the offline outcome. Answers are played instead by
 * calling the private storeSubsDetails and storeHymnsSubDetails by reflection with JSON text.
 * edition restarts the app as another edition. Days are compared as tableDay values, the form the
 * record's getters return.
 */
package com.melrevia.biblereadinglibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.Purchase;
import com.melrevia.biblereadinglibrary.AppTestBase;
import com.melrevia.biblereadinglibrary.BibleReadingActivity;
import com.melrevia.biblereadinglibrary.BibleReadingCommon;
import com.melrevia.biblereadinglibrary.BibleReadingApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;

/** The subscription record (SubscriptionHandling, SecureDatabase). */
public class SubscriptionHandlingTest extends AppTestBase {

	/**
	 * Seconds in a day. The record's day values step by this amount, while millis gives
	 * milliseconds, which is why saved times use DAY * 1000.
	 */
	static final long DAY = 86400L;
	static final String DB = BibleReadingApplication.DATABASE_NAME;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Product IDs are the package name plus a suffix, as the purchase and server answers below
	 * build them.
	 */
	final String pkg = app.getPackageName();

	/**
	 * The start's subscription check (server absent) leaves a trial of today-7..today+7;
	 * a purchase handed to the server is refused offline and the trial stays; a later start
	 * writes no trial over a stored record.
	 */
	@Test
	public void firstStartMakesATrialThatOfflineChecksAndPurchasesKeep() throws Exception {
		finishBackgroundWork();
		SecureDatabase record = SecureDatabase.getInstance();
		// The trial ends seven days after today, getTo runs 770 days ahead, and subtype 0 marks a
		// trial.
		long today = tableDay("yyyy-MM-dd", today());
		assertEquals(today + 7 * DAY, record.getSubTo());
		assertEquals(0, record.getSubType());
		assertEquals(today + 770 * DAY, record.getTo());

		// A purchase of the 12-month product is handed on. Offline the server does not confirm it,
		// so the trial's end and type stay.
		new SubscriptionHandling().add(app, new Purchase("{\"productId\":\"" + pkg
				+ ".android.12.months\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"token\"}", "signature"));
		finishBackgroundWork();
		assertEquals(today + 7 * DAY, record.getSubTo());
		assertEquals(0, record.getSubType());

		record.save(millis("2026-01-01"), millis("2027-01-01"), 2, 42); // as a server answer writes it
		// The restart finds the stored record and writes no trial, so the saved end and type 2 are
		// read back.
		restartApp();
		assertEquals(tableDay("yyyy-MM-dd", "2027-01-01"), SecureDatabase.getInstance().getSubTo());
		assertEquals(2, SecureDatabase.getInstance().getSubType());
	}

	/** getFrom/getTo/getSubTo per edition: fixed ranges, today +/- 770 days, or the stored record. */
	@Test
	public void recordIsReadBackPerEdition() throws Exception {
		finishBackgroundWork();
		SecureDatabase record = SecureDatabase.getInstance();
		long today = tableDay("yyyy-MM-dd", today());
		// The default edition starts from a fixed day, whatever today is.
		assertEquals(tableDay("yyyy-MM-dd", "2010-11-29"), record.getFrom());
		edition(BibleReadingCommon.BRF_SUNDAYWORSHIP, DB);
		assertEquals(today - 7 * DAY, record.getFrom());
		assertEquals(today + 770 * DAY, record.getTo());
		edition(BibleReadingCommon.BRF_DAILYPRAYER, DB);
		assertEquals(today - 770 * DAY, record.getFrom());
		assertEquals(today + 770 * DAY, record.getTo());
		edition(BibleReadingCommon.BRF_PSALMS, DB);
		assertEquals(tableDay("yyyy-MM-dd", "2014-09-01"), record.getFrom());
		assertEquals(tableDay("yyyy-MM-dd", "2015-09-01"), record.getTo());
		edition(BibleReadingCommon.BRF_LENTREFLECTIONS, "LentReflections.sqlite");
		assertEquals(tableDay("yyyy-MM-dd", "2010-01-01"), record.getFrom());
		assertEquals(tableDay("yyyy-MM-dd", "2021-01-01"), record.getTo());
		// For Lent, getSubTo gives the fixed end rather than the stored trial.
		assertEquals(tableDay("yyyy-MM-dd", "2021-01-01"), record.getSubTo());
		// Lets the last edition's start finish before the next test begins.
		finishBackgroundWork();
	}

	/**
	 * subscriptionValid: the record's end (or a later hymns end) counts through its whole last
	 * day; Time to Pray is always valid; Lent needs a hymns subscription to one of its publications.
	 */
	@Test
	public void subscriptionValidBranches() throws Exception {
		finishBackgroundWork();
		SubscriptionHandling check = new SubscriptionHandling();
		check.setContext(app);
		SecureDatabase record = SecureDatabase.getInstance();
		// The fresh trial counts as valid.
		assertTrue(check.subscriptionValid());
		long today = millis(today());
		// A record that ended yesterday is invalid. One that ends at the start of today is still
		// valid, because the whole last day counts.
		record.save(today - 30 * DAY * 1000, today - DAY * 1000, 1, 7);
		assertFalse(check.subscriptionValid());
		record.save(today - 30 * DAY * 1000, today, 1, 7);
		assertTrue(check.subscriptionValid());
		record.save(today - 30 * DAY * 1000, today - DAY * 1000, 1, 7);
		// The record ended yesterday, but the hymns subscription ends tomorrow, and the later end
		// decides.
		record.saveHymnsSub(9, today - DAY * 1000, today + DAY * 1000, 20, 1, 1, "Reflections", "{}");
		assertTrue(check.subscriptionValid());

		edition(BibleReadingCommon.BRF_TIME_TO_PRAY, DB);
		// The hymns subscription is emptied, yet Time to Pray stays valid.
		record.saveHymnsSub(9, 0, 0, 0, 0, 0, "", "");
		assertTrue(check.subscriptionValid());

		edition(BibleReadingCommon.BRF_LENTREFLECTIONS, "LentReflections.sqlite");
		assertFalse(check.subscriptionValid());
		// An active 24 with an inactive 25 (status 0) is not enough. Only the answer with 25
		// active makes it valid.
		storeHymns(check, hymnsAnswer(sub(24, 1, "2099-01-01"), sub(25, 0, "2099-01-01")));
		assertFalse(check.subscriptionValid());
		storeHymns(check, hymnsAnswer(sub(25, 1, "2099-01-01")));
		assertTrue(check.subscriptionValid());
		finishBackgroundWork();
	}

	/**
	 * The subscription server's answer (its sub at "#data"[1]) is stored with the type its product
	 * ID names, and a changed record is toasted; an answer without "#data" stores nothing.
	 */
	@Test
	public void serverAnswerIsStoredWithTheSubscriptionTypeOfItsProduct() throws Exception {
		finishBackgroundWork();
		SubscriptionHandling handling = new SubscriptionHandling();
		handling.setContext(app);
		SecureDatabase record = SecureDatabase.getInstance();
		String[] products = {".android.1.months", ".android.12.months", ".android.offline.1.months",
				".android.offline.12.months", ".lifetime"};
		for (int type = 0; type < products.length; type++) {
			// The suffix at index type maps to subtype (type + 1) % 5: one month gives 1, twelve
			// months 2, offline one month 3, offline twelve months 4, and lifetime 0.
			storeSubs(handling, "{\"#error\":false,\"#data\":[0,{\"id\":" + (40 + type) + ",\"expiredate\":"
					+ "\"2027-01-01 00:00:00\",\"startdate\":\"2026-01-01 00:00:00\",\"productId\":\"" + pkg
					+ products[type] + "\",\"baseOrderNumber\":\"GPA.1\"}]}");
			assertEquals((type + 1) % 5, record.getSubType());
			assertEquals(40 + type, record.getAimerId());
		}
		// The record holds the last answer's expiry.
		assertEquals(tableDay("yyyy-MM-dd", "2027-01-01"), record.getSubTo());
		// The product ID of the last answer is kept in preferences.
		assertEquals(pkg + ".lifetime", app.getSharedPreferences("MyPreferences", 0).getString("SubscriptionProductID", ""));
		assertEquals("Subscription updated", ShadowToast.getTextOfLatestToast());
		// Each of the five answers changed the record's ID and type, so each one showed a toast.
		assertEquals(5, ShadowToast.shownToastCount());

		// With no "#data", the record keeps ID 44 from the lifetime answer and no toast is shown.
		storeSubs(handling, "{\"#error\":true}");
		assertEquals(44, record.getAimerId());
		assertEquals(5, ShadowToast.shownToastCount());
	}

	/**
	 * Hymns sign-in: offline it fails with "No subscription data"; the service's subscriptions
	 * keep the latest active one of the edition's publication, with its plan from the bid; an
	 * error answer is shown; sign-out clears the token and the hymns subscription.
	 */
	@Test
	public void hymnsSignInRecordAndSignOut() throws Exception {
		finishBackgroundWork();
		Activity screen = Robolectric.setupActivity(BibleReadingActivity.class);
		SubscriptionHandling handling = new SubscriptionHandling();
		SecureDatabase record = SecureDatabase.getInstance();
		// With no service reachable, the sign-in fails and stores neither token nor email.
		handling.login("reader@example.org", "secret", screen);
		finishBackgroundWork();
		assertEquals("No subscription data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(record.getHymnsToken());
		assertNull(record.getHymnsEmail());

		record.saveHymnsEmail("reader@example.org"); // what a sign-in answer writes
		record.saveHymnsToken("token");
		// Publication 20 has two active subscriptions, and the later expiry is kept. The
		// subscription for 24 and the inactive one for 20 are skipped, even though they end later.
		storeHymns(handling, hymnsAnswer(sub(20, 1, "2099-01-01"), sub(20, 1, "2098-01-01"),
				sub(24, 1, "2100-01-01"), sub(20, 0, "2101-01-01")));
		// Hymns expiries carry a time part, so they are parsed with the "T" format.
		long end = tableDay("yyyy-MM-dd'T'HH:mm:ss", "2099-01-01T00:00:00");
		assertEquals(end, record.getHymnsSubTo());
		// The plan text comes from the bid in AdditionalAppData, here the offline 12-month
		// product.
		assertEquals(" 12 months Full off-line", record.getHymnsDuration());
		assertEquals(" (Google Play)", record.getHymnsSubProvider());
		// getSubTo takes the hymns end over the trial's end.
		assertEquals(end, record.getSubTo());
		assertTrue(handling.hymnsSubscriptionValid());
		restartApp(); // the start asks the service again with the kept token: offline, kept
		record = SecureDatabase.getInstance();
		assertEquals(end, record.getHymnsSubTo());

		// A Failed answer shows the generic sign-in error and leaves the record as it was.
		storeHymns(handling, "{\"ResponseMessage\":\"Failed\",\"ErrorMessage\":\"Unknown token\"}");
		assertEquals("There was an error whilst trying to log in. Please try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		handling.logoutHymns(app);
		assertEquals("", record.getHymnsToken());
		assertFalse(handling.hymnsSubscriptionValid());
		// After sign-out the token is empty and getSubTo falls back to the trial end of today plus
		// seven days.
		assertEquals(tableDay("yyyy-MM-dd", today()) + 7 * DAY, record.getSubTo());
	}

	/**
	 * Starts another edition once the background work of the earlier one is over. A database of
	 * another name (the name picks the Lent window) is deployed first, as a copy of the sample.
	 */
	static void edition(int appType, String databaseName) throws Exception {
		finishBackgroundWork();
		Application app = RuntimeEnvironment.getApplication();
		// The sample database already has the default name, so only other names need a copy.
		if (!databaseName.equals(DB)) {
			Files.copy(app.getDatabasePath(DB).toPath(), app.getDatabasePath(databaseName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		startEdition(appType, databaseName);
	}

	static String today() {
		// Today's local date, in the same format millis and tableDay parse.
		return new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
	}

	static long millis(String day) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime();
	}

	/**
	 * Parses a day, or a day and time, in local time and turns its milliseconds into the form the
	 * record's getters return.
	 */
	static long tableDay(String format, String day) throws Exception {
		return BibleReadingCommon.tableDate(new SimpleDateFormat(format).parse(day).getTime());
	}

	/**
	 * One hymns-service subscription, whose publication ID doubles as its subscription ID.
	 * AdditionalAppData is JSON inside a string, hence the escaped quotes, and its bid is always
	 * the offline 12-month product.
	 */
	static String sub(int publication, int status, String expiry) {
		return "{\"Title\":\"Pub " + publication + "\",\"AdditionalAppData\":\"{\\\"bid\\\":\\\"x.android.offline.12.months\\\"}\","
				+ "\"PublicationId\":" + publication + ",\"SubscriptionCreatedById\":1,\"SubscriptionId\":" + publication
				+ ",\"ExpiryDate\":\"" + expiry + "T00:00:00\",\"StartDate\":\"2026-01-01T00:00:00\",\"Status\":" + status + "}";
	}

	/**
	 * A successful service answer listing the given subscriptions.
	 */
	static String hymnsAnswer(String... subs) {
		return "{\"ResponseMessage\":\"Success\",\"Subscriptions\":[" + String.join(",", subs) + "]}";
	}

	/** Plays the subscription server's answer, as SubscriptionTask hands it on. */
	static void storeSubs(SubscriptionHandling handling, String answer) throws Exception {
		answer(handling, "storeSubsDetails", answer);
	}

	/** Plays the hymns service's answer, as HymnsSubscriptionTask hands it on. */
	static void storeHymns(SubscriptionHandling handling, String answer) throws Exception {
		answer(handling, "storeHymnsSubDetails", answer);
	}

	/**
	 * getDeclaredMethod finds private methods declared on SubscriptionHandling itself, and
	 * setAccessible lets invoke call them.
	 */
	static void answer(SubscriptionHandling handling, String method, String answer) throws Exception {
		Method store = SubscriptionHandling.class.getDeclaredMethod(method, String.class);
		store.setAccessible(true);
		store.invoke(handling, answer);
	}
}
