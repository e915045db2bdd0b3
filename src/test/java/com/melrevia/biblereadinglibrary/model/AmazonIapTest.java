/*
 * Drives AmazonPurchasingListener by hand and reads back what AmazonIapManager writes into the
 * "MyPreferences" shared preferences. wireUpStore must run first in each test. It waits for
 * start-up work, builds the reading screen, makes a manager bound to that screen and a listener
 * that feeds the manager, and registers the listener with PurchasingService. After that, the
 * service's own calls answer synchronously through the listener. The tests also call the listener
 * methods directly with responses they build, then check the manager's user data, whether the
 * subscription is available, and the stored receipt keys.
 */
package com.melrevia.biblereadinglibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.melrevia.biblereadinglibrary.AppTestBase;
import com.melrevia.biblereadinglibrary.BibleReadingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Amazon in-app purchasing. Only a package named with "amazon" wires it up in the reading
 * screen, so these tests wire the manager and listener to the reading screen as its onCreate does
 * for such a package, and ask the store (the unpaid stand-in) as its onResume does.
 */
public class AmazonIapTest extends AppTestBase {

	/**
	 * Every receipt and product answer below uses this SKU, so each one matches the subscription
	 * the manager looks for.
	 */
	static final String SKU = AmazonSku.Amazon_SUBS.getSku();
	static final UserData USER = new UserData("amazon-user-1", "US");

	BibleReadingActivity screen;
	AmazonIapManager manager;
	AmazonPurchasingListener listener;

	void wireUpStore() throws Exception {
		// Drains the work queued by the application start before the screen is created.
		finishBackgroundWork();
		screen = Robolectric.setupActivity(BibleReadingActivity.class);
		manager = new AmazonIapManager(screen);
		listener = new AmazonPurchasingListener(manager);
		// PurchasingService keeps only the last listener it was given, so the service calls in
		// each test reach this listener.
		PurchasingService.registerListener(screen.getApplicationContext(), listener);
	}

	SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE. This is the file the Amazon keys below are read from.
		return screen.getSharedPreferences("MyPreferences", 0);
	}

	/**
	 * The store's answers (no user, no receipts, the purchase fails) leave an unpaid state
	 * in preferences; a paid receipt (the test's own) is granted and kept there.
	 */
	@Test
	public void storeAnswersKeepItUnpaidAndAPaidReceiptIsKept() throws Exception {
		wireUpStore();
		// Each call answers before it returns: the user data fails, there are no receipts, and the
		// purchase fails. The next lines can therefore assert with no waiting.
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(true);
		PurchasingService.purchase(SKU);
		assertNull(manager.getUserIapData());
		// The default here is true, so reading false proves the key was written as false rather
		// than left absent.
		assertFalse(prefs().getBoolean("AmazonSubscriptionValid", true));
		// The default of -1 makes 0 prove that the empty history wrote a count of zero.
		assertEquals(0, prefs().getInt("AmazonSubscriptionReceiptCount", -1));
		assertFalse(prefs().contains("HasHadAmazonSubscription"));

		listener.onUserDataResponse(new UserDataResponse(RequestStatus.SUCCESSFUL, USER));
		// This receipt has no cancel date, so it counts as an active subscription.
		Receipt receipt = new Receipt("receipt-1", SKU, ProductType.SUBSCRIPTION, new Date(1796000000000L), null);
		listener.onPurchaseResponse(new PurchaseResponse(RequestStatus.SUCCESSFUL, SKU, USER, receipt));
		assertEquals("amazon-user-1", manager.getUserIapData().getAmazonUserId());
		assertTrue(prefs().getBoolean("AmazonSubscriptionValid", false));
		assertTrue(prefs().getBoolean("HasHadAmazonSubscription", false));
		assertEquals("receipt-1", prefs().getString("AmazonSubscriptionReceiptID", ""));
		assertEquals(SKU, prefs().getString("AmazonSubscriptionSKU", ""));
		assertEquals(1796000000000L, prefs().getLong("AmazonSubscriptionPurchaseDate", 0));
		// An uncancelled receipt is stored with a cancel date of 0.
		assertEquals(0L, prefs().getLong("AmazonSubscriptionCancelDate", -1));
		assertEquals(1, prefs().getInt("AmazonSubscriptionReceiptCount", 0));
	}

	/**
	 * The subscription SKU on sale makes it available, unavailable or a failed product answer
	 * does not; the newest receipt of the history decides, with its cancel date; a failed history
	 * changes nothing; "already purchased" reloads the history from the store (empty: unpaid).
	 */
	@Test
	public void productsReceiptsAndReloadRules() throws Exception {
		wireUpStore();
		// A successful answer that lists the SKU as a product and marks no SKU unavailable.
		ProductDataResponse onSale = new ProductDataResponse(RequestStatus.SUCCESSFUL,
				Collections.singletonMap(SKU, new Product(SKU)), Collections.<String>emptySet());
		listener.onProductDataResponse(onSale);
		assertTrue(manager.isMagazineSubsAvailable());
		// Here the SKU is only in the unavailable set, and no product is listed.
		listener.onProductDataResponse(new ProductDataResponse(RequestStatus.SUCCESSFUL,
				Collections.<String, Product>emptyMap(), Collections.singleton(SKU)));
		assertFalse(manager.isMagazineSubsAvailable());
		// Availability is set again first, so the false after the failed answer shows that a
		// failure clears it rather than keeping the earlier value.
		listener.onProductDataResponse(onSale);
		listener.onProductDataResponse(new ProductDataResponse(RequestStatus.FAILED, null, null));
		assertFalse(manager.isMagazineSubsAvailable());

		listener.onUserDataResponse(new UserDataResponse(RequestStatus.SUCCESSFUL, USER));
		// The cancelled receipt is both first in the list and the newer purchase. Its receipt ID
		// is the one stored, and its cancel date leaves the subscription invalid even though the
		// older receipt is uncancelled.
		Receipt older = new Receipt("r-old", SKU, ProductType.SUBSCRIPTION, new Date(1700000000000L), null);
		Receipt cancelled = new Receipt("r-new", SKU, ProductType.SUBSCRIPTION, new Date(1790000000000L),
				new Date(1795000000000L));
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, USER,
				Arrays.asList(cancelled, older)));
		assertFalse(prefs().getBoolean("AmazonSubscriptionValid", true));
		assertEquals("r-new", prefs().getString("AmazonSubscriptionReceiptID", ""));
		assertEquals(1795000000000L, prefs().getLong("AmazonSubscriptionCancelDate", 0));
		// The count covers every receipt in the history, 2 here, not only the receipt that decided
		// the state.
		assertEquals(2, prefs().getInt("AmazonSubscriptionReceiptCount", 0));
		assertTrue(prefs().getBoolean("HasHadAmazonSubscription", false));

		// A failed history with a null receipt list must leave the stored receipt untouched.
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.FAILED, USER, null));
		assertEquals("r-new", prefs().getString("AmazonSubscriptionReceiptID", ""));

		// ALREADY_PURCHASED makes the manager fetch the history from the store again.
		// PurchasingService answers with no receipts, so the count and cancel date reset, while
		// HasHadAmazonSubscription stays true.
		listener.onPurchaseResponse(new PurchaseResponse(RequestStatus.ALREADY_PURCHASED, SKU, USER, null));
		assertEquals(0, prefs().getInt("AmazonSubscriptionReceiptCount", -1));
		assertEquals(0L, prefs().getLong("AmazonSubscriptionCancelDate", -1));
		assertTrue(prefs().getBoolean("HasHadAmazonSubscription", false));

		// A failed user-data answer clears the user that was set earlier.
		listener.onUserDataResponse(new UserDataResponse(RequestStatus.FAILED, null));
		assertNull(manager.getUserIapData());
	}
}
