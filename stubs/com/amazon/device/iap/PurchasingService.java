/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK, which no registry here serves.
 * There is no store here, so it answers as a store with no signed-in user and nothing bought:
 * user data fails, purchase updates hold no receipts and every purchase
 * fails. The answers go, at once, to the listener that registered last.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.device.iap.model.FulfillmentResult;

import java.util.Collections;

public final class PurchasingService {

	private static PurchasingListener listener;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	/**
	 * Answers at once with FAILED and returns nothing, whereas the Amazon SDK returns a RequestId
	 * and answers later.
	 */
	public static void getUserData() {
		if (listener != null) {
			listener.onUserDataResponse(new UserDataResponse(RequestStatus.FAILED, null));
		}
	}

	public static void getPurchaseUpdates(boolean reset) {
		if (listener != null) {
			listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, null,
					Collections.<Receipt>emptyList()));
		}
	}

	public static void purchase(String sku) {
		if (listener != null) {
			listener.onPurchaseResponse(new PurchaseResponse(RequestStatus.FAILED, sku, null, null));
		}
	}

	/**
	 * Empty here, whereas the Amazon SDK sends the result to the Appstore.
	 */
	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
	}
}
