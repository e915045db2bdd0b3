/*
 * Static information screen with three button handlers that the layout's click attributes can
 * call. The buy button opens the subscription screen and the other button opens the web screen
 * with a fixed address. The return button only goes back. Each opening handler starts its target
 * first and then calls onBackPressed, so this screen closes behind it.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class EWGLent extends Activity {

	/*Constructor.
	  */
	public EWGLent() {
	 	super(); 
	}
	 		 	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lent_ewg);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.lent_before, menu);
	    return true;
	}
	
	public void onBtnClicked(View view){
	}
	
	
	// Opens the subscription screen and leaves this one
			public void buyBtnClicked(View view) {
			
			// The next screen is started before onBackPressed, so it opens while this one
			// finishes.
			startActivity(new Intent(this.getBaseContext(), BibleReadingSubscriptionActivity.class));
			super.onBackPressed();
			
		}

		public void returnBtnClicked(View view) {
			super.onBackPressed();	
		}
		
		public void otherBtnClicked(View view) {
			Intent webIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		 	// The address travels under the "URL" extra key.
		 	webIntent.putExtra("URL", "http://publisher.example/client/client-a/");
		 	startActivity(webIntent);
			super.onBackPressed();
			
		}
}
