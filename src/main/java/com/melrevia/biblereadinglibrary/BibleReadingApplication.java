/*
 * Sets up the shared BibleReadingCommon state for the Reflections edition, on the sample database
 * and stylesheet, before any screen opens. It then starts loading the update feed named
 * Reflections.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Application;

import com.melrevia.biblereadinglibrary.model.DatabaseUpdateFeed;

/**
 * The app's start: sets up the Reflections edition on the sample database, then asks for the
 * update feed.
 */
public class BibleReadingApplication extends Application {

	public static final String DATABASE_NAME = "BRFSample.sqlite";
	public static final String CSS_NAME = "BRFStyle.html";
	public static final String FEED_NAME = "Reflections";

	@Override
	public void onCreate() {
		super.onCreate();

		BibleReadingCommon.initInstance(this, DATABASE_NAME, CSS_NAME, 1, BibleReadingCommon.BRF_REFLECTIONS,
				null, null, null, null);
		new DatabaseUpdateFeed().load(this, FEED_NAME);
	}
}
