/*
 * Shows the subscription screen and routes purchases through either Google Play Billing or the
 * Amazon in-app purchasing service, depending on the app build. onCreate chooses a layout and
 * product IDs for the app variant and connects the BillingClient. When the SKU details arrive
 * asynchronously, it labels and enables the purchase buttons on the main thread. Button clicks go
 * through makePurchase, which needs that SKU list to be loaded. Results reach onPurchasesUpdated
 * or the restore handler, and both pass each purchase to handlePurchase, which records it and
 * acknowledges it. Local broadcasts received between onResume and onPause either close the screen
 * or rerun updateForSubChange, which redraws the subscription state from SecureDatabase.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.AmazonSku;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;
import com.melrevia.biblereadinglibrary.model.SubscriptionHandling;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The date patterns below are built without an explicit Locale, so the lint warning for that is
 * suppressed for the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class BibleReadingSubscriptionActivity extends BibleReadingBaseActivity implements PurchasesUpdatedListener
{
    /**
     * Non-null exactly while the receiver is registered: onResume creates and registers it, and
     * onPause unregisters it and sets it back to null, so the null check in onResume prevents a
     * second registration.
     */
    private SubsAddedListener mSubsAddedListener;
    public static final String TAG = "PURCHASE";

    /**
     * Built only when the app is not the Amazon build and stays null otherwise, so every use
     * (restore, makePurchase, acknowledgement) is reached only through the non-Amazon branches or
     * buttons that are hidden on Amazon.
     */
    private BillingClient billingClient;
    /**
     * Written by the SKU details callback and read by makePurchase and the posted UI runnable; it
     * stays null until the asynchronous query returns.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * All view fields are assigned in onCreate by findViewById and are null when the chosen layout
     * has no view with that id, which is why much of the code checks them before use.
     */
    public TextView mRestoreDescription;

    public Button mReturnToLent;
    public Button mRestore;

    public TextView mExpiryDate;
    public TextView mExistingSub;
    public LinearLayout mHymnsLogonLayout;
    public Button mHymnsLoginButton;
    public TextView mSignInLabel;
    public TextView mServiceName;
    public TextView mSubscriptionDetail;
    public TextView mHymnsLoginDetail;
    public TextView mHymnsFAQsText;
    public TextView mPrivacyPolicyText;
    public TextView mHymnsErrorMsg;
    public EditText mhymnsEmail;
    public EditText mhymnsPassword;
    public TextView mLentPurchasedMessage;
    public TextView mLentWelcome;
    public TextView mLentWelcome2;
    public TextView mLentWelcome4;
    public View mLentWelcome5;

    /**
     * The four Play purchase buttons start disabled in onCreate and are enabled only once SKU
     * details have been returned.
     */
    public Button mSub1;
    public Button mSub12;
    public Button mSubOffline1;
    public Button mSubOffline12;
    public Button mSubOfflineAmazon;

    /**
     * Product IDs are derived in onCreate from the package name and app variant; handlePurchase
     * and the button labelling compare store SKUs against these exact strings.
     */
    public String ONEMONTHONLINESUB;
    public String TWELVEMONTHONLINESUB;
    public String ONEMONTHOFFLINESUB;
    public String TWELVEMONTHOFFLINESUB;

    /**
     * Returns a new Handler bound to the main looper so that callbacks arriving on billing-library
     * threads can post view updates to the UI thread.
     */
    private Handler findUiHandler()
    {
        Looper looper = Looper.getMainLooper();
        return new Handler(looper);
    }

    /**
     * Setup order matters: the layout is chosen first because every later findViewById depends on
     * it, product IDs are built before the billing query that uses them, and click listeners are
     * attached last, after visibility has been settled for the variant.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lent Reflections takes priority over the hymns-login layout, and the plain layout is the
        // fallback; the layout decides which of the view lookups below return null.
        if (BibleReadingCommon.getInstance().IsLentReflections()) {
            setContentView(R.layout.activity_subscription_hymns_lent);
        } else {
            if (BibleReadingCommon.getInstance().offerHymnsLogin()) {
                setContentView(R.layout.activity_subscription_hymns);
            } else {
                setContentView(R.layout.activity_subscription);
            }
        }

        // For a package named "a.b", DayByDay gets "a.b.android.1.month" and other variants get
        // "a.b.android.1.months". The Lent check runs afterwards, so Lent always ends up with its
        // fixed ID whatever this branch chose.
        if (BibleReadingCommon.getInstance().IsDayByDay()) {
            ONEMONTHONLINESUB = getApplicationContext().getPackageName() + ".android.1.month";
        } else {
            ONEMONTHONLINESUB = getApplicationContext().getPackageName() + ".android.1.months";
        }
        if (BibleReadingCommon.getInstance().IsLentReflections()) {
            ONEMONTHONLINESUB = "com.melrevia.lentreflections2018.all";
        }
        // Daily Prayer sells a ".v2" 12-month product; the unsuffixed ".android.12.months" ID
        // reappears in the 12-month click handler as the product being upgraded from.
        if (BibleReadingCommon.getInstance().IsDailyPrayer()) {
            TWELVEMONTHONLINESUB = getApplicationContext().getPackageName() + ".android.12.months.v2";
        } else {
            TWELVEMONTHONLINESUB = getApplicationContext().getPackageName() + ".android.12.months";
        }
        ONEMONTHOFFLINESUB = getApplicationContext().getPackageName() + ".android.offline.1.months";
        TWELVEMONTHOFFLINESUB = getApplicationContext().getPackageName() + ".android.offline.12.months";

        // All four IDs are queried together as subscriptions. Any ID the store does not know is
        // simply absent from the response, so its button gets no price text.
        List<String> skuList = new ArrayList<> ();
        skuList.add(ONEMONTHONLINESUB);
        skuList.add(ONEMONTHOFFLINESUB);
        skuList.add(TWELVEMONTHONLINESUB);
        skuList.add(TWELVEMONTHOFFLINESUB);

        if (!(BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())))
        {
            // Passing this as the listener makes every purchase-flow result arrive in
            // onPurchasesUpdated; pending purchases are allowed, and handlePurchase skips them
            // until their state is PURCHASED.
            billingClient = BillingClient.newBuilder(BibleReadingSubscriptionActivity.this.getActivity()).
                    enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // The SKU query below is issued whether or not setup reported OK; only the log
                    // message differs.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        Log.d("SETUP", "Finished setting up billing.");
                    } else {
                        Log.d("SETUP", "Problem setting up billing.");
                    }

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {

                                    // Stored before the UI runnable is posted so that makePurchase
                                    // and the runnable read the same list.
                                    mSkuDetailsList = skuDetailsList;

                                    // Button updates must run on the UI thread.
                                    Handler uiHandler = findUiHandler();

                                    // Each SkuDetails updates only the button whose product ID it
                                    // matches. For example, a price of "1.99" on the 12-month
                                    // online ID makes mSub12 read "online 1.99 / year".
                                    Runnable uiUpdate = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mSkuDetailsList != null) {
                                                for (int i = 0; i < mSkuDetailsList.size(); i++) {
                                                    SkuDetails skuDetails = mSkuDetailsList.get(i);

                                                    if (mSub1 != null) {
                                                        if (skuDetails.getSku().equals(ONEMONTHONLINESUB)) {
                                                            mSub1.setEnabled(true);
                                                            mSub1.setText("online " + skuDetails.getPrice() + " / month");
                                                        }
                                                    }
                                                    if (mSub12 != null) {
                                                        if (skuDetails.getSku().equals(TWELVEMONTHONLINESUB)) {
                                                            mSub12.setEnabled(true);
                                                            mSub12.setText("online " + skuDetails.getPrice() + " / year");
                                                        }
                                                    }
                                                    if (mSubOffline1 != null) {
                                                        if (skuDetails.getSku().equals(ONEMONTHOFFLINESUB)) {
                                                            mSubOffline1.setEnabled(true);
                                                            mSubOffline1.setText("offline " + skuDetails.getPrice() + " / month");
                                                        }
                                                    }
                                                    if (mSubOffline12 != null) {
                                                        if (skuDetails.getSku().equals(TWELVEMONTHOFFLINESUB)) {
                                                            mSubOffline12.setEnabled(true);
                                                            mSubOffline12.setText("offline " + skuDetails.getPrice() + " / year");
                                                        }
                                                    }
                                                }
                                                // Once any list has been returned, all four buttons
                                                // and restore are enabled, including any whose ID
                                                // had no matching detail and so keep their layout
                                                // text.
                                                mSub1.setEnabled(true);
                                                mSub12.setEnabled(true);
                                                mSubOffline1.setEnabled(true);
                                                mSubOffline12.setEnabled(true);
                                                mRestore.setEnabled(true);
                                            }
                                        }
                                    };

                                    // The runnable goes onto the main looper queue, so it runs
                                    // only after onCreate has finished; the button fields it reads
                                    // are assigned further down in onCreate, yet they are already
                                    // set when it runs.
                                    uiHandler.post(uiUpdate);
                                }
                            });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.v("Billing", "Billing disconnected.");
                }
            });

        }

        // These lookups follow the billing setup, but the billing callbacks reach the views only
        // through the posted runnable, so the order is harmless.
        mRestoreDescription = (TextView)findViewById(R.id.restore_description);

        mRestore = (Button)findViewById(R.id.restore_subscription);

        mHymnsLogonLayout = (LinearLayout)findViewById(R.id.HymnsSignInSection);
        mHymnsLoginButton = (Button)findViewById(R.id.hymnsSignInButton);
        mhymnsEmail = (EditText)findViewById(R.id.hymnsEmail);
        mhymnsPassword = (EditText)findViewById(R.id.hymnsPassword);
        mSignInLabel = (TextView)findViewById(R.id.HymnSignInButton);
        mHymnsLoginDetail = (TextView)findViewById(R.id.textView3);


        mExistingSub = (TextView)findViewById(R.id.ExistingSub);
        mExpiryDate = (TextView)findViewById(R.id.ExpiryDate);
        mServiceName = (TextView)findViewById(R.id.textView6);
        mSubscriptionDetail = (TextView)findViewById(R.id.subscription_description);

        mHymnsFAQsText = (TextView)findViewById(R.id.FAQsText);

        mPrivacyPolicyText = (TextView)findViewById(R.id.PrivacyText);


        mReturnToLent = (Button)findViewById(R.id.WelcomeToLent3);
        // Uses the same id as mExistingSub, so both fields refer to one TextView and a later write
        // through either one replaces the other's text.
        mLentPurchasedMessage = (TextView)findViewById(R.id.ExistingSub);
        mLentWelcome = (TextView)findViewById(R.id.WelcomeToLent);
        mLentWelcome2 = (TextView)findViewById(R.id.WelcomeToLent2);
        mLentWelcome4= (TextView)findViewById(R.id.WelcomeToLent4);
        mLentWelcome5= findViewById(R.id.WelcomeToLent5);

        mSub1 = (Button)findViewById(R.id.subscription_1);

        mSub12 = (Button)findViewById(R.id.subscription_12);
        mSubOffline1 = (Button)findViewById(R.id.subscription__offline_1);
        mSubOffline12 = (Button)findViewById(R.id.subscription__offline_12);
        mSubOfflineAmazon = (Button)findViewById(R.id.subscription__offline_amazon);

        // Buttons stay disabled until prices are known, so a click cannot reach makePurchase
        // before mSkuDetailsList is filled.
        if (mSub1 != null)
        {
            mSub1.setEnabled(false);
        }
        if (mSub12 != null)
        {
            mSub12.setEnabled(false);
        }
        if (mSubOffline1 != null)
        {
            mSubOffline1.setEnabled(false);
        }
        if (mSubOffline12 != null)
        {
            mSubOffline12.setEnabled(false);
        }

        if (mRestore != null)
        {
            mRestore.setVisibility(View.VISIBLE);
            mRestore.setVisibility(View.VISIBLE);
        }

        // Visibility by variant. Daily Prayer keeps only the 12-month online button, Sunday
        // Worship keeps the online and offline 12-month buttons, Time To Pray keeps only offline
        // 12-month, Lent keeps only mSub1 relabelled as a one-off purchase, and the default keeps
        // both online buttons.
        if (BibleReadingCommon.getInstance().IsDailyPrayer()) {
            mSub1.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
            mSubOffline12.setVisibility(View.GONE);
        } else if (BibleReadingCommon.getInstance().IsSundayWorship()) {
            mSub1.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
        } else if (BibleReadingCommon.getInstance().IsTimeToPray()) {
            mSub1.setVisibility(View.GONE);
            mSub12.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);

        } else if (BibleReadingCommon.getInstance().IsLentReflections()) {
            mSub1.setText("Buy Lent Reflections");
            mSub12.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
            mSubOffline12.setVisibility(View.GONE);
        } else {
            mSubOffline1.setVisibility(View.GONE);
            mSubOffline12.setVisibility(View.GONE);
        }

        // The Amazon build hides every Play button and relies on the Amazon button; other builds
        // hide the Amazon button when the layout has one.
        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
        {
            mSub1.setVisibility(View.GONE);
            mSub12.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
            mSubOffline12.setVisibility(View.GONE);
            mRestore.setVisibility(View.VISIBLE);

        } else {
            if (mSubOfflineAmazon != null) {
                mSubOfflineAmazon.setVisibility(View.GONE);
            }

        }

        // The sign-in section starts collapsed; tapping the sign-in label toggles it.
        if (mHymnsLogonLayout != null)
        {
            mHymnsLogonLayout.setVisibility(View.GONE);
        }

        // Loaded once with the application context and reused below for the validity check.
        final SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
        subscriptionHandling.load(getApplicationContext());

        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
        {
            mHymnsLoginDetail.setText("Sign in to your hymnbook.example account to restore an existing subscription. You cannot share an amazon subscription with other devices. To create a new account go to hymnbook.example");
            mServiceName.setText("Amazon Subscription");
            mSubscriptionDetail.setText("Subscribe with you Amazon account. All subscriptions will renew automatically until cancelled.");
        }
        // Restore. On Amazon, getPurchaseUpdates(true) asks the Amazon service for the full
        // purchase history, and the results come back through its own callbacks. On Play, a
        // history query is followed by a query of currently owned subscriptions, each owned
        // purchase goes through handlePurchase, and then the screen closes.
        mRestore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
                    {
                        PurchasingService.getPurchaseUpdates(true);
                    }
                    else
                    {
                        billingClient.queryPurchaseHistoryAsync(
                                BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                                    @Override
                                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                                        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                                            @Override
                                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                                // Every returned purchase is re-checked and
                                                // acknowledged if needed inside handlePurchase;
                                                // finish() runs even when the list is empty.
                                                for (Purchase purchase : purchases) {
                                                    handlePurchase(purchase);
                                                }
                                                finish();
                                            }
                                        });
                                    }
                                });

                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        TextView status = (TextView)findViewById(R.id.subscription_status);

        // The pattern prints the day without a leading zero, a short month name and a four-digit
        // year.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("d MMM yyyy");

        // Subscription expiry date.
        long subExpiryMS = SecureDatabase.getInstance().getSubTo() * 1000L;

        // Seconds between the Unix epoch and the 2001 reference date
        long secondsSince2001 = 978307200; //01 January 2001
        // getSubTo() counts seconds from the 2001 reference, so the value is shifted to Unix
        // milliseconds. For example, 86400 becomes 86,400,000 + 978,307,200,000 = 978,393,600,000
        // ms, one day after the reference date. The 1000L factor keeps the multiplication in long
        // arithmetic.
        subExpiryMS = subExpiryMS + (secondsSince2001 * 1000);

        subscriptionHandling.subscriptionValid();

        Log.d("SUB ID", "SUB ID" + SecureDatabase.getInstance().getSubscriptionId());
        if (status != null)
        {

            // The Daily Prayer free-version text is written first, and any paid type from 1 to 4
            // below overwrites it. On other variants type 0 leaves the layout's own text in place.
            if (BibleReadingCommon.getInstance().IsDailyPrayer())
            {
                if (SecureDatabase.getInstance().getSubType() == 0)
                {
                    status.setText("You currently have the free version of Daily Prayer with online only Bible readings. Subscribe below for offline version.");
                }
            }

            if (SecureDatabase.getInstance().getSubType() == 1)
            {
                status.setText("You currently have a recurring online 1 Month subscription.\nRenewal date: " + format.format(new Date(subExpiryMS)));
            } else if (SecureDatabase.getInstance().getSubType() == 2)
            {
                status.setText("You currently have a recurring online 12 Month subscription.\nRenewal date: " + format.format(new Date(subExpiryMS)));
            } else if (SecureDatabase.getInstance().getSubType() == 3)
            {
                status.setText("You currently have a recurring offline 1 Month subscription.\nRenewal date: " + format.format(new Date(subExpiryMS)));
            } else if (SecureDatabase.getInstance().getSubType() == 4)
            {
                status.setText("You currently have a recurring offline 12 Month subscription.\nRenewal date: " + format.format(new Date(subExpiryMS)));
            }
        }
        // Only the hymns layout has the sign-in views used in this block.
        if (BibleReadingCommon.getInstance().offerHymnsLogin()) {
            // Runs before the listeners are attached so that the email field and the "Sign in" or
            // "Log out" button text are in place; the login click handler decides what to do from
            // that text.
            updateForSubChange();

            mSignInLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        if (mHymnsLogonLayout.getVisibility() == View.GONE) {
                            mHymnsLogonLayout.setVisibility(View.VISIBLE);
                        } else {
                            mHymnsLogonLayout.setVisibility(View.GONE);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Captured so that the anonymous listener can pass this activity to
            // SubscriptionHandling's login and logout.
            final BibleReadingSubscriptionActivity context = this;

            mHymnsLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        Button but = (Button) v;

                        // The action depends on the exact button text set by updateForSubChange:
                        // "Sign in" logs in with the typed credentials, and any other text logs
                        // out.
                        if (but.getText().equals("Sign in")) {
                            String email = mhymnsEmail.getText().toString();
                            String password = mhymnsPassword.getText().toString();

                            SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
                            subscriptionHandling.login(email, password, context);
                        } else {

                            SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
                            subscriptionHandling.logoutHymns(context);
                        }

                        // The soft keyboard is hidden after either action, using whichever view
                        // currently has focus.
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Opens the FAQ page in an external app through ACTION_VIEW; the catch also absorbs
            // ActivityNotFoundException when no app can handle the link.
            mHymnsFAQsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url = "https://publisher.example/hymns-support-and-faq/";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Chooses between two policy pages depending on whether the app is the IsSUEWG variant.
        if (mPrivacyPolicyText != null)
        {
            mPrivacyPolicyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url;
                        if (BibleReadingCommon.getInstance().IsSUEWG())
                        {
                            url = "https://publisher.example/privacy-policy-terms-of-use-for-scripture-union-apps/";
                        }
                        else
                        {
                            url = "https://publisher.example/privacy-policy/";
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }
        // Attach the listeners.
        mSub1.setOnClickListener(new View.OnClickListener()
        {
            // The purchase buttons all call makePurchase with their product ID. Lent and non-Lent
            // clicks here both request ONEMONTHONLINESUB. Exceptions are printed instead of being
            // allowed to crash the screen.
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (BibleReadingCommon.getInstance().IsLentReflections()) {
                        BibleReadingSubscriptionActivity.this.makePurchase(BibleReadingSubscriptionActivity.this.getActivity(), ONEMONTHONLINESUB);
                    } else {
                        BibleReadingSubscriptionActivity.this.makePurchase(BibleReadingSubscriptionActivity.this.getActivity(), ONEMONTHONLINESUB);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Besides user taps, this listener is triggered by performClick at the end of onCreate
        // when the activity is started with the UpgradeSubscription extra on Daily Prayer.
        mSub12.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String upgradingFrom = "";
                    // Reads the stored product ID and the current validity for Daily Prayer, but
                    // the purchase below asks for TWELVEMONTHONLINESUB in every case.
                    if (BibleReadingCommon.getInstance().IsDailyPrayer())
                    {
                        upgradingFrom = getApplicationContext().getPackageName() + ".android.12.months";
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        String productId = settings.getString("SubscriptionProductID", "");

                        SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
                        Boolean valid = subscriptionHandling.subscriptionValid();

                        if (productId == upgradingFrom && valid == true)
                        {
                            List<String> skuList = Arrays.asList(upgradingFrom);

                        }
                    }
                    BibleReadingSubscriptionActivity.this.makePurchase(BibleReadingSubscriptionActivity.this.getActivity(), TWELVEMONTHONLINESUB);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        mSubOffline1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    BibleReadingSubscriptionActivity.this.makePurchase(BibleReadingSubscriptionActivity.this.getActivity(), ONEMONTHOFFLINESUB);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        mSubOffline12.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    BibleReadingSubscriptionActivity.this.makePurchase(BibleReadingSubscriptionActivity.this.getActivity(), TWELVEMONTHOFFLINESUB);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Present only in the Lent layout; it just closes this screen.
        if (mReturnToLent != null)
        {
            mReturnToLent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }


        // The Amazon purchase goes to one fixed SKU from AmazonSku, and the outcome arrives
        // through the Amazon purchasing service's callbacks, not through onPurchasesUpdated.
        if (mSubOfflineAmazon != null)
        {
            mSubOfflineAmazon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        PurchasingService.purchase(AmazonSku.Amazon_SUBS.getSku());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // A caller can open this screen with UpgradeSubscription set to true so that Daily Prayer
        // goes straight into the 12-month purchase.
        Intent intent = getIntent();
        Boolean upgradeSubscription = intent.getBooleanExtra("UpgradeSubscription", false);
        if (upgradeSubscription)
        {
            if (BibleReadingCommon.getInstance().IsDailyPrayer())
            {
                mSub12.performClick();
            }
        }
    }

    /**
     * Rebuilds the account, status and expiry labels from SecureDatabase and SubscriptionHandling.
     * It is called from onCreate for hymns layouts, after a Lent purchase, and whenever a
     * BRFSubscriptionUpdate broadcast arrives.
     */
    private void updateForSubChange()
    {

        final SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
        String emailAddress = SecureDatabase.getInstance().getHymnsEmail();
        if (mhymnsEmail != null)
        {
            mhymnsEmail.setText(emailAddress);

            String token = SecureDatabase.getInstance().getHymnsToken();
            // A non-empty stored token counts as signed in. A null or empty token resets the
            // signed-out texts and collapses the sign-in section.
            if (token != null && !token.equals(""))
            {
                mSignInLabel.setText("Signed in as " + emailAddress);
                mHymnsLoginButton.setText("Log out");
                subscriptionHandling.hymnsSubscriptionValid();
                SecureDatabase.getInstance().getHymnsSubTo();
                SecureDatabase.getInstance().getHymnsTitle();
            }
            else
            {
                mHymnsLogonLayout.setVisibility(View.GONE);
                mSignInLabel.setText("Sign in to Hymnbook.example");
                mHymnsLoginButton.setText("Sign in");
            }
        }

        // Subscription data. Dates etc.
        Boolean showHymns = subscriptionHandling.shouldUseHymns();

        // The same seconds-since-2001 to Unix-milliseconds conversion as in onCreate; the result
        // is also used by the Daily Prayer two-week check further down.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("d MMM yyyy");

        // Subscription expiry date.
        long subExpiryMS = SecureDatabase.getInstance().getSubTo()*1000L;

        // Seconds between the Unix epoch and the 2001 reference date
        long secondsSince2001 = 978307200; //01 January 2001
        subExpiryMS = subExpiryMS + (secondsSince2001*1000);

        // In the hymns branch the label combines the stored duration and provider. An empty
        // duration replaces the provider with a fixed full off-line label, giving "Existing Sub: "
        // followed by a space and that label.
        if (showHymns)
        {
            String subExpiryString = "Expiry Date: " + format.format(new Date(subExpiryMS));
            String durationString = SecureDatabase.getInstance().getHymnsDuration();
            String provider = SecureDatabase.getInstance().getHymnsSubProvider();
            if (durationString.length() == 0)
            {
                provider = "Full off-line (hymnbook.example web)";
            }

            String existingSubString = "Existing Sub: " + durationString + " " + provider;
            mExistingSub.setText(existingSubString);
            mExpiryDate.setText(subExpiryString);

        }
        else
        {
            String subExpiryString = "Expiry Date: " + format.format(new Date(subExpiryMS));
            String durationString = "";
            int subscriptionType = SecureDatabase.getInstance().getSubType();

            // Maps the stored type to a label, and any type above 4 leaves the duration empty. On
            // Daily Prayer and Time To Pray, type 0 reads as the free basic tier with a dash for
            // expiry, and type 2 gets the same label as type 4.
            if (subscriptionType == 0)
            {
                durationString = "Trial Subscription";
                if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
                {
                    durationString = "free Basic on-line";
                    subExpiryString = "Expiry Date: -";
                }
            }
            if (subscriptionType == 1)
            {
                durationString = "1 month (Google Play)";
            }
            else if (subscriptionType == 2)
            {
                durationString = "12 months  (Google Play)";
                if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
                {
                    durationString = "12 months Full off-line (Google Play)";
                }
            }
            else if (subscriptionType == 3)
            {
                durationString = "1 month Full off-line (Google Play)";
            }
            else if (subscriptionType == 4)
            {
                durationString = "12 months Full off-line (Google Play)";
            }
            if (BibleReadingCommon.getInstance().IsReflections())
            {
            }

            String existingSubString = "Existing Sub: " + durationString;
            // Lent always shows "No purchase found." here; the Lent block below then rewrites the
            // same view according to validity.
            if (BibleReadingCommon.getInstance().IsLentReflections())
            {
                existingSubString = "No purchase found.";
            }


            // Both views are missing in some layouts.
            if (mExistingSub != null)
            {
                mExistingSub.setText(existingSubString);
            }
            if (mExpiryDate != null)
            {
                mExpiryDate.setText(subExpiryString);
            }

        }
        // 1209600000 ms is 14 × 86,400,000, which is two weeks. The 12-month button is hidden
        // while more than 14 days remain before expiry. If expiry is 20 days away, now is earlier
        // than expiry minus 14 days and the button hides; if it is 10 days away, the button stays
        // visible.
        if (BibleReadingCommon.getInstance().IsDailyPrayer())
        {
            long currentTime = System.currentTimeMillis();
            long twoWeeksTime = subExpiryMS - 1209600000;
            if (currentTime < twoWeeksTime)
            {
                mSub12.setVisibility(View.GONE);
            }
        }
        // Lent toggles in both directions, so repeated calls after a broadcast can either unlock
        // the screen or restore the welcome views and the buy button.
        if (BibleReadingCommon.getInstance().IsLentReflections())
        {
            Boolean subValid = subscriptionHandling.subscriptionValid();

            if (subValid)
            {
                mLentPurchasedMessage.setText("All readings unlocked");
                mLentWelcome.setVisibility(View.GONE);
                mLentWelcome2.setVisibility(View.GONE);
                mLentWelcome4.setVisibility(View.GONE);
                mLentWelcome5.setVisibility(View.GONE);
                mReturnToLent.setVisibility(View.GONE);
                mSub1.setEnabled(false);

            }
            else
            {
                mLentPurchasedMessage.setText("No purchase found");
                mLentWelcome.setVisibility(View.VISIBLE);
                mLentWelcome2.setVisibility(View.VISIBLE);
                mLentWelcome4.setVisibility(View.VISIBLE);
                mLentWelcome5.setVisibility(View.VISIBLE);
                mReturnToLent.setVisibility(View.VISIBLE);
                mSub1.setEnabled(true);
            }

        }

        // Amazon labels override the ones above only for users who have ever had an Amazon
        // subscription. An active one shows "Active". Otherwise, when no hymns subscription is
        // valid and a cancel date is known, the cancellation date is shown as day-month-year. When
        // a hymns subscription is valid, the earlier labels stay.
        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
        {
            // The context must be set before the Amazon queries that follow.
            subscriptionHandling.setContext(getApplicationContext());
            Date cancelDate = subscriptionHandling.amazonSubscriptionCancelDate();

            if (subscriptionHandling.hasHadAmazonSubscription())
            {
                if (subscriptionHandling.amazonSubscriptionValid())
                {
                    mExistingSub.setText("Existing Sub: Amazon Subscription");
                    mExpiryDate.setText("Expiry Date: Active");
                } else if (!subscriptionHandling.hymnsSubscriptionValid()) {

                    if (cancelDate != null)
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                        String subExpiryString = sdf.format(cancelDate);
                        mExistingSub.setText("Existing Sub: Cancelled/Expired Amazon Subscription");
                        mExpiryDate.setText("Expiry Date: " + subExpiryString);
                    }

                }
            }
        }

    }

    /**
     * Does a linear search of the loaded SKU details for skuID and launches the Play billing flow
     * for the first match. When nothing matches, it does nothing. The flow's result arrives in
     * onPurchasesUpdated.
     */
    public void makePurchase(Activity activity, String skuID) {
        for (int i = 0; i < mSkuDetailsList.size(); i++) {
            SkuDetails skuDetails = mSkuDetailsList.get(i);

            if (skuDetails.getSku().equals(skuID)) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                billingClient.launchBillingFlow(activity, flowParams);
                break;
            }
        }
    }

    /**
     * With OK and a non-null list, each purchase is logged and passed to handlePurchase. A user
     * cancel is deliberately ignored, and every other response code is only logged with its debug
     * message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase != null)
                {
                    // Built only for logging; getSkus() returns the list of product IDs in the
                    // purchase.
                    String purchaseInfo = purchase.getOrderId() + " " + purchase.getSkus();
                    Log.d("RESULT PURCHASE INFO", purchaseInfo);
                }
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to do.
        } else {
            Log.d("BILLING_ERROR", billingResult.getDebugMessage());
        }
    }


    /**
     * Records and acknowledges only purchases in PURCHASED state. A pending purchase returns early
     * without being stored or acknowledged, and is handled only when it is seen again in PURCHASED
     * state, either in onPurchasesUpdated or through restore.
     */
    void handlePurchase(Purchase purchase)
    {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            return;
        }

        String purchasedSub = "";
        // Only the first product ID of the purchase is considered. An empty list leaves "", which
        // matches none of the IDs, so nothing is recorded, although the acknowledgement below
        // still runs.
        if (purchase.getSkus().size() > 0)
        {
            purchasedSub = purchase.getSkus().get(0);
        }

        // Lent stores a boolean unlock flag in shared preferences instead of calling
        // SubscriptionHandling.add, then refreshes the labels at once so the screen shows the
        // unlocked state.
        if (BibleReadingCommon.getInstance().IsLentReflections())
        {
            if (ONEMONTHONLINESUB.equals(purchasedSub))
            {
                // Store it in shared preferences.
                SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("LentReflections2018Valid", true);
                editor.apply();

                updateForSubChange();
            }
        }
        else
        {
            // All four known subscription IDs are recorded the same way through
            // SubscriptionHandling.add. A product ID that matches none of them is not recorded but
            // is still acknowledged.
            if (ONEMONTHONLINESUB.equals(purchasedSub))
            {
                Log.d("PURCHASE", "Order " + purchase.getOrderId());
                SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
                subscriptionHandling.add(getApplicationContext(), purchase);
            }
            else if (TWELVEMONTHONLINESUB.equals(purchasedSub))
            {
                Log.d("PURCHASE", "Order " + purchase.getOrderId());
                SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
                subscriptionHandling.add(getApplicationContext(), purchase);
            }
            else if (ONEMONTHOFFLINESUB.equals(purchasedSub))
            {
                Log.d("PURCHASE", "Order " + purchase.getOrderId());
                SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
                subscriptionHandling.add(getApplicationContext(), purchase);
            }
            else if (TWELVEMONTHOFFLINESUB.equals(purchasedSub))
            {
                Log.d("PURCHASE", "Order " + purchase.getOrderId());

                SubscriptionHandling subscriptionHandling = new SubscriptionHandling();
                subscriptionHandling.add(getApplicationContext(), purchase);
            }
        }


        // Play Billing refunds purchases that are not acknowledged within a few days. Checking
        // isAcknowledged avoids acknowledging again when restore passes in purchases that were
        // handled before. The acknowledgement result is read but not otherwise acted on.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                    }
                });
            }
        }
    }
    /**
     * One receiver is registered under two actions; a single unregisterReceiver call in onPause
     * removes both registrations.
     */
    public void onResume()
    {
        super.onResume();

        // Attach an observer so we close the SubscriptionActivity when the user buys a subscription.
        if (mSubsAddedListener == null)
        {
            mSubsAddedListener = new SubsAddedListener();
            LocalBroadcastManager.getInstance(this).registerReceiver(mSubsAddedListener,
                    new IntentFilter("BRFSubscriptionAdded"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mSubsAddedListener,
                    new IntentFilter("BRFSubscriptionUpdate"));
        }

        // On Amazon, every resume requests user data and the full purchase history, so purchases
        // made elsewhere show up; the results arrive through the Amazon service's callbacks.
        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
        {
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(true);
        }

    }

    /**
     * Unregistering here means broadcasts sent while the screen is paused are not received. The
     * next onResume registers a fresh receiver.
     */
    public void onPause()
    {
        super.onPause();

        // Detach the subscription added listener.
        if (mSubsAddedListener != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSubsAddedListener);
            mSubsAddedListener = null;
        }
    }

    /**
     * Used both by the Lent return button and by the receiver when a subscription has been added.
     */
    private void close()
    {
        finish();
    }

    /**
     * Returns this activity for the billing APIs that take an Activity, namely the BillingClient
     * builder and launchBillingFlow.
     */
    public Activity getActivity()
    {
        return this;
    }

    /**
     * Listens for user buying a subscription to know when to close the subActivity.
     */
    private class SubsAddedListener extends BroadcastReceiver
    {
        /**
         * The two actions are checked independently: BRFSubscriptionAdded closes the screen, and
         * BRFSubscriptionUpdate only refreshes the labels through updateForSubChange.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("BRFSubscriptionAdded"))
            {
                // User has just bought a subscription. Close down the SubscriptionActivity.
                close();
            }

            if (intent.getAction().equals("BRFSubscriptionUpdate"))
            {
                Log.d("SUBSCRIPTIONUPDATE", intent.getAction());
                updateForSubChange();
            }
        }
    }

}
