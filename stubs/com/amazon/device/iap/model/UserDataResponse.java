/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK, which no registry here serves.
 */
package com.amazon.device.iap.model;

public class UserDataResponse {
	private final RequestStatus requestStatus;
	private final UserData userData;

	public UserDataResponse(RequestStatus requestStatus, UserData userData) {
		this.requestStatus = requestStatus;
		this.userData = userData;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public UserData getUserData() {
		return userData;
	}
}
