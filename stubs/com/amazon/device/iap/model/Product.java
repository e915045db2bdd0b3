/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK, which no registry here serves.
 */
package com.amazon.device.iap.model;

public class Product {
	/**
	 * Only the SKU is kept; the SDK's Product also carries price and title.
	 */
	private final String sku;

	public Product(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
