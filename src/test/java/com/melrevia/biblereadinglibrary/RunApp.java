/*
 * Runs the app the way a launcher would and prints what it shows, as text rather than assertions.
 * The launcher activity comes from the package manager's launch intent, its page is loaded fully
 * before being read, and the menu it opens is built from the intent it queues, so neither screen
 * class is written into the code.
 */
package com.melrevia.biblereadinglibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * A run, not a test: starts the app under Robolectric from the manifest's launcher activity,
 * prints what the reading screen shows, then opens the top menu with the menu button and prints
 * its rows. It asserts nothing; the README names the command that runs it.
 */
public class RunApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// The launch intent names the manifest's launcher activity, and its class name is loaded
		// through reflection.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		// asSubclass throws if the named class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity reading = Robolectric.buildActivity(launcher, launch).setup().get();
		WebView webView = reading.findViewById(R.id.fullscreen_content);
		// The page must finish loading, or the printed text would be empty or partial.
		finishPageLoads(webView);

		System.out.println("== " + launcher.getSimpleName());
		System.out.println("Title: " + ((TextView) reading.findViewById(R.id.readingTitle)).getText());
		System.out.println("Date:  " + ((TextView) reading.findViewById(R.id.readingDate)).getText());
		// Style blocks are removed first (DOTALL, non-greedy) so Html.fromHtml does not print
		// their CSS as text.
		String page = shownPage(webView).replaceAll("(?s)<style>.*?</style>", "");
		System.out.println(Html.fromHtml(page).toString().trim());

		reading.findViewById(R.id.menu_button).performClick();
		Intent next = shadowOf(reading).getNextStartedActivity();
		// The menu activity's class is taken from the queued intent in the same way.
		Activity menu = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("== " + menu.getClass().getSimpleName());
		ListView rows = menu.findViewById(R.id.top_table_items);
		// Each adapter item is a Map, and its title and description are printed for each row.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(i);
			System.out.println("- " + row.get("choice_title") + ": " + row.get("choice_description"));
		}
	}
}
