/*
 * Holds the user id and marketplace the store reported, both fixed at construction. It can also
 * ask the store to resend the full purchase history.
 */
package com.melrevia.biblereadinglibrary.model;

import com.amazon.device.iap.PurchasingService;

/**
 * The Amazon user and marketplace that the store reported.
 */
public class UserIapData {

    private final String amazonUserId;
    private final String amazonMarketplace;

    public UserIapData(final String amazonUserId, final String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getAmazonMarketplace() {
        return amazonMarketplace;
    }

    /**
     * Asks the store for the whole purchase history again; the answer reaches the registered
     * listener.
     */
    public void reloadSubscriptionStatus() {
        // The true argument is what makes the request start from the beginning rather than from
        // the last update received.
        PurchasingService.getPurchaseUpdates(true);
    }
}
