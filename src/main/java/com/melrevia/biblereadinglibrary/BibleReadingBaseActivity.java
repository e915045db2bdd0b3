/*
 * Common base for the reading screens: it makes each one full-screen with no title bar and listens
 * for a local new-reading broadcast while the screen is alive. When the broadcast arrives, the
 * main reading screen takes the intent's extras and every other screen derived from this class
 * finishes. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;

public class BibleReadingBaseActivity extends Activity
{
    /**
     * Action the listener filters on; the book readings list posts it with the chosen reading's
     * key.
     */
    public static String NEWREADINGACTION = "LOAD_NEW_READING";

    private NewReadingListener mNewReadingListener;
    private Activity mActivity;
    private String baseName;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	mActivity = this;
    	
    	// Window features must be requested before any content is set, so subclasses call
    	// super.onCreate before their own setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	// Object's toString, not overridden here, starts with the full class name; the listener
    	// tests it by substring to tell the main reading screen from the rest.
    	baseName = this.toString();
    	
    	if ( mNewReadingListener == null )
        {
    		mNewReadingListener = new NewReadingListener();
            LocalBroadcastManager.getInstance(this).registerReceiver(mNewReadingListener, new IntentFilter(NEWREADINGACTION));
    	}
    }
	
    @Override
    public void onDestroy()
    {
        if ( mNewReadingListener != null )
        {
        	LocalBroadcastManager.getInstance (this).unregisterReceiver(mNewReadingListener);
        	mNewReadingListener = null;
    	}

        super.onDestroy();
    }
    
    private class NewReadingListener extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
        {
    		// Only the main reading activity handles the new reading; every other screen closes
    		if ( !baseName.contains("BibleReadingActivity"))
    		{
    			finish();
    		}
    		else
    		{
    			((BibleReadingActivity)mActivity).processExtras(intent);
    		}
        }
    }
    
}
