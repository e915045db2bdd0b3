/*
 * Stand-in for the Crashlytics crash-reporting service, which no registry here serves.
 * A reported throwable is written to the log instead of being sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "logException", throwable);
	}
}
