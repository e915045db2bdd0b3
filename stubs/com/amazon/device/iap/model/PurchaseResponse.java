/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK, which no registry here serves.
 */
package com.amazon.device.iap.model;

/**
 * Unlike the Amazon SDK's response, this stub carries no request ID.
 */
public class PurchaseResponse {
	private final RequestStatus requestStatus;
	private final String sku;
	private final UserData userData;
	private final Receipt receipt;

	public PurchaseResponse(RequestStatus requestStatus, String sku, UserData userData, Receipt receipt) {
		this.requestStatus = requestStatus;
		this.sku = sku;
		this.userData = userData;
		this.receipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public String getSku() {
		return sku;
	}

	public UserData getUserData() {
		return userData;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
