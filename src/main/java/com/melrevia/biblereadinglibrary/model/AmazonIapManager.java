/*
 * Keeps in-app purchase state for a BibleReadingActivity: the current Amazon user and marketplace,
 * held in a UserIapData, and a flag saying whether the subscription SKU can be bought. Product
 * responses set the flag through enablePurchaseForSkus and disablePurchaseForSkus. Receipts enter
 * through handleReceipt, which passes subscription receipts to handleSubscriptionPurchase. That
 * method revokes a canceled receipt, or verifies and grants a live one and reports the fulfillment
 * result to PurchasingService. setAmazonUserId must have stored a user before a grant or a status
 * reload, since both read userIapData.
 */
package com.melrevia.biblereadinglibrary.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingActivity;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class AmazonIapManager {

    private static final String TAG = "AmazonIAPManager";

    private final BibleReadingActivity readingActivity;
    private UserIapData userIapData;
    /**
     * False until enablePurchaseForSkus sees the subscription SKU; only the SKU-set methods and
     * setMagazineSubsAvailable change it.
     */
    private boolean magazineSubsAvailable;
    
    public AmazonIapManager(BibleReadingActivity activity) {
        readingActivity = activity;
    }

    /*Stores the user's Amazon UserId and marketplace. When the UserId changes,
     *the subscription availability is refreshed.
     */
    public void setAmazonUserId(final String amazonUserId,
                                 final String amazonMarketplace)
    {
        // A null id clears stored user data only if some exists, so repeated null calls trigger no
        // refresh.
        if (amazonUserId == null) {
            if (userIapData != null) {
                userIapData = null;
                this.refreshMagazineSubsAvailability();
            }
        } else if (userIapData == null || !amazonUserId.equals(userIapData.getAmazonUserId())) {
            userIapData = new UserIapData(amazonUserId, amazonMarketplace);
            this.refreshMagazineSubsAvailability();
        }
    }
  
    public void enablePurchaseForSkus(final Map<String, Product> availableSkus) {
        // Only the subscription SKU matters here; if it is absent from the map, the flag is left
        // as it was rather than cleared.
        if (availableSkus.containsKey(AmazonSku.Amazon_SUBS.getSku())) {
            magazineSubsAvailable = true;
        }
    }
    
    public void disablePurchaseForSkus(final Set<String> unEntitledSkus) {
        // If the subscription SKU is not among the unentitled SKUs, the flag keeps its current
        // value.
        if (unEntitledSkus.contains(AmazonSku.Amazon_SUBS.getSku())) {
        	magazineSubsAvailable = false;
        }
    }
      
  	/*Grants or Revokes the subscription depending on whether the receipt is canceled
  	 */
        public void handleSubscriptionPurchase(final Receipt receipt,
                                            final UserData userData)
    {
    	// Any Throwable thrown while the receipt is handled, including one from a null userIapData
    	// during the grant, is caught here and not passed to the caller.
    	try {
	        // Canceled receipts, such as after a refund, go to revocation; all others must pass
	        // verification before the subscription is granted.
	        if (receipt.isCanceled()) {
	            revokeSubscription(receipt, userData.getUserId());
	        } else {
	            if(!verifyReceiptFromYourService(receipt.getReceiptId(), userData)){
	                return;
	            }
	
	            grantSubscriptionPurchase(receipt, userData);
	        }
    	} catch (Throwable t) {};
    }
    
    /**
     * Grant the entitlement purchase to the customer. For the Subscription
     * item, we also validate that the returned SKU is one of the SKUs we are
     * currently offering to the customer. A SKU might have been returned when
     * it has been retired from our catalog, in this case, we will fail the
     * purchase to give the customer a refund right away.
     *
     * @param receipt
     *            purchase receipt for this entitlement item.
     * @param userData
     *            user data for backend validation.
     */
    private void grantSubscriptionPurchase(final Receipt receipt,
                                            final UserData userData) {
        // fromSku returns null for any SKU string other than the subscription's, so a retired or
        // unknown SKU fails the check below.
        final AmazonSku sku = AmazonSku.fromSku(receipt.getSku(), userIapData.getAmazonMarketplace());
        if (sku != AmazonSku.Amazon_SUBS) {
            Log.w(TAG, "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            // Reporting UNAVAILABLE and returning means no record is saved for this receipt.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
            return;
        }

        try {
            saveSubscriptionRecord(receipt, userData.getUserId());
            // FULFILLED is reported only after the record is saved without error; if saving
            // throws, no result is sent and the error is logged.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to grant entitlement purchase, with error " + t.getMessage());
        }
    }
    
    private void saveSubscriptionRecord(Receipt receipt, String id)
    {
    }
    
    /**
     * Handles a canceled subscription purchase, e.g. after an approved refund.
     *
     * @param receipt
     *            purchase receipt for this subscription item.
     * @param userId
     *            userId of the customer.
     */
    private void revokeSubscription(final Receipt receipt, final String userId) {
        // Retrieve the receiptId
    	String k = receipt.getReceiptId();
    }
    
    /**
     * Hook for validating the purchase receipt against a backend service;
     * currently every receipt is accepted.
     *
     * @param receiptId
     *            receiptId of the receipt.
     * @param userData
     *            UserData for the purchasing customer.
     */
    private boolean verifyReceiptFromYourService(final String receiptId, final UserData userData) {
        return true;
    }
    
	/*Determine the product type of the receipt and dispatch to the appropriate
	*  receipt handler.
	*/
	public void handleReceipt(final String productId,
		final Receipt receipt,
			final UserData userData)
	{
		// Only SUBSCRIPTION receipts are acted on; every other product type reaches the default
		// branch and is ignored.
		switch (receipt.getProductType()) {
			case SUBSCRIPTION:
		    	handleSubscriptionPurchase(receipt, userData);
		        break;
		    default:
		}
	}


	/**
	 * Get the latest UserIapData. 
	 */
	public UserIapData getUserIapData() {
		return userIapData;
	}

	public void activate() {
	}

	public boolean isMagazineSubsAvailable() {
		return magazineSubsAvailable;
	}


	public void setMagazineSubsAvailable(boolean magazineSubsAvailable) {
		this.magazineSubsAvailable = magazineSubsAvailable;
	}

        public void disableAllPurchases() {
            // The flag is cleared before the refresh, so the refresh sees purchases as
            // unavailable.
            setMagazineSubsAvailable(false);
            refreshMagazineSubsAvailability();
        }

        public void refreshMagazineSubsAvailability() {
            if (!magazineSubsAvailable) {
            } else {
                UserIapData userData = getUserIapData();
            }
        }
        
    public void deactivate() {
	}

	public void purchaseFailed(String sku) {
	}

        public void reloadSubscriptionStatus() {
            // broadcast that the subscription status has changed
            Intent intent = new Intent("BRFSubscriptionUpdate", null);
            // The "BRFSubscriptionUpdate" action is sent through LocalBroadcastManager, so only
            // receivers registered in this app get it, and it is sent before the user data
            // reloads.
            LocalBroadcastManager.getInstance(this.readingActivity.getApplicationContext()).sendBroadcast(intent);
            userIapData.reloadSubscriptionStatus();
        }

    public void setAmazonSubscriptionValid(boolean b, Date d1, Date d2, String string, String amazonUserId, int i) {
        // Passes all six arguments unchanged to the activity.
        readingActivity.setAmazonSubscriptonValid(b, d1, d2, string, amazonUserId, i);
    }
}
