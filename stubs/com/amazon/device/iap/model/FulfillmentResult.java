/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK, which no registry here serves.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED, UNAVAILABLE
}
