/*
 * Opens the subscription screen with the UpgradeSubscription extra set to true. It then finishes
 * at once, so pressing Back never returns to this screen.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the subscription screen in its upgrade form, then closes.
 */
public class BibleReadingUpgradeSubscriptionActivity extends BibleReadingBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(getBaseContext(), BibleReadingSubscriptionActivity.class);
		intent.putExtra("UpgradeSubscription", true);
		startActivity(intent);
		finish();
	}
}
