/*
 * Base for the Robolectric tests. It supplies helpers that stand in for parts Robolectric does not
 * run, and it resets the app's static singletons between tests. Tests open the reading screen with
 * startReadingScreen, complete WebView loads with finishPageLoads and drain AsyncTasks with
 * finishBackgroundWork. They call restartApp or startEdition to rebuild singletons in the middle
 * of a test. clear nulls each singleton's private field named instance by reflection, so each of
 * those classes must keep that field name.
 */
package com.melrevia.biblereadinglibrary;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts the app afresh: Robolectric creates the manifest's Application (the Reflections
 * edition) before the test, and the singletons it sets up are cleared after the test so that the
 * next test's start builds them again on its own files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@After
	public void clearSingletons() throws Exception {
		// Posted main-thread work runs first, so it cannot act on the singletons after they are
		// cleared.
		ShadowLooper.idleMainLooper();
		clear(BibleReadingCommon.class);
		clear(DatabaseControl.class);
		clear(SecureDatabase.class);
		// Screens left open still listen for local broadcasts: a fresh manager drops them.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	/** Starts the launcher activity, the reading screen, and lets its WebView finish its loads. */
	static BibleReadingActivity startReadingScreen() {
		BibleReadingActivity activity = Robolectric.setupActivity(BibleReadingActivity.class);
		finishPageLoads(activity.findViewById(R.id.fullscreen_content));
		return activity;
	}

	/**
	 * Plays the WebView engine's part, which Robolectric's WebView does not: after each load it
	 * calls the client's onPageFinished with the page's URL (the load's base URL), as a WebView
	 * would, until no new load follows.
	 */
	static void finishPageLoads(WebView webView) {
		ShadowWebView shadow = shadowOf(webView);
		ShadowWebView.LoadDataWithBaseURL finished = null;
		// Stops once the last load is the one already finished, meaning onPageFinished started no
		// new load; the cap of 10 stops a page that keeps reloading from looping forever.
		for (int i = 0; i < 10 && shadow.getLastLoadDataWithBaseURL() != finished; i++) {
			finished = shadow.getLastLoadDataWithBaseURL();
			shadow.getWebViewClient().onPageFinished(webView, finished.baseUrl);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The HTML the WebView was last given. */
	static String shownPage(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Waits for the AsyncTasks started so far (they run one after another on a background thread)
	 * and runs the onPostExecute work they post, a few rounds, as that work may start new tasks.
	 */
	protected static void finishBackgroundWork() throws Exception {
		for (int i = 0; i < 4; i++) {
			// The serial executor runs tasks in submission order, so once this empty task
			// completes every earlier AsyncTask has finished; the 60-second wait makes a stuck
			// task fail the test rather than hang it.
			FutureTask<Void> done = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(done);
			done.get(60, TimeUnit.SECONDS);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Starts the app again, as a later launch does, over the files the earlier start left. */
	protected static void restartApp() throws Exception {
		// Background work from the earlier start must end before its singletons are dropped.
		finishBackgroundWork();
		clear(BibleReadingCommon.class);
		clear(DatabaseControl.class);
		clear(SecureDatabase.class);
		RuntimeEnvironment.getApplication().onCreate();
		finishBackgroundWork();
	}

	/** Sets a singleton's static "instance" field back to null. */
	protected static void clear(Class<?> type) throws Exception {
		Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Starts another edition the way its edition app does: by its own initInstance call. */
	protected static void startEdition(int appType, String databaseName) throws Exception {
		// SecureDatabase is not cleared, so subscription dates saved earlier carry over into the
		// new edition.
		clear(BibleReadingCommon.class);
		clear(DatabaseControl.class);
		BibleReadingCommon.initInstance(BibleReadingCommon.contextOfApplication, databaseName,
				BibleReadingApplication.CSS_NAME, 1, appType, null, null, null, null);
	}
}
