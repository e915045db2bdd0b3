/*
 * Shows one reading in a WebView for the edition BibleReadingCommon reports, with controls to step
 * between readings, change stage, theme, font size and paging, keep favourites, share and play
 * audio. Loading takes two passes. A control or processExtras sets mPrimaryKey or mCurrentDate and
 * calls loadBaseHTML; the page-finished callback then picks the reading, records the mLast* fields
 * and calls setPaging, which loads the rendered reading into the same WebView. That second load
 * fires the callback again and is skipped because the fields now match, so loadBaseHTML resets
 * them to force a real reload. Link taps are routed in shouldOverrideUrlLoading, and a background
 * feed task re-renders through setPaging to add audio players.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melrevia.biblereadinglibrary.model.AmazonIapManager;
import com.melrevia.biblereadinglibrary.model.AmazonPurchasingListener;
import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.ChapterAudio;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;
import com.melrevia.biblereadinglibrary.model.SubscriptionHandling;
import com.amazon.device.iap.PurchasingService;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * JavaScript must stay enabled because paging mode runs the Monocle reader script and page numbers
 * come back as console messages. The fields below hold the current selection (key, date, stage),
 * the display choices, and "last" copies that the page-finished callback compares to tell a fresh
 * request from the render that setPaging itself triggers.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BibleReadingActivity extends BibleReadingBaseActivity
{
	/**
	 * Height of the title bar, measured on the first animateBar call; 0 means not yet measured,
	 * and a later call measures again.
	 */
	private int mTitleHeight;
	
	private View mTitlesView;
	private View mControlsView;
	/**
	 * Whether the title and control bars are shown; toggleBars flips it, mHideBar clears it, and
	 * onPageFinished schedules the hide only while it is true.
	 */
	private boolean mControlsVisible = true;
	/**
	 * Lazily measured like mTitleHeight; used as the downward slide distance when the controls are
	 * hidden.
	 */
	private int mControlsHeight;
	/**
	 * Platform short animation duration, read once on the first animateBar call.
	 */
	private int mShortAnimTime;


	private ImageButton mFavButton;
    private Button mShareButton;

	private WebView mContentView;
	private GestureDetector gesture;
	private LayoutInflater mInflater;
	private PopupWindow mPopup;
	private Button mPagingButton;
	private Button mScrollingButton;
	/**
	 * Text of the asset t5.html. loadBaseHTML loads it with its font size replaced, and in paging
	 * mode setPaging puts the reading and the reader script inside its reader div.
	 */
	private String mBaseHTML;
	/**
	 * Edition stylesheet asset with newlines removed; setPaging and showContributor write the
	 * font-size rule in at its placeholder comment.
	 */
	private String mBaseCSS;
	/**
	 * Text size in px, persisted under the package name plus "fontSize" with default 17;
	 * changeFontSize keeps it between 5 and 40.
	 */
	private int mBaseFontSize;
	private SharedPreferences mPrefs;
	private String mPackageName;
	/**
	 * Key of the reading to show. -1 tells onPageFinished to choose by mCurrentDate; any other
	 * value is looked up directly, after edition-specific clamping.
	 */
	private int mPrimaryKey;
	/**
	 * Key handled by the last onPageFinished pass; together with mLastIsPaging and
	 * mLastMorningPrayer it lets a repeat load of the same state be skipped.
	 */
	private int mLastKey;
	private BRFReading mReading;
	private TextView mTitle;
	private TextView mDate;
	private TextView mPageCount;
	
	private MediaPlayer mMediaPlayer;
	
	/**
	 * Paging mode turns pages with the reader script; scrolling mode renders plain HTML. Persisted
	 * by setPaging.
	 */
	private boolean mIsPaging;
	private boolean mLastIsPaging;
	/**
	 * Morning prayer option of the reflections editions, persisted under "morningPrayer" and
	 * passed to BRFReading.getFormattedText.
	 */
	private boolean mMorningPrayer;
	private boolean mLastMorningPrayer;
	/**
	 * Day of the reading on the database time scale (seconds, as converted by
	 * BibleReadingCommon.tableDate); date-window queries add or subtract whole days of seconds
	 * around it.
	 */
	private long mCurrentDate;
	/**
	 * Last step requested (-1, 0 or +1); onPageFinished uses it to skip over a missing key in the
	 * same direction or step back when the end is reached.
	 */
	private int mPagingDirection;
	/**
	 * Page numbers reported by the reader script in paging mode; a total of 0 means it has not
	 * been reported yet.
	 */
	private int mCurrentPage = 0;
	private int mTotalPage = 0;
	private EditText mSocialText;
	private boolean mLentIntroShown = false;
	/**
	 * Prayer stage: 1 morning, 2 evening, 3 night, matching the three stage buttons; computed from
	 * the time of day in onCreate.
	 */
	private int mPeriodDP = 1;
	/**
	 * Contemporary or traditional text for the prayer editions, persisted under "ContemporaryDP"
	 * and re-read from preferences by setPaging in scrolling mode.
	 */
	private boolean mContemporaryDP = true;
    /**
     * Stage last rendered by setPaging. loadBaseHTML sets it to 0, which no stage equals, so the
     * prayer editions always reload after a request.
     */
    private int mLastPeriodDP = 0;
	private String mPostMessage;
    private ImageButton mPausePlayButton;
    /**
     * Runs the timer that stops audio at the end of a chapter; its callbacks are cleared on pause
     * and before each new play so only one stop is pending.
     */
    private Handler mHandler;
    /**
     * Holds the delayed bar hide and edition checks posted after a page finishes loading.
     */
    private Handler mDelayedTasksHandler;
    /**
     * Audio chapter rows for the current reading, rebuilt on every getChapterAudio call.
     */
    private ArrayList<ChapterAudio> mAudioChapters;
    
    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    /**
     * Time of the last back press; starting at 0 means the first press always shows the hint
     * instead of leaving.
     */
    private long mBackPressed;
    
    /**
     * Set once a feed task has finished; setPaging asks for the feed again only when this is set
     * and mPodcastItems is still null.
     */
    private boolean mFinishedLoadingPodcastFeed;
    /**
     * Feed entries from RetrievePodcastFeed, each a HashMap with the keys "url", "timeOfDay" and
     * "date"; null until the first task finishes.
     */
    private ArrayList mPodcastItems;

    /**
     * Created only when the build is the Amazon one; onResume and onPause use it under the same
     * check, so it must not be touched otherwise.
     */
    private AmazonIapManager amazonIapManager;

	
	/**
	 * Needs two back presses within TIME_INTERVAL to leave. With a press at 10000 ms the hint
	 * shows and 10000 is stored; a press at 11500 is before 12000 and exits, while one at 12500
	 * shows the hint again and restarts the window.
	 */
	@Override
	public void onBackPressed() {

        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            return;
        } else {
            Toast.makeText(getBaseContext(), "Tap back button in order to exit", Toast.LENGTH_SHORT).show();
        }

        mBackPressed = System.currentTimeMillis();
	}


	/**
	 * Builds the edition's layout, reads preferences and the stage, wires every control, sets the
	 * WebView's link and console clients, and only then calls processExtras. That call must come
	 * last, because its loadBaseHTML fires onPageFinished, which relies on the clients,
	 * preferences, mBaseHTML and mBaseCSS set up here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Each edition has its own layout, but all four must provide the view ids looked up below,
		// since the code after this does not check for missing views.
		if (BibleReadingCommon.getInstance().IsDailyPrayer()) {
            setContentView(R.layout.activity_bible_reading_dp);
        } else if (BibleReadingCommon.getInstance().IsSundayWorship()) {
            setContentView(R.layout.activity_bible_reading_sw);
        } else if (BibleReadingCommon.getInstance().IsTimeToPray()) {
            setContentView(R.layout.activity_bible_reading_ttp);
        } else {
            setContentView(R.layout.activity_bible_reading);
        }
		
		mControlsVisible = true;
		mTitlesView = findViewById(R.id.fullscreen_content_title);
		mControlsView = findViewById(R.id.fullscreen_content_controls);
		mContentView = (WebView) findViewById(R.id.fullscreen_content);

        // The purchase listener is registered here so that the PurchasingService calls made in
        // onResume report to it.
        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
            // Create and initialize AmazonIapManager.
            amazonIapManager = new AmazonIapManager(this);

            // Create and initialize PurchasingListener
            AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(amazonIapManager);

            // Register the PurchasingListener.
            Log.d("AmazonIAP", "onCreate: registering PurchasingListener");
            PurchasingService.registerListener(getApplicationContext(), purchasingListener);
        }
		
		// Daily Prayer only: when the stored product is the 12-month one and the subscription is
		// valid, the upgrade screen opens if now is later than the converted end time less 14
		// days. An end 13 days away opens it; one 15 days away does not.
		if (BibleReadingCommon.getInstance().IsDailyPrayer()) {
            String productID = getApplicationContext().getPackageName() + ".android.12.months";
            String storedProductID = getApplicationContext().getSharedPreferences("MyPreferences", 0).getString("SubscriptionProductID", "");
			SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
			Boolean subscriptionValid = subscriptionHandling.subscriptionValid();
			if (productID.equals(storedProductID) && subscriptionValid) {
				long subTo = (SecureDatabase.getInstance().getSubTo() * 1000L) + 978307200000L; // CoreData timestamp stored as seconds since 1 Jan 2001
				long subToAnnualWithin2Weeks = subTo - 1209600000L; // 14 days earlier
				
				long currentTime = System.currentTimeMillis();
				if (currentTime > subToAnnualWithin2Weeks) {
					// Within 2 weeks of subscription ending and on the 12 month plan.
					Intent intent = new Intent(getBaseContext(), BibleReadingUpgradeSubscriptionActivity.class);
					startActivity(intent);
				}
			}
		}
		
		// Static switch available from KitKat onward; it lets desktop Chrome inspect this app's
		// WebViews, so it is on only in a debuggable build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Activate Chrome Developer Debugging
			mContentView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		
	    // Transparent view over the content that receives touches; its listener below feeds both
	    // the WebView and the gesture detector.
	    View touchCaptureView = findViewById(R.id.fullscreen_touchCapture_content);
	    
		mTitle = (TextView) findViewById(R.id.readingTitle);
        mDate = (TextView) findViewById(R.id.readingDate);
		mPageCount = (TextView) findViewById(R.id.readingPageCount);
       
        mLastKey = 0;
      
        /*
         * Load Preferences
         * */
        mPackageName =getPackageName();
		mPrefs = getSharedPreferences(mPackageName, MODE_PRIVATE);
 
        mBaseFontSize = mPrefs.getInt(mPackageName + "fontSize", 17);
        
        // Newlines are removed because in paging mode setPaging puts this CSS inside a JavaScript
        // string literal, where a raw line break would end the string and break the script.
        mBaseCSS = readTxt(BibleReadingCommon.getInstance().CSSName());
        mBaseCSS = mBaseCSS.replace("\n", "");
        
        // The stored paging choice is read and then set off, so the screen opens in scrolling
        // mode.
        mIsPaging = mPrefs.getBoolean(mPackageName + "paging", false);
        mIsPaging = false;
        
        /*
         * Time-To-Pray Stage
         * */
        if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray()) {
            mIsPaging = false;
            // Read today's time-to-pray stage from user prefs
            int morningEveningHour = 16;
            int morningEveningMinute = 0;
            int eveningNightHour = 19;
            int eveningNightMinute = 0;
            // Hour and minute are taken by formatting now as "HH" and "mm" and parsing the text
            // back into numbers.
            int currentHour = Integer.parseInt(new SimpleDateFormat("HH").format(System.currentTimeMillis()));
            int currentMinute = Integer.parseInt(new SimpleDateFormat("mm").format(System.currentTimeMillis()));
            morningEveningHour = mPrefs.getInt(mPackageName + "morningEveningHour", morningEveningHour);
            morningEveningMinute = mPrefs.getInt(mPackageName + "morningEveningMinute", morningEveningMinute);
            eveningNightHour = mPrefs.getInt(mPackageName + "eveningNightHour", eveningNightHour);
            eveningNightMinute = mPrefs.getInt(mPackageName + "eveningNightMinute", eveningNightMinute);
            if (currentHour > morningEveningHour) {
                if (currentHour > eveningNightHour) {
                    mPeriodDP = 3;
                } else if (currentHour == eveningNightHour && currentMinute >= eveningNightMinute) {
                    mPeriodDP = 3;
                } else {
                    mPeriodDP = 2;
                }
            } else if(currentHour == morningEveningHour && currentMinute >= morningEveningMinute){
                if (currentHour > eveningNightHour) {
                    mPeriodDP = 3;
                } else if (currentHour == eveningNightHour && currentMinute >= eveningNightMinute) {
                    mPeriodDP = 3;
                } else {
                    mPeriodDP = 2;
                }
            } else {
                mPeriodDP = 1;
            }
            mContemporaryDP = mPrefs.getBoolean(mPackageName + "ContemporaryDP", true);
		}
        
        // Time to Pray has no evening stage
        if (BibleReadingCommon.getInstance().IsTimeToPray()) {
            if (mPeriodDP == 2) {
                mPeriodDP = 1;
            }
        }
        
        if (BibleReadingCommon.getInstance().IsReflections()) {
            mIsPaging = false;
        }
        
        // Starting "last" values are the opposite of the current ones, so the first onPageFinished
        // always sees a change and does not skip.
        mLastIsPaging = !mIsPaging;
        
		mMorningPrayer = mPrefs.getBoolean(mPackageName + "morningPrayer",false);
		
		mLastMorningPrayer = !mMorningPrayer;
		
		// No Primary Key
		mPrimaryKey = -1;
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);        
		
        // Each stage button stores its stage, refreshes the highlight and calls
        // loadReadingForDay(0), which keeps the key but resets the "last" fields so the same
        // reading is rendered again for the new stage.
        if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray()) {
            Button morningButton = (Button)findViewById(R.id.morningButton1);
            Button eveningButton = (Button)findViewById(R.id.eveningButton1);
            Button nightButton = (Button)findViewById(R.id.nightButton1);
            if (BibleReadingCommon.getInstance().IsTimeToPray()) {
                eveningButton.setVisibility(View.GONE);
            }
            setDPButtonStage(mPeriodDP);
            
            morningButton.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    mPeriodDP = 1;
                    setDPButtonStage(mPeriodDP);
                    loadReadingForDay(0);
                }
            });
            
            eveningButton.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    mPeriodDP = 2;
                    setDPButtonStage(mPeriodDP);
                    loadReadingForDay(0);
                }
            });
            
            nightButton.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    mPeriodDP = 3;
                    setDPButtonStage(mPeriodDP);
                    loadReadingForDay(0);
                }
            });
		}
		/*
		 * Menu Button (Go to list view)
		 * */
		ImageButton menuButton = (ImageButton) findViewById(R.id.menu_button);
		// Opening the list also flips the bars so they are hidden on return.
		menuButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getBaseContext(), BibleReadingTopTableActivity.class);
				startActivity(intent);
				toggleBars();
			}
		});
		
		
		/*
		 * Navigation Button (audio popup for Advent, otherwise previous/next day)
		 * */
		
		ImageButton navButton = (ImageButton) findViewById(R.id.nav_button);
		
		// Only the Advent edition gets a MediaPlayer; in the other editions mMediaPlayer stays
		// null, which loadReadingForDay checks before resetting it.
		if (BibleReadingCommon.getInstance().IsAdventReflections()) {
			// Set button's play symbol
			navButton.setImageResource(R.drawable.tool_play);
			mMediaPlayer = new MediaPlayer();
		}
		
		navButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The popup is inflated anew on every tap. Dismissing it flips the bars back, and
				// each option below dismisses it after acting.
				if (BibleReadingCommon.getInstance().IsAdventReflections()) {
					View containerView = mInflater.inflate(R.layout.audio_popup, null);

					mPopup = new PopupWindow(containerView,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

					// A background drawable is set so that setOutsideTouchable lets a touch
					// outside the popup dismiss it.
					mPopup.setBackgroundDrawable(new BitmapDrawable());
					mPopup.setOutsideTouchable(true);
					mPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					mPopup.setOnDismissListener(new OnDismissListener()
					{ 
						public void onDismiss() 
						{ 
							toggleBars();
						}
					});
					
				
					ImageButton playPauseButton = (ImageButton) containerView.findViewById(R.id.playPauseButton) ;

                    // Kept in a field so playSoundForXSeconds and the stop timer can switch this
                    // button's icon; it is only assigned once this popup has been opened.
                    mPausePlayButton = playPauseButton;
					
					// The icon starts as the layout's play image and shows pause if audio is
					// already running.
					if (mMediaPlayer.isPlaying()) {
						playPauseButton.setImageResource(R.drawable.pause);
					}
					
					
					playPauseButton.setOnClickListener(new OnClickListener()
				    {
				        public void onClick(final View v)
				        {
				            // Three cases: while playing, pause and cancel the pending stop; when
				            // paused part-way (position above 0), resume; at position 0, play the
				            // whole file from the start with no chapter.
				            if (mMediaPlayer != null) {
				                if (mMediaPlayer.isPlaying()) {
				                    //then pause has been pressed.
				                    mMediaPlayer.pause();
				                    if (mHandler != null) {
				                        mHandler.removeCallbacksAndMessages(null);
				                    }
				                    ((ImageButton) v).setImageResource(R.drawable.play);
	
				                }  else if (mMediaPlayer.getCurrentPosition() > 0) {
				                //then start has been pressed.
				                    mMediaPlayer.start();
				                    ((ImageButton) v).setImageResource(R.drawable.pause);
	
	
				                } else {
				                //then it needs to start playing.
				                    playSoundForXSeconds(null, mReading);
	
				                }
				            }
				        }
    				});
					
					Button playFromBeginningButton = (Button) containerView.findViewById(R.id.playFromStart);
					
					      
					playFromBeginningButton.setOnClickListener(new OnClickListener()
				    {
				        public void onClick(final View v)
				        {
				            playSoundForXSeconds(null, mReading);
				            mPopup.dismiss();
				        }
				    });
					
					Button playIntroduction = (Button) containerView.findViewById(R.id.introduction);

					playIntroduction.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							// Options use the reading's audio rows by position: 0 introduction, 1
							// reading, 2 reflection, 3 collect. With fewer rows getChapterAudio
							// returns null, and the whole file then plays with no stop timer.
							ChapterAudio intro = getChapterAudio(0);
							Log.d("chapterAudio","chapterAudio"); 
							playSoundForXSeconds(intro, mReading);
							mPopup.dismiss();
						}
					});

					
					Button playReading = (Button) containerView.findViewById(R.id.reading);

					playReading.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							ChapterAudio reading = getChapterAudio(1);
							Log.d("chapterAudio","chapterAudio"); 
							playSoundForXSeconds(reading, mReading); 
							mPopup.dismiss();
						}
					});

					
					Button playReflection = (Button) containerView.findViewById(R.id.reflection);

					playReflection.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							ChapterAudio reflection = getChapterAudio(2);
							Log.d("chapterAudio","chapterAudio");  
							playSoundForXSeconds(reflection, mReading);   
							mPopup.dismiss();
						}
					});

					
					Button playCollect = (Button) containerView.findViewById(R.id.collect);

					playCollect.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							ChapterAudio collect = getChapterAudio(3);
							Log.d("chapterAudio","chapterAudio");    
							playSoundForXSeconds(collect, mReading);
							mPopup.dismiss();
						}
					});

				} else {
					// Other editions get previous and next buttons, which move the key by -1 or +1
					// through loadReadingForDay.
					View containerView = mInflater.inflate(R.layout.days_popup, null);
					mPopup = new PopupWindow(containerView,
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

					mPopup.setBackgroundDrawable(new BitmapDrawable());
					mPopup.setOutsideTouchable(true);
					mPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					mPopup.setOnDismissListener(new OnDismissListener()
					{ 
						public void onDismiss() 
						{ 
							toggleBars();
						}
					});

					ImageButton prevButton = (ImageButton) containerView.findViewById(R.id.prev_button);

					prevButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							loadReadingForDay(-1);
							mPopup.dismiss();
						}
					});

					ImageButton nextButton = (ImageButton) containerView.findViewById(R.id.next_button);

					nextButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							loadReadingForDay(1);
							mPopup.dismiss();
						}
					});
				}
			}
		});
		
		/*
		 * Font Button 
		 * */
	
		ImageButton fontButton = 	(ImageButton) findViewById(R.id.font_button); 

		   // The options popup is built on every tap. Each edition shows only some of its rows:
		   // light/dark, contemporary/traditional, morning prayer and paging/scrolling.
		   fontButton.setOnClickListener(new OnClickListener() {
		       public void onClick(final View v)
		       {
		           View containerView = mInflater.inflate(R.layout.view_options_popup, null);
		
		           // Light/dark is hidden by default and shown again below only for the prayer
		           // editions and Psalms.
		           LinearLayout lightDarkLayout = (LinearLayout) containerView.findViewById(R.id.LightDark);
		           lightDarkLayout.setVisibility(View.GONE);
		           
		           Button lightButton = (Button) containerView.findViewById(R.id.LightButton);
		           Button darkButton = (Button) containerView.findViewById(R.id.DarkButton);

		           // Pressed state marks the current theme, read from the same preference
		           // setPaging uses.
		           Boolean darkMode = mPrefs.getBoolean(mPackageName + "DarkMode", false);
		           
		         if (darkMode) {
		        	 darkButton.setPressed(true);
		        	 lightButton.setPressed(false);
		         } else {
		        	 darkButton.setPressed(false);
		        	 lightButton.setPressed(true);
		         }
                   
                   // The theme is written before setPaging is called, because setPaging reads
                   // DarkMode from preferences rather than from a field.
                   lightButton.setOnClickListener(new OnClickListener() {
                       public void onClick(final View v)
                       {
                   		SharedPreferences.Editor editor = mPrefs.edit();
           	    		editor.putBoolean(mPackageName + "DarkMode", false);
           	    		editor.commit();
           	    		setPaging();
                           mPopup.dismiss();
                       }
                   });
                   darkButton.setOnClickListener(new OnClickListener() {
                       public void onClick(final View v)
                       {
                   		SharedPreferences.Editor editor = mPrefs.edit();
           	    		editor.putBoolean(mPackageName + "DarkMode", true);
           	    		editor.commit();
           	    		setPaging();
                           mPopup.dismiss();
                       }
                   });
		   
		   // Prayer editions show the contemporary toggle and the theme row but hide paging; Time
		   // to Pray then hides the contemporary row again.
		   if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
		   {
		    LinearLayout contemporaryModernLayout = (LinearLayout) containerView.findViewById(R.id.ContempModern);
		    	contemporaryModernLayout.setVisibility(View.VISIBLE);
		    	lightDarkLayout.setVisibility(View.VISIBLE);
		    	
		   	   RelativeLayout pagingScrolling = (RelativeLayout) containerView.findViewById(R.id.PagingScrolling1);
		    	pagingScrolling.setVisibility(View.GONE);
		    	Button contemporaryButton = (Button) containerView.findViewById(R.id.contemporaryButton1);
		    	if (BibleReadingCommon.getInstance().IsTimeToPray()) {
		    		contemporaryModernLayout.setVisibility(View.GONE);
                }
		    	if (mContemporaryDP) {
		    		contemporaryButton.setText("Contemporary");
		    	} else {
		    		contemporaryButton.setText("Traditional");
		    	}
		    	   
		    	   // The new choice has to be committed before setPaging, because the scrolling
		    	   // branch of setPaging reloads mContemporaryDP from preferences and would
		    	   // otherwise undo the toggle.
		    	   contemporaryButton.setOnClickListener(new OnClickListener() {
		    	       public void onClick(final View v)
		    	       {
		    	      		mContemporaryDP = !mContemporaryDP;
		    	    		SharedPreferences.Editor editor = mPrefs.edit();
		    	    		editor.putBoolean(mPackageName + "ContemporaryDP", mContemporaryDP);
		    	    		editor.commit();
		    	    		setPaging();
		    	               mPopup.dismiss();
		    	       }
		    	   });
		   } else if (BibleReadingCommon.getInstance().IsPsalms()) {
               // add the light/dark controls
               lightDarkLayout.setVisibility(View.VISIBLE);
               
               // Make contemporary modern invisible for psalms
               LinearLayout contemporaryModernLayout = (LinearLayout) containerView.findViewById(R.id.ContempModern);
               contemporaryModernLayout.setVisibility(View.GONE);
           } else if (BibleReadingCommon.getInstance().IsSundayWorship()) {
               // Make contemporary modern invisible for Sunday Worship
               LinearLayout contemporaryModernLayout = (LinearLayout) containerView.findViewById(R.id.ContempModern);
               contemporaryModernLayout.setVisibility(View.GONE);
               RelativeLayout pagingScrolling = (RelativeLayout) containerView.findViewById(R.id.PagingScrolling1);
               pagingScrolling.setVisibility(View.GONE);
           } else {
		    	LinearLayout contemporaryModernLayout = (LinearLayout) containerView.findViewById(R.id.ContempModern);
		    	contemporaryModernLayout.setVisibility(View.GONE);

		    }
		   
		   // The reflections editions show the morning prayer switch in place of paging; changing
		   // it persists the value and reloads the same reading through loadReadingForDay(0).
		   if (BibleReadingCommon.getInstance().IsReflections() || BibleReadingCommon.getInstance().IsLentReflections() || BibleReadingCommon.getInstance().IsAdventReflections()) {
  			    LinearLayout morningPrayerLayout = (LinearLayout) containerView.findViewById(R.id.morningPrayerView);
			    morningPrayerLayout.setVisibility(View.VISIBLE);
				ToggleButton morningPrayerTB = (ToggleButton) containerView.findViewById(R.id.morning_prayer_toggle);     
		    
				morningPrayerTB.setChecked(mMorningPrayer);
		    	RelativeLayout pagingScrolling = (RelativeLayout) containerView.findViewById(R.id.PagingScrolling1);
		    	pagingScrolling.setVisibility(View.GONE);
				morningPrayerTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						mMorningPrayer = isChecked;
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putBoolean(mPackageName + "morningPrayer", mMorningPrayer);
						editor.commit();
						loadReadingForDay(0);
						mPopup.dismiss();
					}
				});
		   }
		   
		   
		   // The selected mode is shown with the highlight colour and the other in grey; Lent
		   // hides both buttons.
		   mPagingButton = (Button) containerView.findViewById(R.id.paging_button);
		   mScrollingButton = (Button) containerView.findViewById(R.id.scrolling_button);
           if (BibleReadingCommon.getInstance().IsLentReflections()) {
               mPagingButton.setVisibility(View.GONE);
               mScrollingButton.setVisibility(View.GONE);
           }
		   mPagingButton.setBackgroundColor(mIsPaging ? Color.parseColor("#29CC57") :Color.GRAY);
		   mScrollingButton.setBackgroundColor(!mIsPaging ? Color.parseColor("#29CC57") : Color.GRAY);
		   
		   // Both buttons set the mode, recolour both, and call setPaging, which persists the mode
		   // and re-renders the current reading.
		   mPagingButton.setOnClickListener(new OnClickListener() {
		       public void onClick(final View v)
		       {
		    	   mIsPaging = true;
		    	   mPagingButton.setBackgroundColor(mIsPaging ? Color.parseColor("#29CC57") :Color.GRAY);
		    	   mScrollingButton.setBackgroundColor(!mIsPaging ? Color.parseColor("#29CC57") : Color.GRAY);
		    	   setPaging();
	               mPopup.dismiss();
		       }
		   });
		   mScrollingButton.setOnClickListener(new OnClickListener() {
		       public void onClick(final View v)
		       {
		    	   mIsPaging = false;
		    	   mPagingButton.setBackgroundColor(mIsPaging ? Color.parseColor("#29CC57") :Color.GRAY);
		    	   mScrollingButton.setBackgroundColor(!mIsPaging ? Color.parseColor("#29CC57") : Color.GRAY);
		    	   setPaging();
	               mPopup.dismiss();
		       }
		   });
		   
		           // The popup is created after its controls are wired and shown at the bottom;
		           // closing it flips the bars.
		           mPopup = new PopupWindow(containerView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		           mPopup.setBackgroundDrawable(new BitmapDrawable());
		           mPopup.setOutsideTouchable(true);
		           mPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		           mPopup.setOnDismissListener(new OnDismissListener()
						{ 
							public void onDismiss() 
							{ 
								toggleBars();
							}
						});
		           // The font buttons leave the popup open, so the size can be stepped repeatedly
		           // before dismissing.
		           Button smallFontButton = (Button) containerView.findViewById(R.id.small_font_button);
		           smallFontButton.setOnClickListener(new OnClickListener() {
		               public void onClick(final View v)
		               {	
		                   changeFontSize(-1);
		               }
		           });
		           Button largeFontButton = (Button) containerView.findViewById(R.id.large_font_button);
		           largeFontButton.setOnClickListener(new OnClickListener() {
		               public void onClick(final View v)
		               {
		                   changeFontSize(1);
		               }
		           });
		           
		       }
		    } );
		
		/*
		 * Favourite Button
		 * */
		mFavButton = (ImageButton) findViewById(R.id.fav_button);
		
		// Favourites are a JSON array of objects with an "id" field. A tap removes the current
		// reading's entry if present and adds it otherwise, then saves the array and updates the
		// icon.
		mFavButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{					
				if (mReading == null) {
					return;
				}
				JSONArray favouriteArr = BibleReadingCommon.loadFavouriteData(getBaseContext());
				try
				{
					String recordID = mReading.id + "";

			          boolean found = false;
			          int i;
			          // When a match is found, i stays at its index for the copy below. With ids
			          // [3, 7, 9] and reading 7, i is 1 and the new array is [3, 9].
			          for (i = 0; i < favouriteArr.length(); i++)
			          {
			            
			            if (favouriteArr.getJSONObject(i).getString("id").compareTo(recordID) == 0)
			            {
			              found = true;
			              break;
			            }
			          }
					
			          if (found){
			            // delete from favourites
			            JSONArray newArr = new JSONArray();
			            for (int j=0;j<favouriteArr.length();j++) {
			            	if (j != i) {
			            		newArr.put(favouriteArr.getJSONObject(j));
			            	}
			            }
			            
			            favouriteArr = newArr;
			            
						mFavButton.setImageResource(R.drawable.tool_fav_off);

			          } else {
			            // add to favourites
			            JSONObject jsonObject = new JSONObject("{ id : "+mReading.id+"}");
			            favouriteArr.put(jsonObject);
						mFavButton.setImageResource(R.drawable.tool_fav_on);

			          }
					
					
					BibleReadingCommon.saveFavourite(favouriteArr, getBaseContext());

				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		});
		
		/*
		 * Share Button
		 * */
		mShareButton = (Button) findViewById(R.id.share_button);
		
		// Builds share texts for the edition and offers them through a chooser. Where more than
		// one edition check is true, the later block overwrites the earlier texts. Any exception
		// while building or starting is only logged.
		mShareButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (mReading == null) {
					return;
				}
				try
				{
					  String message = "";
                      String subject = "";
                      String twitter = "";
					  String urlToPost = "";
      				  String mmsmessage = "";
      				  String textMessage = "";
				      if (BibleReadingCommon.getInstance().IsSundayWorship()) {
				    	  
				        urlToPost = "https://play.google.com/store/apps/details?id=com.melrevia.sundayworship";
    				    message = "Sunday Worship from the Church of England";
					    message = message + "\n\n" + "Download the new, official app free: " + urlToPost;
						  
					    subject = "Sunday Worship";
					    
					    twitter = "Sunday Worship from the Church of England\n\nDownload for free: " + urlToPost;
					      mmsmessage = message;
					      textMessage = message;
				      } 
                      if (BibleReadingCommon.getInstance().IsReflections())
                      {
							String body = Html.fromHtml(mReading.theData).toString();
							String bodyExcerpt = body.substring(0, 180);
                            bodyExcerpt = bodyExcerpt.replace(mReading.title, "");
                            bodyExcerpt = bodyExcerpt.replace("\n\n\n\n", "\n\n");
							message = "Reflections for Daily Prayer";
					        message = message + "\n\n" + "I have been reading Reflections for Daily Prayer and thought you might be interested in what " + mReading.contributor + " has to say about this reading.";
					        message = message + "\n\n" + mReading.title;

						        
						        urlToPost = "https://play.google.com/store/apps/details?id=com.melrevia.reflections";
						        message = message + "\n\n" + "You can see the full text of the reflection and try the app at " + urlToPost;

								    subject = "Reflections for Daily Prayer";
								    
								    twitter = "Today's Reflections for DailyPrayer Android App reading explores " + mReading.title + " " + urlToPost;
								      mmsmessage = message;
								      textMessage = message;
                        }

                        if (BibleReadingCommon.getInstance().IsPsalms())
                        {
							// The psalm excerpt is the first 180 characters of the reading as
							// plain text, with the title removed and a run of four newlines
							// reduced to two.
							String body = Html.fromHtml(mReading.theData).toString();
							String bodyExcerpt = body.substring(0, 180);
                          bodyExcerpt = bodyExcerpt.replace(mReading.title, "");
                          bodyExcerpt = bodyExcerpt.replace("\n\n\n\n", "\n\n");
							
							message = "Reflections on the Psalms";
							message = message + "\n\n" + "I have been reading Reflections on the Psalms and thought you might be interested in what " + mReading.contributor + " has to say about this psalm.";
							message = message + "\n\n" + mReading.title + "\n\n";
							message = message + bodyExcerpt + "...";
							
							
							// In App
								
								urlToPost = "https://app-publisher.example/app/reflections-on-the-psalms/";
								
								message = message + "\n\n" + "You can see the full text of the reflection and buy the app at " + urlToPost  ;
								twitter = "Today's Reflections on the Psalms Android App reading explores " + mReading.title + " http://app-publisher.example/app/reflections-on-the-psalms/ #RFDP";
							
							subject = "Reflections on the Psalms";
          					      mmsmessage = message;
          					      textMessage = message;
                        }
						

                        // Daily Prayer

                        if (BibleReadingCommon.getInstance().IsDailyPrayer())
                        {
                            message = "Daily Prayer from the Church of England";
                            message = message + "\n\n" + "I have been reading Daily Prayer from the Church of England and thought you might be interested.";
                            
                            
                            // In App
                            
                            urlToPost = "http://app-publisher.example/app/dailyprayer/";
                            
                            message = message + "\n\n" + "You can see the full text of the Daily Prayer from the Church of England and buy the app at " + urlToPost  ;
                            twitter = "Daily Prayer from the Church of England Android App " + urlToPost + " #RFDP";
                            
                            subject = "Daily Prayer from the Church of England";
                                  mmsmessage = message;
                                  textMessage = message;
                        }
                        
                        // Time to Pray
                        
                        if (BibleReadingCommon.getInstance().IsTimeToPray())
                        {
                            message = "Time to Pray from the Church of England";
                            message = message + "\n\n" + "I have been reading Time to Pray from the Church of England and thought you might be interested.";
                            
                            
                            // In App
                            
                            urlToPost = "http://app-publisher.example/app/timetopray/";
                            
                            message = message + "\n\n" + "You can see the full text of the Time to Pray from the Church of England and buy the app at " + urlToPost  ;
                            twitter = "Time to Pray from the Church of England Android App " + urlToPost + " #RFDP";
                            
                            subject = "Time to Pray from the Church of England";
                                  mmsmessage = message;
                                  textMessage = message;
                        }
                        
    					if (BibleReadingCommon.getInstance().IsAdventReflections())
    					{
							String body = Html.fromHtml(mReading.theData).toString();
							String bodyExcerpt = body.substring(0, 180);
                            bodyExcerpt = bodyExcerpt.replace(mReading.title, "");

                            bodyExcerpt = bodyExcerpt.replace("\n\n\n\n", "\n\n");
    						message = "Reflections for Advent";
					        message = message + "\n\n" + "I have been reading Reflections for Advent and thought you might be interested in what " + mReading.contributor + " has to say about this reading.";
					        message = message + "\n\n" + mReading.title;

						        
						        urlToPost = "https://play.google.com/store/apps/details?id=com.melrevia.reflections";
						        message = message + "\n\n" + "You can see the full text of the reflection and try the app at " + urlToPost;

								    subject = "Reflections for Advent";
								    
								    twitter = "Today's Reflections Advent Android App reading explores " + mReading.title + " " + urlToPost;
								      mmsmessage = message;
								      textMessage = message;
                        }
						
 
      // The email intent is the chooser's base target; the per-app intents built below are added
      // in front of it.
      Intent emailIntent = new Intent();  
      emailIntent.setAction(android.content.Intent.ACTION_SEND);  
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);  
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);  
      emailIntent.setType("message/rfc822");  
        PackageManager pm = getPackageManager();  
        Intent sendIntent = new Intent(Intent.ACTION_SEND);      
        sendIntent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(emailIntent, "Share via");        

        // Each app that can send plain text gets its own text, chosen by substrings of its package
        // name: the twitter text, only urlToPost, mmsmessage, or the full message with subject as
        // email. The system email package only sets the base intent's package, and every other app
        // gets textMessage.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent        
          ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if(packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, twitter);
                } else if(packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, urlToPost);
                } else if(packageName.contains("mms")) {
                	intent.putExtra(Intent.EXTRA_TEXT, mmsmessage);
                } else if(packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.setType("message/rfc822");
                }

                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            } else {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textMessage);

                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

        // EXTRA_INITIAL_INTENTS places the labelled per-app intents at the top of the chooser
        // list.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);                                   

        startActivity(openInChooser);  
        
				}
				catch (Exception e) { 
					Crashlytics.logException(e);
				}
			}
		});
		
		// A horizontal fling changes page: at least 220 px of travel and a horizontal speed above
		// 200, with at most 250 px vertical drift. From x 600 to x 300 is 300 px leftward, so the
		// next page (+1); the same rightward gives -1.
		gesture = new GestureDetector(this,new GestureDetector.SimpleOnGestureListener() {       
			 
			@Override
			public boolean onFling(MotionEvent eStart, MotionEvent eEnd,
					float velocityX, float velocityY) {
				try {
					if (Math.abs(eStart.getY() - eEnd.getY()) > 250) // too far vertically
						return false;
					if (eStart.getX() - eEnd.getX() > 220 && Math.abs(velocityX)>200)
					{
						changePage(+1);
					}
					else if (eEnd.getX() - eStart.getX() > 220 && Math.abs(velocityX)>200)
					{
						changePage(-1);
					}
				} catch (Exception e) {
					// nothing
				}
				return super.onFling(eStart, eEnd, velocityX, velocityY);
			}
			
			 @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
			        toggleBars();
            return super.onSingleTapConfirmed(e);
        }
		
		    @Override
        public boolean onDown(MotionEvent e) {
			        return true;
        }

			});
		
		// Every touch goes to the WebView first, so scrolling and links work under the overlay,
		// and then to the gesture detector, whose result is returned.
		touchCaptureView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				mContentView.onTouchEvent(event);
				
				return gesture.onTouchEvent(event);
			}
		});		
		
		
		mBaseHTML = readTxt("t5.html");
		
		mContentView.getSettings().setJavaScriptEnabled(true);
		mContentView.setWebViewClient(new WebViewClient() {
			// Runs after every load of the WebView. It returns early when the load is setPaging's
			// own render; otherwise it chooses the reading by date (key -1) or by key, records the
			// "last" state, shows title, date and favourite state, renders through setPaging and
			// schedules the delayed tasks.
			@Override
			public void onPageFinished(WebView view, String url) {
				
				if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray()) {
					// For the prayer editions, only a blank or fragment URL with unchanged state
					// is skipped here; other loads fall through to the stage check below.
					if ((url.contains("about:blank") || url.contains("android_asset/#"))
							&& mLastIsPaging == mIsPaging && mLastKey == mPrimaryKey && mLastMorningPrayer == mMorningPrayer)
							return;
				} else {
                    if (mLastIsPaging == mIsPaging && mLastKey == mPrimaryKey && mLastMorningPrayer == mMorningPrayer) {
                        Log.d("mPrimaryKey1", " "+mPrimaryKey );
						return;
					} 
				}
				
				// setPaging records mLastPeriodDP, so for these editions its own render ends here,
				// while loadBaseHTML's 0 lets a real request through.
				if ((BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray()) && mLastPeriodDP == mPeriodDP) {
					// Page only changes here when the reading time changed
					return;
				}

				Cursor cursor = null;
				Log.d("mPrimaryKey2", " "+mPrimaryKey );
				// Picks today's reading: each edition queries its own date window around
				// mCurrentDate, and the reading then built from the cursor defines the key.
				if (mPrimaryKey == -1) {
					
					// First time here.
					if (BibleReadingCommon.getInstance().IsSundayWorship()) {
                        // Sunday Worship searches from one day before to eight days after the
                        // current date.
                        cursor = DatabaseControl.getInstance().getOnThisData(mCurrentDate - BibleReadingCommon.DAY_IN_SECONDS, mCurrentDate + BibleReadingCommon.DAY_IN_SECONDS * 8);

                    } else if (BibleReadingCommon.getInstance().IsPsalms()) {
						
						// Converts the stored date to milliseconds to read its local hour; before
						// 12:00 asks for the morning psalms. A date falling at 09:30 gives
						// isMorning true, one at 14:00 false.
						long translatedCurrentDate = mCurrentDate * 1000L;
						translatedCurrentDate += BibleReadingCommon.SINCE_1ST_JAN;
						// CoreData is seconds since 1 Jan 2001
						
						Date date1 = new Date(translatedCurrentDate);
						
						Calendar cal = Calendar.getInstance();
						cal.setTime(date1);

						boolean isMorning = cal.get(Calendar.HOUR_OF_DAY) < 12;
						cursor = DatabaseControl.getInstance().getPsalmReadingsForDate(mCurrentDate, isMorning);

					} else if (BibleReadingCommon.getInstance().IsLentReflections()) {
						
						// Lent range is a fixed start plus one month less one second, clamped into
						// the subscription range: start = max(Lent start, subFrom), end = min(Lent
						// end, subTo). Before that start, the first reading of the range is shown;
						// otherwise the day either side of mCurrentDate (86400 seconds) is
						// searched.
						SimpleDateFormat format = new SimpleDateFormat( "dd-MM-yyyy" );
						Date startLentDate;
						try {
							startLentDate = format.parse("14-02-2018");

							Calendar cal = Calendar.getInstance();
							cal.setTime(startLentDate);
							 // add 1 month
							cal.add(Calendar.MONTH, 1);
							cal.add(Calendar.SECOND, -1);

							Date endLentDate = cal.getTime();
							
							long subFrom = SecureDatabase.getInstance().getFrom();
							long subTo = SecureDatabase.getInstance().getTo();
							
							long subFromOrTrial = BibleReadingCommon.tableDate(startLentDate.getTime());
							long subToOrTrial = BibleReadingCommon.tableDate(endLentDate.getTime());

							// Clamp to the subscription range
							if (subToOrTrial > subTo) {
    							subToOrTrial = subTo;
    						}
							if (subFromOrTrial < subFrom) {
    							subFromOrTrial = subFrom;
    						}
							
							if (mCurrentDate < subFromOrTrial) {
								// subFromOrTrial is the later of subFrom and the start of Lent
								cursor = DatabaseControl.getInstance().getOnThisDataDateOrdered(subFromOrTrial, subToOrTrial);
							} else {
                                cursor = DatabaseControl.getInstance().getOnThisData(mCurrentDate - 86400L, mCurrentDate + 86400L);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
					} else {

						// We want to show today's reading.
                        cursor = DatabaseControl.getInstance().getOnThisData(mCurrentDate - BibleReadingCommon.DAY_IN_SECONDS, mCurrentDate + BibleReadingCommon.DAY_IN_SECONDS);
					}

					// mCurrentDate is reset to the found reading's own day, so later date-based
					// steps start from what is shown.
					if (cursor != null)
					{
						mReading = new BRFReading(cursor);
						mPrimaryKey = mReading.pk;
						mCurrentDate = BibleReadingCommon.tableDate(mReading.timestamp);
						cursor.close();
					}
					if (mReading != null) {
					// Editions not listed here need a live subscription. When now is past its
					// converted end, the reading at the subscription end (the last one in range
					// for Sunday Worship) replaces the found one and the subscription screen
					// opens.
					if (!BibleReadingCommon.getInstance().IsDailyPrayer() && !BibleReadingCommon.getInstance().IsLentReflections() && !BibleReadingCommon.getInstance().IsAdventReflections() && !BibleReadingCommon.getInstance().IsPsalms() && !BibleReadingCommon.getInstance().IsTimeToPray() && !BibleReadingCommon.getInstance().IsLentAndFreeInLent()) {
						
						long subTo = (SecureDatabase.getInstance().getTo() * 1000L) + 978307200000L + 86400L; // CoreData timestamp stored as seconds since 1 Jan 2001
						
						long currentTime = System.currentTimeMillis();
						if ( currentTime > subTo) {
							cursor = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getTo(),SecureDatabase.getInstance().getTo() + 86400L);
							
							if (BibleReadingCommon.getInstance().IsSundayWorship()) {
								cursor = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
								cursor.moveToLast();
							}
							
							mReading = new BRFReading(cursor);
							mPrimaryKey = mReading.pk;
							mCurrentDate = BibleReadingCommon.tableDate(mReading.timestamp);
							cursor.close();
							
							Toast.makeText(getApplicationContext(), "Subscription/Trial has expired", Toast.LENGTH_LONG).show();
							
							Intent intent = new Intent(getBaseContext(), BibleReadingSubscriptionActivity.class);
							startActivity(intent);
						}
					}
					} // end of   if (first time here)
					
				} else {
					// The allowed keys are bounded by the pk in column 0 of the first and last
					// rows, so the row order of this query defines the range. Keys outside it are
					// pulled back to the nearest end.
					if (BibleReadingCommon.getInstance().IsSundayWorship()) {
						
						SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
						
						cursor = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
						
						cursor.moveToFirst();
						int firstPk = cursor.getInt(0);
						
						cursor.moveToLast();
						int lastPk = cursor.getInt(0);
						
						if (mPrimaryKey < firstPk) {
							mPrimaryKey = firstPk;
							Toast.makeText(getApplicationContext(), "This is the last reading", Toast.LENGTH_LONG).show();
						} else {
							if (mPrimaryKey > lastPk) {
								mPrimaryKey = lastPk;
								Toast.makeText(getApplicationContext(), "This is the last reading", Toast.LENGTH_LONG).show();
							}
						}
						cursor.close();
						
					}
					// Here we decide if we are in the paid for area or the free period
					boolean insideFreePeriod = true;
					if (BibleReadingCommon.getInstance().IsLentReflections() ) {
						
						SubscriptionHandling subs = new SubscriptionHandling();
						Boolean subscriptionValid = subs.subscriptionValid();
						
						if (!subscriptionValid) {
							SimpleDateFormat format = new SimpleDateFormat( "dd-MM-yyyy" );
							Date startLentDate;
							try {
								startLentDate = format.parse("14-02-2018");

								Calendar cal = Calendar.getInstance();
								cal.setTime(startLentDate);
								 // add 1 month
								cal.add(Calendar.MONTH, 1);
								cal.add(Calendar.SECOND, -1);

								Date endLentDate = cal.getTime();
								
								long subFrom = SecureDatabase.getInstance().getFrom();
								long subTo = SecureDatabase.getInstance().getTo();
								
								long subFromOrTrial = BibleReadingCommon.tableDate(startLentDate.getTime());
								long subToOrTrial = BibleReadingCommon.tableDate(endLentDate.getTime());

								// Clamp to the subscription range
								if (subToOrTrial > subTo) {
	    							subToOrTrial = subTo;
	    						}
								if (subFromOrTrial < subFrom) {
	    							subFromOrTrial = subFrom;
	    						}
								
								cursor = DatabaseControl.getInstance().getOnThisDataDateOrdered(subFromOrTrial, subToOrTrial);

								BRFReading finalLentReading = new BRFReading(cursor);
							
								 int finalLentIdThen = finalLentReading.pk;
							
								if (mPrimaryKey > finalLentIdThen) {
									insideFreePeriod = false;
									Intent intent = new Intent(getBaseContext(), BibleReadingSubscriptionActivity.class);
									startActivity(intent);
								}
								
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						
					}

					if (insideFreePeriod) {
						
						// A missing key is skipped once more in the same direction; if that also
						// fails, the key moves back twice the direction, to the reading started
						// from. At key 50 going next, with 51 and 52 missing, the key returns to
						// 50 and "This is the last reading" shows.
						mReading = DatabaseControl.getInstance().getDocument(mPrimaryKey);
						
						//Get the next document
						if (mReading == null && mPagingDirection != 0) {
							mPrimaryKey = mPrimaryKey + mPagingDirection;
							mReading = DatabaseControl.getInstance().getDocument(mPrimaryKey);
						}
						
						// End of reading text
						if (mReading == null && mPagingDirection != 0) {
							mPrimaryKey = mPrimaryKey + (mPagingDirection * -2);
							mReading = DatabaseControl.getInstance().getDocument(mPrimaryKey);
							if (mPagingDirection > 0) {
								Toast.makeText(getApplicationContext(), "This is the last reading", Toast.LENGTH_LONG).show();

							} else {
								Toast.makeText(getApplicationContext(), "This is the first reading", Toast.LENGTH_LONG).show();

							}
						}
					}
				}
				// Recording the handled state here lets the next callback, fired by setPaging's
				// load, see unchanged values and stop early.
				mLastMorningPrayer = mMorningPrayer;
				mLastIsPaging = mIsPaging;
				mLastKey = mPrimaryKey;
				
				if (mReading != null)
				{
					// Reflections show no title in the bar; Psalms take the date text from the
					// database's day and time for the reading.
					if (BibleReadingCommon.getInstance().IsReflections()) {
						mTitle.setText("");
					}else{
						mTitle.setText(mReading.title);
					}
					
					
					if (BibleReadingCommon.getInstance().IsPsalms()) {
						mDate.setText(DatabaseControl.getInstance().getDayTimeForReading(mReading));
						
					} else {
						mDate.setText(mReading.getFormattedDate());
					}
					
					// Renders the chosen reading into the WebView, which starts the second load
					// described above.
					setPaging();

					// Change the favourites button accordingly
					JSONArray favouriteArr = BibleReadingCommon.loadFavouriteData(getBaseContext());
					try
					{
						String recordID = mReading.id + "";

				          boolean found = false;
				          for (int i = 0; i < favouriteArr.length(); i++)
				          {
				            
				            if (favouriteArr.getJSONObject(i).getString("id").compareTo(recordID) == 0)
				            {
				              found = true;
				              break;
				            }
				          }

				          if (found)
				          {
							mFavButton.setImageResource(R.drawable.tool_fav_on);
				          }
				          else
				          {
							mFavButton.setImageResource(R.drawable.tool_fav_off);
				          }

					} catch (JSONException e) {
						e.printStackTrace();
						Crashlytics.logException(e);
					}
				}				
				
				// While the bars are visible, the hide is queued for 5 s, the edition checks for 1
				// s and the debug task for 0.5 s. A new Handler is created for each page finished.
				if (mControlsVisible) {
					mDelayedTasksHandler = new Handler();
					mDelayedTasksHandler.postDelayed(mHideBar, 5000);
					mDelayedTasksHandler.postDelayed(mLentPopUp, 1000);
					mDelayedTasksHandler.postDelayed(mDebugVersion, 500);
				}
				
				// Handle Lent Intro Popup here.
				if (BibleReadingCommon.getInstance().IsNewDaylightLent() && BibleReadingCommon.getInstance().IsBeforeNewDaylightLent() && !mLentIntroShown) {
					
					Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
					String introHtml = readTxt("Introduction.html");
					
					// apply styles
					String baseHtml = mBaseCSS.replace("/* Replace Font Size */","body { font-size:" + mBaseFontSize + "px;} ");
					
					String contrStr = "FRED";
					String textStr = "FRED2";
						
					String str = "<p class='contribuxtor'>" + contrStr + "</p>\n" + "<div class='text0c'>" + textStr + "</div>\n";
					
					baseHtml.replace("</body>", str + "</body>");
					
					intent.putExtra("HTML", introHtml);
					startActivity(intent);
					mLentIntroShown = true;
				}
			}	
			

			// Routes link taps. Returning true keeps the WebView from navigating; the checks run
			// in order, so the Psalms markers are tested before the scheme and site checks, and
			// anything unmatched returns false and loads normally.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// psalm-verse?Psalm 135. 5-6
				if (BibleReadingCommon.getInstance().IsPsalms()) {
					// The text after "Psalm-Link?" with %20 turned into spaces is a reading title;
					// the matching reading becomes current and loadBaseHTML forces it to be shown.
					if (url.contains("Psalm-Link?")) {
						String rightHandSide = url.substring(url.indexOf("Psalm-Link?"));
						
						String searchableTitle = rightHandSide.replace("Psalm-Link?", "");
						searchableTitle = searchableTitle.replace("%20", " ");
						Cursor cursor = DatabaseControl.getInstance().getOnThisDataWithTitle(searchableTitle);
						
						
						BRFReading linkedReading = new BRFReading(cursor);
						cursor.close();
						mReading = linkedReading;
							mPrimaryKey = mReading.pk;
						mCurrentDate = BibleReadingCommon.tableDate(mReading.timestamp);

							loadBaseHTML();
							return true;
						
					}

					else if (url.contains("Psalm-Verse?")) {
						String rightHandSide = url.substring(url.indexOf("Psalm-Verse?"));
						
						String searchableTitle = rightHandSide.replace("Psalm-Verse?", "");
						searchableTitle = searchableTitle.replace("%20", "");
						
						String[] stringArr = searchableTitle.split("[\\-]"); // split on hyphen
						String firstStr = null;
						String secondStr = null;

						// A single verse such as "Psalm135.5" has no hyphen and gives one part, so
						// only the first verse is used.
						if (stringArr.length == 2) {
							firstStr = stringArr[0];
							secondStr = stringArr[1];
						} else {
							firstStr = stringArr[0];
						}
						
						ArrayList<String> arrayList = new ArrayList<String>();
						
						int period = firstStr.indexOf(".");
						// With "Psalm135.5" the period is at index 8, so psalmTitle is "Psalm 135" and
						// the first verse is "5".
						String psalmTitle = firstStr.substring(0, period).replace("Psalm", "Psalm ");
						String verseFirstString = firstStr.substring(period);
						verseFirstString = verseFirstString.replace(".", "");
						String displayTitle = psalmTitle + ":" + searchableTitle.replace(searchableTitle.substring(0, period) + ".", "");
						if (secondStr != null) {
							// The second verse is the text after its period: "6" has none, so
							// indexOf gives -1 and the whole "6" is kept; "135.6" would also give
							// "6". The inclusive loop then lists "5" and "6".
							String verseSecondString = secondStr.substring(secondStr.indexOf(".") + 1);
							verseSecondString = verseSecondString.replace(".", "");
							if (verseSecondString !=  null && !verseSecondString.equals("")) {
								int verseFirst = Integer.parseInt(verseFirstString);
								int verseLast = Integer.parseInt(verseSecondString);
						
								for(int i = verseFirst; i <  verseLast+1; i++) {
									arrayList.add(i+"");
								}
							}
							
							
						} else {
							arrayList.add(verseFirstString);
						}
						
						StringBuilder text = new StringBuilder();

						try {
						    // One asset file per psalm, named by psalmTitle, e.g. "VL HTML/Psalm
						    // 135.html".
						    BufferedReader br = new BufferedReader(new InputStreamReader(getBaseContext().getAssets().open("VL HTML/" + psalmTitle + ".html")));
						    String line;

						    // Lines are joined without separators, so the psalm file must not rely
						    // on line breaks in its markup.
						    while ((line = br.readLine()) != null) {
						      text.append(line);
						    }
						    br.close();						    						    
						}
						catch (IOException e) {
							Crashlytics.logException(e);
						}
						
						String currentHTML = text.toString();
						
						//	Then process the DOM
						if (currentHTML == null || currentHTML.equals("")) {
							return true;
						}
						
						// The HTML5 prefix is removed so the rest can go through the XML parser,
						// which needs a well-formed document.
						currentHTML = currentHTML.replace("<!DOCTYPE html><meta charset='utf-8'>", "");
						
						DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
						builderFactory.setNamespaceAware(true);
						DocumentBuilder builder = null;
						try {
							builder = builderFactory.newDocumentBuilder();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						}
						
						Document revisedDoc = null;
						try {
							revisedDoc = builder.parse(new ByteArrayInputStream(currentHTML.getBytes()));
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						
						// Now we select the verses that we want.

						XPathExpression expr = null;
						
						try {
							// Every paragraph with class vlpsalm is a candidate; each is
							// serialised back to text so its stanza number can be matched.
							expr = XPathFactory.newInstance().newXPath().compile("//p[@class='vlpsalm']");
						} catch (XPathExpressionException e) {
							e.printStackTrace();
						}
						
						NodeList nodes = null;
						try {
							nodes = (NodeList) expr.evaluate(revisedDoc, XPathConstants.NODESET);
						} catch (XPathExpressionException e) {
							e.printStackTrace();
						}

						boolean foundOne = false; // Indicates that we have found something to return (ie <div> isn't returned if nothing found)
						// The output page uses mBaseFontSize in points and starts with the psalm
						// title as the reference heading.
						String textAppended = "<!DOCTYPE html><meta charset='utf-8'><html><head><link rel='stylesheet' href='vlHTML.css' type = 'text/css'/><link rel='stylesheet' href='dpcss.css' type = 'text/css'/><style>.general {font-size: "+mBaseFontSize+"pt; }</style></head><body><div class='general'><p class='vlbiblereference'>" + psalmTitle + "</p>";

						// Iterate over Nodes
						for (int i = 0; i < nodes.getLength(); i++) {
							Node anode = nodes.item(i);
							
						      StringWriter sw = new StringWriter();
						      try {
						          // Serialises one paragraph node without an XML declaration,
						          // indented.
						          Transformer t = TransformerFactory.newInstance().newTransformer();
						          t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
						          t.setOutputProperty(OutputKeys.INDENT, "yes");
						          t.transform(new DOMSource(anode), new StreamResult(sw));
						      } catch (TransformerException te) {
						        System.out.println("nodeToString Transformer Exception");
						        Crashlytics.logException(te);

						      }

						      String output = sw.toString();
						      
							// Process verses here.
						boolean includeParagraph = false;
						// A paragraph is kept if its serialised text has a stanza-number span
						// equal to any requested verse, written with double quotes exactly as the
						// transformer emits it; verse "5" matches only a span whose text is 5.
						for (String verseRef : arrayList) {
							
							if (output.contains("<span class=\"vlstanzanumber\">" + verseRef + "</span>")) {
								includeParagraph = true;

							}
						}
						
						if (includeParagraph) {
							foundOne = true;
							textAppended += output;
						}
											      
					}
						
						textAppended += "</div></body></html>";
						
						// The web screen opens only when at least one paragraph matched.
						if (foundOne) {
							showHTML(textAppended);
						}
						
						
						return true;
					} else if (url.contains("Psalm%20")) { // Handle verse link
						
						return true;
						
					}
				}
				
				
				// Scripture references with this scheme open as a passage page through
				// showMobileLink.
				if (url.startsWith("biblereading:")) {
					showMobileLink(url);
					return true;
				}

				
				// WayIn and Series links move to a key the database finds relative to the current
				// reading, then force a reload.
				if (url.contains("WayIn")) {
					mPrimaryKey = DatabaseControl.getInstance().findPreviousWayIn(mReading);
					loadBaseHTML();
					return true;
				}
				
				if (url.contains("Series")) {
					mPrimaryKey = DatabaseControl.getInstance().findPreviousSeries(mReading);
					loadBaseHTML();
					return true;
				}
				
				// The query part of the link, with %20 turned into spaces, is the contributor
				// title looked up by showContributor.
				if (url.contains("AIMER-Internal-Contributor")) {
					URL contributorUrl;
					String queryParams = null;
					try
					{
						contributorUrl = new URL(url);
						queryParams = contributorUrl.getQuery(); // Returns title
						queryParams = queryParams.replace("%20", " ");
						showContributor(queryParams);
						
					} catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					return true;
				}
				
				// File links open in the web screen as they are; "web:" links become http ones
				// first.
				if (url.startsWith("file:")) {
					showBibleLink(url);
					return true;
				}
				
				if (url.startsWith("web:")) {
					String str = url.replace("web:", "http://");
					showBibleLink(str);
					return true;
				}
				
				
				// Links to these two scripture sites open in the web screen instead of this
				// WebView.
				if (url.contains("biblegateway.com") || url.contains("bible.oremusc.org")) {
					showBibleLink(url);
					return true;
				}
				
				// The recipient list is the part before the first "?" or "&". Later name=value pairs
				// are URL-decoded as UTF-8, and pairs without exactly one "=" are ignored. Without
				// any "?" or "&" the whole string is treated as addresses.
				if (url.startsWith("mailto:")) {
					String subject = null;
					String body = null;

					try {
						List<String> to = new ArrayList<String>();
						List<String> cc = new ArrayList<String>();
						List<String> bcc = new ArrayList<String>();

						String params = url.replaceFirst("mailto:", "");
							String[] paramArr = params.split("[?&]");

								if (paramArr.length >= 2) {
									to.addAll(Arrays.asList(paramArr[0].split(",")));
									for (int i = 1; i < paramArr.length; i++) {
									String[] nvPair = paramArr[i].split("=");
										if (nvPair.length == 2) {
										String key = nvPair[0];
												String value = URLDecoder.decode(nvPair[1], "UTF-8");
												if (key.equals("cc")) {
													cc.addAll(Arrays.asList(value.split(",")));
												} else if (key.equals("bcc")) {
													bcc.addAll(Arrays.asList(value.split(",")));
												} else if (key.equals("subject")) {
														subject = value;
												} else if (key.equals("body")) {
														body = value;
												}
											}
									}
							} else {
													// only contains addresses.
			
								to.addAll(Arrays.asList(params.split(",")));
							}

					// The email intent takes the recipients, plus cc, bcc, subject and body only
					// when present, and is started from the WebView's context.
					Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("message/rfc822");

					i.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[] {}));
					if (cc.size() > 0)
							i.putExtra(Intent.EXTRA_CC, cc.toArray(new String[] {}));
					if (bcc.size() > 0)
							i.putExtra(Intent.EXTRA_BCC, bcc.toArray(new String[] {}));
					if (subject != null) {
							i.putExtra(Intent.EXTRA_SUBJECT, subject);
					}
					if (body != null) {
							i.putExtra(Intent.EXTRA_TEXT, body);
					}
							view.getContext().startActivity(i);

							return true;

							} catch (UnsupportedEncodingException e) {
								Crashlytics.logException(e);
							}
				// When decoding fails, false lets the WebView handle the mailto link itself.
				return false;
			}
				return false;
			}
				
			});
		
		mContentView.setWebChromeClient(new WebChromeClient() {
			// Monocle reports page numbers on the console as "LAST: n" and "CURRENT: n"
			@Override
		   public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			   // The text after the prefix is parsed as the number, and the label then shows
			   // "current of total"; other console messages are dropped.
			   if (consoleMessage.message().startsWith("LAST:")) {
				   mTotalPage = Integer.valueOf(consoleMessage.message().substring(5));
				   mPageCount.setText(mCurrentPage + " of " + mTotalPage);
			   } else if (consoleMessage.message().startsWith("CURRENT:")) {
				   mCurrentPage = Integer.valueOf(consoleMessage.message().substring(8));
				   mPageCount.setText(mCurrentPage + " of " + mTotalPage);
			   }
			   
			     // Returning true marks the console message as handled by this client.
			     return true;
			   }
			
			});

		
		// Sets the key or date from the launching intent and starts the first load.
		processExtras(getIntent());

	}
	
	 /**
	  * On each resume, the Amazon build refreshes user data and purchase updates, and the podcast
	  * feed is fetched again (Daily Prayer only).
	  */
	 @Override
	    protected void onResume() {
	        super.onResume();
	        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
	            amazonIapManager.activate();

	            Log.d("AmazonIAP", "onResume: call getUserData");
	            PurchasingService.getUserData();

	            Log.d("AmazonIAP", "onResume: getPurchaseUpdates");
	            PurchasingService.getPurchaseUpdates(true);
	        }
	        
	        loadPodcastFeed();
	    }
	

	@Override
	public void onPause() {
	    super.onPause();
        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
            amazonIapManager.deactivate();
        }
	}


	private void loadBaseHTML() {
		// Stages run from 1 to 3, so 0 never matches mPeriodDP and forces the next onPageFinished
		// to reload the reading for Daily Prayer and Time to Pray. No key (not even 0 or -1, which a
		// step back from the first reading or a new intent gives) is Integer.MIN_VALUE, so this
		// does the same for the other editions, even when the same reading is asked for again.
		mLastPeriodDP = 0;
		mLastKey = Integer.MIN_VALUE;
		// The base URL points at the app's assets so relative asset references in the page
		// resolve; only the literal text "font-size:15px" in the base page is replaced with the
		// current size.
		mContentView.loadDataWithBaseURL("file:///android_asset/",
				mBaseHTML.replace("font-size:15px","font-size:" + mBaseFontSize + "px"),
				"text/html",
				"UTF-8",
				null);
	}
	
	/**
	 * Label of the installed app from the package manager.
	 */
	private String getApplicationName() {
		return getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
	}
	    
	/**
	 * Posts the toast to the UI thread, so this can be called from another thread; it shows
	 * whatever mPostMessage holds.
	 */
	public void showPostMessage() {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(BibleReadingActivity.this,mPostMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	
	/**
	 * Posted after a page finishes: hides the bars by clearing the flag and animating.
	 */
	Runnable mHideBar = new Runnable() {
		@Override
		public void run() {
			mControlsVisible = false;
			animateBar();
		}
	};
	
	/**
	 * Edition checks run after a page loads. Lent opens the subscription screen unless the
	 * "LentReflections2018Valid" preference is set, or the after-Lent screen once its end has
	 * passed. Advent opens its before or after screen outside its dates, and the editions free in
	 * Lent open their own Lent screens.
	 */
	Runnable mLentPopUp = new Runnable() {
		@Override
		public void run() {
			if (BibleReadingCommon.getInstance().IsLentReflections()) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date endLentDate = format.parse("2018-03-31 00:00:00");
					format.parse("2018-02-14 00:00:00");
					Date now = new Date();
					if (!getBaseContext().getSharedPreferences("MyPreferences", 0).getBoolean("LentReflections2018Valid", false)) {
						Intent intent = new Intent(getBaseContext(), BibleReadingSubscriptionActivity.class);
						startActivity(intent);
					} else if (now.getTime() > endLentDate.getTime()) {
						Intent intent = new Intent(getBaseContext(), LentAfter.class);
						startActivity(intent);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
			if (BibleReadingCommon.getInstance().IsAdventReflections()) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				format.setTimeZone(TimeZone.getDefault());
				try {
					Date endAdventDate = format.parse("2015-12-25 00:00:00");
					Date startAdventDate = format.parse("2015-11-30 00:00:00");
					Date now = new Date();
					if (now.getTime() < startAdventDate.getTime()) {
						Intent intent = new Intent(getBaseContext(), AdventBefore.class);
						startActivity(intent);
					}
					if (now.getTime() > endAdventDate.getTime()) {
						Intent intent = new Intent(getBaseContext(), AdventAfter.class);
						startActivity(intent);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			} else if (BibleReadingCommon.getInstance().IsLentAndFreeInLent()) {
				if (BibleReadingCommon.getInstance().IsSUEWG()) {
					Intent intent = new Intent(getBaseContext(), EWGLent.class);
					startActivity(intent);
				} else if (BibleReadingCommon.getInstance().IsSUDailyBread()) {
					Intent intent = new Intent(getBaseContext(), SULent.class);
					startActivity(intent);
				}
			}
		}
	};
	
	Runnable mDebugVersion = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	/**
	 * Looks up a contributor by title and, when at least one row comes back, shows its name
	 * (column 5) and text (column 4) inside the styled page in the web screen. The cursor is
	 * closed in both cases.
	 */
	private void showContributor(String title) {
		Cursor cursor = DatabaseControl.getInstance().getContributor(title);
		
		if (cursor.getCount() > 0) {
			Intent intent = new Intent(this,BibleReadingWebActivity.class);
			// apply styles
			String baseHtml = mBaseCSS.replace("/* Replace Font Size */","body { font-size:" + mBaseFontSize + "px;} ");
			
			String contrStr = cursor.getString(5);
			String textStr = cursor.getString(4);
			
			String contributorHtml = "<p class='contributor'>" + contrStr + "</p>\n" + "<div class='text0c'>" + textStr + "</div>\n";
			String pageHtml = baseHtml.replace("</body>", contributorHtml + "</body>");
		
			intent.putExtra("HTML", pageHtml);
			startActivity(intent);
		}
		cursor.close();
	}
	
	/**
	 * Handles the extras passed to the activity.
	 */
	public void processExtras(Intent intent) {
		// Handle the reading date
		Bundle bundle = intent.getExtras();		
		mPrimaryKey = -1;
		mPagingDirection = 0;
		mCurrentDate = BibleReadingCommon.tableDate(System.currentTimeMillis());
		
		if (bundle != null){
			if (bundle.containsKey("READING")) {
				mCurrentDate = BibleReadingCommon.tableDate(bundle.getLong("READING") + 10000); // Add 10s to stay clear of day boundaries.
			} else {
				mPrimaryKey = bundle.getInt("READINGPK");
			}
		} else {
	        // Without extras, the raw zone offset is added to now, without any daylight saving
	        // shift; with a +1 h offset, the instant one hour ahead goes through tableDate.
	        TimeZone timeZone = TimeZone.getDefault();

			// Adjust to the local time of day.
			mCurrentDate = BibleReadingCommon.tableDate(System.currentTimeMillis() + timeZone.getRawOffset());
			
		}
     
		// The reading itself is chosen in onPageFinished once this base page has loaded.
		loadBaseHTML();

	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The hardware menu key shows or hides the bars and is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			toggleBars();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	private void toggleBars() {
		mControlsVisible = !mControlsVisible;
		animateBar();
	}
	
	/**
	 * Shows the given stage's button in white and the others grey; a value other than 1 to 3
	 * leaves the colours as they were.
	 */
	private void setDPButtonStage(int period) {
        Button morningButton = (Button)findViewById(R.id.morningButton1);
        Button eveningButton = (Button)findViewById(R.id.eveningButton1);
        Button nightButton = (Button)findViewById(R.id.nightButton1);
        if (period == 1) {
            morningButton.setBackgroundColor(Color.WHITE);
            eveningButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
            nightButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
        }
        if (period == 2) {
            morningButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
            eveningButton.setBackgroundColor(Color.WHITE);
            nightButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
        }
        if (period == 3) {
            morningButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
            eveningButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
            nightButton.setBackgroundColor(Color.WHITE);
        }

	}
	/**
	 * Slides the controls down by their height and the titles up by theirs when hidden, and back
	 * to 0 when shown. Heights are measured on the first call, so a 0 from an unmeasured view is
	 * re-read next time. Older platforms only switch visibility.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void animateBar() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			
			if (mControlsHeight == 0)
			{
				mControlsHeight = mControlsView.getHeight();
			}
			if (mTitleHeight == 0)
			{
				mTitleHeight = mTitlesView.getHeight();
			}
			if (mShortAnimTime == 0)
			{
				mShortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);
			}
			
			mControlsView.animate()
				.translationY(mControlsVisible ? 0 : mControlsHeight)
				.setDuration(mShortAnimTime);
			mTitlesView.animate()
				.translationY(mControlsVisible ? 0 : -mTitleHeight)
				.setDuration(mShortAnimTime);
		} else 
		{
			mControlsView.setVisibility(mControlsVisible ? View.VISIBLE
					: View.GONE);
			mTitlesView.setVisibility(mControlsVisible ? View.VISIBLE
					: View.GONE);
		}
	}
	


	/**
	 * Offset 0 reloads the same key. The player is reset so audio from the old reading stops, and
	 * the offset is stored for the gap and end handling in onPageFinished.
	 */
	private void loadReadingForDay(int offset) 
	{
		// Moves to the reading offset from the current one and reloads the page
		mPrimaryKey = mPrimaryKey + offset;
		mPagingDirection = offset;

		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
		}

		loadBaseHTML();
	}
	
	
	/**
	 * The web screen gets the URL, the font size and the dark mode flag, which is added only when
	 * set.
	 */
	private void showBibleLink(String strUrl)
	{
		Intent intent = new Intent(this, BibleReadingWebActivity.class);
		intent.putExtra("URL", strUrl);
		intent.putExtra("baseFontSize", mBaseFontSize);
		Boolean darkMode = mPrefs.getBoolean(mPackageName + "DarkMode", false);
		if (darkMode) {
			intent.putExtra("DarkMode", true);
		}
		
		startActivity(intent);
	}
	
	private void showHTML(String html)
	{
		Intent intent = new Intent(this, BibleReadingWebActivity.class);
		intent.putExtra("HTML", html);
		
		startActivity(intent);
	}
	
	/**
	 * Removes the 13-character "biblereading:" prefix and splits off an optional ":version="
	 * suffix (9 characters), defaulting to NIV. "biblereading:John 3:16:version=KJV" gives
	 * scripture "John 3:16" and version "KJV" in the passage search URL.
	 */
	private void showMobileLink(String url)
	{
		Intent intent = new Intent(this, BibleReadingWebActivity.class);
		String scripture = url.substring(13);
		String version = "NIV";
		
		int index = scripture.indexOf(":version=");
		if (index != -1)
		{
			version = scripture.substring(index+9);
			scripture = scripture.substring(0, index);
		}
		
		String passageUrl = "https://www.biblegateway.com/passage/?search="+scripture+"&version="+version;
		intent.putExtra("URL", passageUrl);
		
		startActivity(intent);
	}
	
	/**
	 * In scrolling mode every swipe is a reading change. In paging mode, going back from page 1 or
	 * forward from the last page crosses to the adjacent reading and clears the counts: with 5
	 * pages, forward on page 5 loads the next reading. Otherwise the reader script turns the page,
	 * and asks for the total first if it is still 0.
	 */
	private void changePage(int direction) {
		
		// If in non-page mode then fall through to downwards scrolling code.
		mPagingDirection = direction;
		
		
		if (!mIsPaging) { 
			loadReadingForDay(direction);
		} else {
			
			if (direction == -1 && mCurrentPage < 2) { // ie we are on the first page of paging mode, so move to previous day.
				mCurrentPage = 0;
				mTotalPage = 0;
				loadReadingForDay(direction);
			} else if (direction == 1 && mCurrentPage == mTotalPage && mTotalPage != 0) { // ie we are on the last page of paging mode, so move to next day.
				mTotalPage = 0;
				mCurrentPage = 0;
				loadReadingForDay(direction);
			} else {
				if (mTotalPage == 0) {
					mContentView.loadUrl("javascript:Monocle.Flippers.Instant.getConsoleLastPageNumber();");
				}
				// Flip the page:
				mContentView.loadUrl("javascript: Monocle.Flippers.Instant.turner(" + direction + ");");
				mContentView.loadUrl("javascript:Monocle.Flippers.Instant.getConsolePageNumber();");
			}
			
		}
	}
	

	
	/**
	 * Steps the size by one within 5 to 40 and persists it. In paging mode the reader's magnifier
	 * rescales without a reload; in scrolling mode the reading is rendered again.
	 */
	private void changeFontSize(int step)
	{
		if (step == -1)
		{
			if (mBaseFontSize <= 5) {
				return;
			}
			mBaseFontSize--;
			
		} else
		{
			if (mBaseFontSize >= 40) {
				return;
			}
			mBaseFontSize++;
		}
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(mPackageName + "fontSize", mBaseFontSize);
		editor.commit();

		if (mIsPaging) {
			mContentView.loadUrl("javascript: Monocle.Controls.Magnifier.magnify(" + mBaseFontSize + ");");
		} else {
			setPaging();
		}
	}
	
	
	/**
	 * Renders mReading into the WebView in the current mode. The CSS gets the font rule, is cut to
	 * the inside of its style tag when it has one, and has its double quotes escaped for use in a
	 * script string. The load this starts fires onPageFinished, which the mLastPeriodDP set here
	 * and the "last" fields let it skip.
	 */
	private void setPaging() {
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(mPackageName + "paging", mIsPaging);
		editor.commit();
		
		Boolean darkMode = mPrefs.getBoolean(mPackageName + "DarkMode", false);
		
		String baseHtml = mBaseCSS.replace("/* Replace Font Size */","body { font-size:" + mBaseFontSize + "px;} ");
		
		int startStyle = baseHtml.indexOf("<style type=\"text/css\">");
		int endStyle = baseHtml.indexOf("</style>");
		
		if (startStyle != -1 && endStyle != -1) {
			if (endStyle > startStyle) {
				int tagLen = "<style type=\"text/css\">".length();
				baseHtml = baseHtml.substring(startStyle+tagLen, endStyle);
			}
		}
		baseHtml = baseHtml.replace("\"","\\" + "\"");
		
        mLastPeriodDP = mPeriodDP;
		if (mIsPaging) {
			mPageCount.setText("1");
			mPageCount.setVisibility(View.VISIBLE);
			mTitlesView.setBackgroundDrawable(null);
			mControlsView.setBackgroundDrawable(null);
			Boolean landscape = false;

			if (!landscape) {
				// This branch calls mReading directly, so it needs a reading to be set. The
				// reading and a script creating the reader with the escaped CSS as its stylesheet
				// replace the empty reader div; the characters U+0091 and U+0092 are replaced with
				// single-quote entities.
				String html = mBaseHTML.replace("<div id=\"reader\"></div>", 
						"<div id=\"reader\">" + mReading.getFormattedText( mMorningPrayer, getApplicationContext(), mPeriodDP, mContemporaryDP, darkMode) + "</div>" +
						"<script>" +
						"var readerOptions = {}; " +
						"readerOptions.panels = Monocle.Panels.Marginal; " + 
						"readerOptions.flipper = Monocle.Flippers.Instant;" +
						"readerOptions.stylesheet =\"" + baseHtml + "\";" +
						"window.reader = Monocle.Reader('reader',null,readerOptions); " + 
						"var magnifier = new Monocle.Controls.Magnifier(window.reader); " +
						"reader.addControl(magnifier, 'page');"+ 
						"</script>").replace("\u0091", "&lsquo;" ).replace("\u0092", "&rsquo;" );
	
				mContentView.loadDataWithBaseURL("file:///android_asset/", html,
		        "text/html", "UTF-8", null);
			}
			
		} else {
			mContemporaryDP = mPrefs.getBoolean(mPackageName + "ContemporaryDP", true);

			mTitlesView.setBackgroundColor(0xfff5efef);
			mControlsView.setBackgroundColor(0xfff5efef);
			mPageCount.setText("");
			mPageCount.setVisibility(View.GONE);
			
			String txt = "";
			if (mReading != null) {
				txt = mReading.getFormattedText(mMorningPrayer, getApplicationContext(), mPeriodDP, mContemporaryDP, darkMode);
			}
			// Scrolling mode wraps the reading in the CSS and a body with 44 px top and bottom
			// margins and the current font size; diamond entities are wrapped in a span so the
			// stylesheet can colour them.
			String htm = "<style>" + baseHtml + "</style>" +
					"<body style=\"margin-top:44px;margin-bottom:44px;font-size:" + mBaseFontSize + "px;\">" +
						txt +  
					"</body>";
			htm = htm.replace("\u0091", "&lsquo;" ).replace("\u0092", "&rsquo;" ).replace("&diams;", "<span class='redDiamond'>&diams;</span>");
			
			// htm always begins with "<style>", so the doctype is always prepended.
			if (!htm.startsWith("DOCTYPE")) {
				htm = "<!DOCTYPE html>" + htm;
			}
			
			// Daily Prayer podcast handling
			if (BibleReadingCommon.getInstance().IsDailyPrayer()) {
			    if (mPodcastItems != null) {
    			    for (int i = 0; i < mPodcastItems.size(); i++) {
    			        HashMap<String,String> podcastItem = (HashMap<String,String>) mPodcastItems.get(i);
                        try
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("d/MMMM/yyyy", Locale.ENGLISH);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String podcastDateStr = podcastItem.get("date");
                            Date podcastDate = null;
                            if (podcastDateStr != null) {
                                podcastDate = sdf.parse(podcastDateStr);
                            }
                            if (mReading != null && podcastDate != null && BibleReadingCommon.tableDate(mReading.timestamp) == BibleReadingCommon.tableDate(podcastDate.getTime())) {
                                // We need to add the podcast info to this reading
                                if ((podcastItem.get("timeOfDay").equals("Morning") && mPeriodDP == 1) || (podcastItem.get("timeOfDay").equals("Evening") && mPeriodDP == 2)) {
                                    String audioStr = podcastItem.get("url");
                                    // The audio URL is HTML-encoded before it goes into the src
                                    // attribute.
                                    String audioPlayer = " <audio preload='metadata' controlsList='nodownload' style='width: 90%; margin-top: 20px;' src='" + TextUtils.htmlEncode(audioStr) + "' controls></audio>";
                                    htm = htm.replace("<div class='cwdp'>", "<div class='cwdp'>" + audioPlayer);
                                }
                            }                           
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
    			    }
			    } else if (mFinishedLoadingPodcastFeed) {
			        // Load the podcast feed info again
			        loadPodcastFeed();
			    }
			}
			mContentView.loadDataWithBaseURL("file:///android_asset/", 
				htm,
				"text/html",
				"UTF-8",
				null);
		}

      // The WebView background follows the theme so no white shows around dark content.
      if (darkMode) {
          mContentView.setBackgroundColor(Color.BLACK);
        } else {
          mContentView.setBackgroundColor(Color.WHITE);
        }

	}

	/**
	 * Rebuilds the chapter list from the audio rows of the current reading, in cursor order, on
	 * every call; an index past the end returns null.
	 */
	private ChapterAudio getChapterAudio(int idx){
	    //reset array
	    mAudioChapters = new ArrayList<ChapterAudio>();

	    //get audio cursor for this reading
	    Cursor audioCursor = DatabaseControl.getInstance().getAudioDataWithID(mReading.id);
	    audioCursor.moveToPosition(-1);
	    while (audioCursor.moveToNext()) {
	        ChapterAudio ca = new ChapterAudio(audioCursor) ;
	        mAudioChapters.add(ca);
	    }
	    audioCursor.close();
	    
	    if (mAudioChapters.size() > idx){
	        return mAudioChapters.get(idx);
	    }
	    return null;
	   
	}
    
    /**
     * Plays the reading's asset "audio/" plus its formatted date plus ".mp3", read with the
     * asset's offset and length since it lies inside the package. The start is the chapter's
     * startTime in milliseconds (12.5 s gives 12500), or 0 with no chapter. Any failure is only
     * logged.
     */
    private void playSoundForXSeconds(ChapterAudio chapter, BRFReading reading){
        //Get the formatted Date for this reading
        String readingDate = reading.getAudioFileFormattedDate();

        AssetFileDescriptor afd = null;

        int startingSeconds = 0;
        int durationSeconds = 0;

        try
        {
        afd = getBaseContext().getAssets().openFd("audio/"+readingDate+".mp3");
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(afd.getFileDescriptor(),
        afd.getStartOffset(),
        afd.getLength());
        mMediaPlayer.prepare();
        
        //Determine where we want to start, in milliseconds
        if (chapter != null){
        	startingSeconds = (int) (chapter.startTime * 1000);
        } 	
        mMediaPlayer.seekTo(startingSeconds);

        mMediaPlayer.start();
        mPausePlayButton.setImageResource(R.drawable.pause);

        afd.close();
    
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	Crashlytics.logException(ex);
        }
        
        // The previous stop timer is cancelled so that only this play's timer can stop the player.
        if (mHandler != null) { mHandler.removeCallbacksAndMessages(null); }
        
        // Stop playback once the chapter has played
        if (chapter != null){
            // The stop fires duration × 1000 ms after this call, so a duration of 30.2 s stops
            // playback 30200 ms later and resets the icon to play; with no chapter the file runs
            // to its end.
            durationSeconds = (int) (chapter.duration * 1000);
            if (mHandler == null){
                mHandler = new Handler();
            }
       
            mHandler.postDelayed(new Runnable()
            {
                
                @Override
                public void run()
                {
                    try{ mMediaPlayer.stop(); 
                    mPausePlayButton.setImageResource(R.drawable.play); }
                    catch( Exception e){ e.printStackTrace(); 
                    Crashlytics.logException(e); }
                    
                }
            }, durationSeconds);
        }

    }

	
	/**
	 * Touches on the activity outside the overlay also go to the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
	    super.onTouchEvent(evt);
	    return gesture.onTouchEvent(evt);
	}
	
	/**
	 * Reads an asset one byte at a time and decodes it with the platform default charset. If
	 * opening or reading fails, the error is logged and the bytes read so far are returned, which
	 * is an empty string when the open failed.
	 */
	private String readTxt(String fileName) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		InputStream inputStream;
		int read;
		try {
		inputStream = getAssets().open(fileName);
		read = inputStream.read();
		while (read != -1) {
		  byteArrayOutputStream.write(read);
		  read = inputStream.read();
		}
		inputStream.close();
		} catch (IOException e) {
			e.printStackTrace(); 
			Crashlytics.logException(e);
		}
		return byteArrayOutputStream.toString();
	}

	// Stores the Amazon subscription state.
    public void setAmazonSubscriptonValid(boolean valid, Date termEnd,Date purchaseDate, String receiptId, String productId, int cycleNumber) {
        // Null dates are stored as 0. "HasHadAmazonSubscription" is set once the subscription is
        // valid or has a renewal count above 0, and is never cleared here. apply() writes in the
        // background.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AmazonSubscriptionValid", valid);
        if (termEnd != null) {
            editor.putLong("AmazonSubscriptionCancelDate", termEnd.getTime());
        } else {
            editor.putLong("AmazonSubscriptionCancelDate", 0L);
        }
        if (purchaseDate != null) {
            editor.putLong("AmazonSubscriptionPurchaseDate", purchaseDate.getTime());
        } else {
            editor.putLong("AmazonSubscriptionPurchaseDate", 0L);
        }
        editor.putString("AmazonSubscriptionReceiptID", receiptId);
        editor.putString("AmazonSubscriptionSKU", productId);
        editor.putInt("AmazonSubscriptionReceiptCount", cycleNumber);
        if (valid || cycleNumber > 0) {
            editor.putBoolean("HasHadAmazonSubscription", true);
        }
        editor.apply();
    }
    
    
    
    /**
     * Starts a new feed task on each call, and only in Daily Prayer.
     */
    public void loadPodcastFeed() {
        if (BibleReadingCommon.getInstance().IsDailyPrayer()) {
                RetrievePodcastFeed podcastFeedTask = new RetrievePodcastFeed();
                podcastFeedTask.execute();
        }
    }
    
    /**
     * Fetches the podcast RSS feed off the main thread, turns the items into HashMaps, and hands
     * them to onPostExecute on the UI thread.
     */
    public class RetrievePodcastFeed extends AsyncTask {
        URL url;
        ArrayList<String> podcastItems = new ArrayList<String>();
        
        @Override
        protected Object doInBackground(Object[] objectArray) {
            // This local list shadows the field of the same name and is the value returned.
            ArrayList<HashMap<String, String>> podcastItems = new ArrayList<HashMap<String, String>>();
            
            boolean isDP = BibleReadingCommon.getInstance().IsDailyPrayer();

            if(isDP) {
                String urlString = "https://feeds.captivate.fm/cofe-daily-prayer/";
                URL url = null;
                try {
                    url = new URL(urlString);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                
                DocumentBuilder builder = null;
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity expansion is off and doctype declarations are refused where the parser
                // supports it; a parser without the feature still continues.
                factory.setExpandEntityReferences(false);
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Feature not supported by this parser
                }
                try {
                        builder = factory.newDocumentBuilder();
                        // A malformed URL leaves url null, so opening it throws, the exception is
                        // logged, and an empty list is returned.
                        Document dom = builder.parse(new InputSource(url.openStream()));
                        dom.getDocumentElement().normalize();
                        NodeList items = dom.getElementsByTagName("item");
                        int length = items.getLength();
                        for (int i = 0; i < length; i++) {
                                Element item = (Element) items.item(i);
                                NodeList titleElements = item.getElementsByTagName("title");
                                NodeList enclosureElements = item.getElementsByTagName("enclosure");
                                // Only items with both a title and an enclosure count. Title words
                                // 2 to 5 are day, month name, year and time of day: "X 5 March
                                // <year> Morning" gives date "5/March/<year>" and "Morning",
                                // provided the year starts with "2".
                                if (titleElements.getLength() > 0 && enclosureElements.getLength() > 0) {
                                    // Split the item title
                                    String titleStr = titleElements.item(0).getTextContent();
                                    String[] titleParts = titleStr.split(" ");
                                    if (titleParts.length >=5) {
                                        String dateDay = titleParts[1];
                                        String dateMonth = titleParts[2];
                                        String dateYear = titleParts[3];
                                        String timeOfDay = titleParts[4];
                                        String firstDY = dateYear.substring(0,1);
                                        if (firstDY.equals("2")) {
                                            // We seem to have a date, lets process the item
                                            String dateStr = dateDay + "/" + dateMonth + "/" + dateYear;
                                            Element enclosureElement = (Element) enclosureElements.item(0);
                                            String podcastLink = enclosureElement.getAttribute("url");
                                            HashMap<String, String> thisPodcastItem = new HashMap<String,String>();
                                            thisPodcastItem.put("url", podcastLink);
                                            thisPodcastItem.put("timeOfDay", timeOfDay);
                                            thisPodcastItem.put("date", dateStr);

                                            podcastItems.add(thisPodcastItem);
                                        }
                                    }
                                }
                        }
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
            }
            
            return podcastItems;
        }
        
        @Override
        protected void onPostExecute(Object podcastArrayList) {
            super.onPostExecute(podcastArrayList);
            
            boolean hasChanged = true;
            // If this is an update then check if the audio needs to be redrawn onto the page
            if (mPodcastItems != null && podcastArrayList != null) {
                if (mPodcastItems.size() == ((ArrayList) podcastArrayList).size()) {
                    hasChanged = false;
                }
            }
            
            mPodcastItems = (ArrayList)podcastArrayList;
            mFinishedLoadingPodcastFeed = true;
            
            if (mReading != null && hasChanged) {
                // Redraw the reading so the podcast is shown if available
                setPaging();

            }

    }
}

}
