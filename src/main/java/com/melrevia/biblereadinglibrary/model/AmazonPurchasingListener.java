/*
 * Routes the store's asynchronous PurchasingListener callbacks to AmazonIapManager. User data sets
 * or clears the user id and marketplace, and product data enables or disables SKUs. Purchase
 * results and purchase-history updates pass every receipt to handleReceipt, then record one
 * subscription state taken from a single receipt. The listener keeps no state of its own beyond
 * the manager it was built with, so each callback acts only through that manager.
 */
package com.melrevia.biblereadinglibrary.model;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Hands the Amazon store's answers to AmazonIapManager: the user, the products on sale, and the
 * receipts, whose newest one decides the stored subscription state.
 */
public class AmazonPurchasingListener implements PurchasingListener {

    private final AmazonIapManager iapManager;

    public AmazonPurchasingListener(final AmazonIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        if (response.getRequestStatus() == RequestStatus.SUCCESSFUL) {
            UserData userData = response.getUserData();
            iapManager.setAmazonUserId(userData.getUserId(), userData.getMarketplace());
        } else {
            // Any status other than SUCCESSFUL clears the stored user with nulls.
            iapManager.setAmazonUserId(null, null);
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        if (response.getRequestStatus() == RequestStatus.SUCCESSFUL) {
            iapManager.enablePurchaseForSkus(response.getProductData());
            iapManager.disablePurchaseForSkus(response.getUnavailableSkus());
        } else {
            // A failed product query disables all purchases.
            iapManager.disableAllPurchases();
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // A failed history query leaves the stored subscription state untouched.
        if (response.getRequestStatus() != RequestStatus.SUCCESSFUL) {
            return;
        }
        Receipt latest = null;
        for (Receipt receipt : response.getReceipts()) {
            iapManager.handleReceipt(receipt.getSku(), receipt, response.getUserData());
            // Only strictly later dates replace the current pick, so among receipts with equal
            // purchase dates the first one listed is kept.
            if (latest == null || receipt.getPurchaseDate().after(latest.getPurchaseDate())) {
                latest = receipt;
            }
        }
        if (latest == null) {
            // With no receipts at all, the state is recorded as not valid, with no receipt details
            // and a count of zero.
            iapManager.setAmazonSubscriptionValid(false, null, null, null, null, 0);
        } else {
            iapManager.setAmazonSubscriptionValid(!latest.isCanceled(), latest.getCancelDate(), latest.getPurchaseDate(),
                    latest.getReceiptId(), latest.getSku(), response.getReceipts().size());
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        if (response.getRequestStatus() == RequestStatus.SUCCESSFUL) {
            Receipt receipt = response.getReceipt();
            iapManager.handleReceipt(receipt.getSku(), receipt, response.getUserData());
            iapManager.setAmazonSubscriptionValid(!receipt.isCanceled(), receipt.getCancelDate(), receipt.getPurchaseDate(),
                    receipt.getReceiptId(), receipt.getSku(), 1);
        } else if (response.getRequestStatus() == RequestStatus.ALREADY_PURCHASED) {
            // ALREADY_PURCHASED brings no receipt, so the manager is asked to reload the
            // subscription status instead.
            iapManager.reloadSubscriptionStatus();
        } else {
            iapManager.purchaseFailed(response.getSku());
        }
    }
}
