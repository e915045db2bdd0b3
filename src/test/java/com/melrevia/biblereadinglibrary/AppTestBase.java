package com.melrevia.biblereadinglibrary;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Each test starts the app afresh: Robolectric creates the manifest's Application (the Reflections
 * edition) before the test, and the singletons it sets up are cleared after the test so that the
 * next test's start builds them again on its own files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@After
	public void clearSingletons() throws Exception {
		ShadowLooper.idleMainLooper();
		clear(BibleReadingCommon.class);
		clear(DatabaseControl.class);
		clear(SecureDatabase.class);
	}

	/** Sets a singleton's static "instance" field back to null. */
	static void clear(Class<?> type) throws Exception {
		Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Starts another edition the way its edition app does: by its own initInstance call. */
	static void startEdition(int appType, String databaseName) throws Exception {
		clear(BibleReadingCommon.class);
		clear(DatabaseControl.class);
		BibleReadingCommon.initInstance(BibleReadingCommon.contextOfApplication, databaseName,
				BibleReadingApplication.CSS_NAME, 1, appType, null, null, null, null);
	}
}
