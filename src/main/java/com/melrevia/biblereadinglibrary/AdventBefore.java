/*
 * Shows a fixed layout with two buttons: the return button goes back, and the other button hands a
 * preset page to the web screen and then leaves this screen.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class AdventBefore extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advent_before);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lent_before, menu);
		return true;
	}
	
	
	public void onBtnClicked(View v) {
	}
	
	   public void returnBtnClicked(View view)
	    {    
		   super.onBackPressed();
	    }
	   
	   /**
	    * Starting the web screen first and then calling onBackPressed finishes this screen, so
	    * Back from the web screen skips over it.
	    */
	   public void otherBtnClicked(View view)
	    {    
			Intent intent = new Intent(getBaseContext(),BibleReadingWebActivity.class);
			intent.putExtra("URL", "http://vendor.example/client/customer/");
			startActivity(intent);
			super.onBackPressed();
	    }
			
}
