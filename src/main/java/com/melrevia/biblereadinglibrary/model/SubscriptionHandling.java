/*
 * Keeps the app's subscription state in step with two remote services and broadcasts each change
 * locally so other components can refresh. `load` starts a fetch of the main subscription record
 * and, when a stored email and token exist, a second fetch of the hymns-service subscriptions.
 * Each `AsyncTask` does its network call off the main thread, then hands the raw response string
 * to `storeSubsDetails` or `storeHymnsSubDetails`. Those methods parse the JSON, write to
 * `SecureDatabase` and `SharedPreferences`, and send the broadcast actions declared below. The
 * validity checks (`subscriptionValid`, `hymnsSubscriptionValid`, the Amazon helpers) only read
 * that stored state and make no network call, so they reflect whatever the last completed task
 * saved.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;
import com.android.billingclient.api.Purchase;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the `SimpleDateFormat` instances built with the default locale
 * throughout the class. One instance is expected to be shared by the app, with a context supplied
 * through `setContext`, `load`, `login`, `add` or `logoutHymns` before any other call.
 */
@SuppressLint("SimpleDateFormat")
public class SubscriptionHandling {
    /**
     * Broadcast action names sent through `LocalBroadcastManager`. LOADED follows every parse of
     * either service's response, UPDATE signals that stored subscription or login state may have
     * changed, and ADDED is sent only by `refreshSubsData`.
     */
    public static final String SUBSCRIPTIONLOADED = "BRFSubscriptionLoaded";
    public static final String SUBSCRIPTIONADDED = "BRFSubscriptionAdded";
    public static final String SUBSCRIPTIONUPDATE = "BRFSubscriptionUpdate";

    /**
     * Each field holds the most recent task of its kind. Each public entry point creates a new
     * task rather than reusing one, because an `AsyncTask` can be executed only once.
     */
    private SubscriptionTask mSubscriptionTask;
    private HymnsSubscriptionTask mHymnsSubscriptionTask;
    private HymnsTokenTask mHymnsTokenTask;
    private AddSubscriptionTask mAddSubscriptionTask;

    /**
     * Shared by every task, both on the background thread and in `onPostExecute`. Every public
     * entry point overwrites it, so a task that completes later uses whichever context was set
     * last.
     */
    private Context mContext;

    public SubscriptionHandling (){

    }

    /**
     * Lets callers supply a context without starting a load, which matters for the validity checks
     * that read `SharedPreferences` through `mContext`.
     */
    public void setContext (Context context){
        mContext = context;
    }

    /**
     * Starts the main fetch every time; `SubscriptionTask` itself decides whether to contact the
     * server. It always returns true and does not wait for any result. Completion is reported only
     * through broadcasts.
     */
    public boolean load(Context context){
        mContext = context;
        mSubscriptionTask = new SubscriptionTask();
        mSubscriptionTask.execute();

        // The hymns fetch is skipped entirely in the TimeToPray build. It also needs both a
        // non-empty saved email and a non-empty saved token, so after `logoutHymns` clears the
        // token to an empty string, nothing is requested.
        if (!BibleReadingCommon.getInstance().IsTimeToPray())
        {
            String email = SecureDatabase.getInstance().getHymnsEmail();
            if (email != null && !email.equals(""))
            {
                String token = SecureDatabase.getInstance().getHymnsToken();
                if (token != null && !token.equals(""))
                {
                    mHymnsSubscriptionTask = new HymnsSubscriptionTask();
                    mHymnsSubscriptionTask.execute(token);
                }
            }
        }

        return true;
    }

    /**
     * Clears the token to an empty string and zeroes every field of the stored hymns record. The
     * zero end date then makes `hymnsSubscriptionValid` and `shouldUseHymns` return false,
     * assuming the stored values are non-negative.
     */
    public void logoutHymns(Context context)
    {
        mContext = context;
        SecureDatabase.getInstance().saveHymnsToken("");
        SecureDatabase.getInstance().saveHymnsSub(0, 0, 0, 0, 0, 0, "", "");

        Intent intent = new Intent(SUBSCRIPTIONUPDATE, null);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Runs asynchronously. On success `HymnsTokenTask` saves the token and immediately chains a
     * subscription fetch, so callers should listen for SUBSCRIPTIONUPDATE rather than expect a
     * result here.
     */
    public void login(String email, String password, Context context)
    {
        mContext = context;
        mHymnsTokenTask = new HymnsTokenTask();
        mHymnsTokenTask.execute(email, password);
    }

    /**
     * Parses the main service's response and saves it as the current subscription. A null
     * response, which comes from a failed request or from a build where `SubscriptionTask` sends
     * none, creates a trial instead. Either way, SUBSCRIPTIONLOADED is broadcast at the end, even
     * when parsing throws.
     */
    private void storeSubsDetails(String response)
    {
        if (response != null)
        {
            try {
                JSONObject obj = new JSONObject(response);

                // A response without the "#data" key is ignored silently: nothing is saved and no
                // trial is created, but the LOADED broadcast is still sent.
                if (obj.has("#data")) {
                    JSONArray subscriptions = obj.getJSONArray("#data");

                    // Reads index 1, the second array element. An array with fewer than two
                    // entries throws `JSONException`, which is caught below and leaves the stored
                    // subscription unchanged.
                    JSONObject sub1 = subscriptions.getJSONObject(1);

                    int id = sub1.getInt("id");
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    // Keeps only the first ten characters, the "yyyy-MM-dd" part, so the formatter
                    // above parses to local midnight of that day whatever time of day the server
                    // sends.
                    String expiryDate = sub1.getString("expiredate").substring(0, 10);
                    String startDate = sub1.getString("startdate").substring(0, 10);
                    String productId = sub1.getString("productId");
                    String baseOrderNumber = sub1.getString("baseOrderNumber");

                    // The raw product ID is saved before it is classified, so it is stored even if
                    // a later date parse fails.
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("SubscriptionProductID", productId);
                    editor.apply();

                    // Order matters because the tests are substring matches. For example,
                    // "x.android.offline.12.months" also contains "offline.1", "12" and "1", so
                    // "offline.12" must be tested first and gives 4. "x.android.12.months" gives
                    // 2, "x.android.offline.1.months" gives 3, and "x.android.1.months" gives 1.
                    // No match leaves 0.
                    int subType = 0;
                    if (productId != null)
                    {
                        if (productId.contains("offline.12"))
                            subType = 4;
                        else if (productId.contains("offline.1"))
                            subType = 3;
                        else if (productId.contains("12"))
                            subType = 2;
                        else if (productId.contains("1"))
                            subType = 1;
                    }

                    // Both dates become epoch milliseconds. The end date is converted with
                    // `BibleReadingCommon.tableDate` before it is compared with the stored end
                    // date, so the comparison uses the same units the database holds.
                    long to = formatter.parse(expiryDate).getTime();
                    long fr = formatter.parse(startDate).getTime();
                    boolean isNew = false;

                    // The record counts as new when the ID, the subscription type or the converted
                    // end date differs from what is stored. For example, a renewal that only moves
                    // the end date still triggers the toast.
                    if (id != SecureDatabase.getInstance().getAimerId())
                        isNew = true;
                    if (subType != SecureDatabase.getInstance().getSubType())
                        isNew = true;
                    long tableTo = BibleReadingCommon.tableDate(to);
                    if (tableTo != SecureDatabase.getInstance().getSubTo())
                        isNew = true;

                    // For the Amazon build, both validity checks read the stored state before
                    // `save` below overwrites it, so they describe the previous record.
                    if (BibleReadingCommon.getInstance().IsAmazonApp(mContext))
                    {
                        Boolean amazonValid = subscriptionValid();
                        Boolean hymnsValid = hymnsSubscriptionValid();

                        if (!amazonValid && !hymnsValid && tableTo != SecureDatabase.getInstance().getSubTo())
                            isNew = true;
                    }
                    else
                    {
                        if (tableTo != SecureDatabase.getInstance().getSubTo())
                            isNew = true;
                    }

                    // The toast is suppressed in the Psalms build. Only the user notice depends on
                    // `isNew`; the save below always runs.
                    if (isNew)
                    {
                        if (!BibleReadingCommon.getInstance().IsPsalms())
                            Toast.makeText(mContext, "Subscription updated", Toast.LENGTH_LONG).show();
                    }

                    SecureDatabase.getInstance().save(fr, to, subType, id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // Any null response, including a network failure or timeout, leads here, so the trial
            // record is created whenever the server cannot be reached.
            SecureDatabase.getInstance().createTrial();
        }

        Intent intent = new Intent(SUBSCRIPTIONLOADED, null);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends the purchase to the main service on a background task. The server's reply then goes
     * through `storeSubsDetails` exactly as a normal load would. It always returns true
     * immediately.
     */
    public boolean add(Context context, Purchase purchase)
    {
        mContext = context;

        String productID = "";
        // Only the first SKU of the purchase is forwarded. A purchase with no SKUs sends an empty
        // product ID.
        if (purchase.getSkus().size() > 0)
            productID = purchase.getSkus().get(0);
        String orderID = purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();
        mAddSubscriptionTask = new AddSubscriptionTask();
        mAddSubscriptionTask.execute(productID, orderID, purchaseToken);

        return true;
    }

    /**
     * Parses the hymns service's subscription list. The Lent Reflections build only sets a
     * preference flag, while every other build saves the latest active subscription for this app's
     * publication. A "Subscriptions"-less success clears the token, and a non-success response
     * shows an error dialog. Both LOADED and UPDATE are always broadcast afterwards, even for a
     * null response.
     */
    private void storeHymnsSubDetails(String response)
    {
        if (response != null)
        {
            try {
                JSONObject obj = new JSONObject(response);
                // A missing "ResponseMessage" key throws `JSONException`, which skips straight to
                // the broadcasts without showing a dialog.
                if(obj.getString("ResponseMessage").equals("Success")) {
                    if (obj.has("Subscriptions")) {
                        JSONArray subscriptions = obj.getJSONArray("Subscriptions");

                        // This branch can only ever set the flag to true. A response with no
                        // qualifying entry leaves any earlier true value in place.
                        if (BibleReadingCommon.getInstance().IsLentReflections()) {
                            for (int i = 0; i < subscriptions.length(); i++) {
                                JSONObject sub1 = subscriptions.getJSONObject(i);
                                int pubID = sub1.getInt("PublicationId");
                                int status = sub1.getInt("Status");

                                // Only active entries (Status 1) with one of these three
                                // publication IDs qualify. The loop stops at the first one whose
                                // expiry is still in the future.
                                if (pubID == 20 || pubID == 21 || pubID == 25) {
                                    if (status == 1) {
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        String expiryDate = sub1.getString("ExpiryDate");
                                        String startDate = sub1.getString("StartDate");
                                        long to = formatter.parse(expiryDate).getTime();
                                        long fr = formatter.parse(startDate).getTime();

                                        // Formatting and re-parsing with a pattern that has no
                                        // milliseconds truncates the current time to whole
                                        // seconds, so it compares on the same precision as the
                                        // parsed expiry.
                                        String nowDate = formatter.format(System.currentTimeMillis());
                                        long today = formatter.parse(nowDate).getTime();

                                        if (to > today) {
                                            // Valid subscription
                                            SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putBoolean("LentReflections2018Valid", Boolean.TRUE);
                                            editor.apply();
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // `to` tracks the latest expiry seen so far. A record is saved each
                            // time a later one appears, so the last save holds the latest-expiring
                            // entry. For example, active expiries of March then June save March
                            // and then June, while June then March saves only June.
                            long to = 0;
                            for (int i = 0; i < subscriptions.length(); i++) {
                                JSONObject sub1 = subscriptions.getJSONObject(i);
                                String title = sub1.getString("Title");
                                String additionalAppData = sub1.getString("AdditionalAppData");
                                int pubID = sub1.getInt("PublicationId");
                                int createdById = sub1.getInt("SubscriptionCreatedById");
                                int subscriptionId = sub1.getInt("SubscriptionId");
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                String expiryDate = sub1.getString("ExpiryDate");
                                String startDate = sub1.getString("StartDate");
                                int status = sub1.getInt("Status");
                                long toTemp = formatter.parse(expiryDate).getTime();
                                long fr = formatter.parse(startDate).getTime();
                                // Parsed once per entry from the app's configured publication ID.
                                // A non-numeric value throws `NumberFormatException`, which is not
                                // caught here.
                                int supposedPubID = Integer.parseInt(BibleReadingCommon.getInstance().getPubID());

                                if (status == 1) {
                                    if (pubID == supposedPubID) {
                                        if (toTemp > to) {
                                            to = toTemp;
                                            SecureDatabase.getInstance().saveHymnsSub(subscriptionId, fr, to, pubID, status, createdById, title, additionalAppData);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A success response without a "Subscriptions" list is treated as an
                        // unusable token and clears it. As a result, the next `load` skips the
                        // hymns fetch until the user logs in again.
                        SecureDatabase.getInstance().saveHymnsToken(null);
                    }

                }
                else
                {
                    // The dialog shows a fixed message. It needs `mContext` to be an `Activity`
                    // context for the dialog to display.
                    String errorMessage = obj.getString("ErrorMessage");
                    new AlertDialog.Builder(mContext)
                            .setTitle("Error")
                            .setMessage("There was an error whilst trying to log in. Please try again.")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Both broadcasts are sent on every path, including a null response and caught parse
        // errors, so listeners cannot rely on them to mean that data changed.
        Intent intent = new Intent(SUBSCRIPTIONLOADED, null);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        intent = new Intent(SUBSCRIPTIONUPDATE, null);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Uses the stored context, so a context must have been set before this call. SUBSCRIPTIONADDED
     * is sent right after the tasks start, before either one has finished.
     */
    public void refreshSubsData()
    {
        load(mContext);

        Intent intent = new Intent(SUBSCRIPTIONADDED, null);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Returns the flag stored in preferences and never checks a date. It is false outside the
     * Amazon build, when no context is set, or when the key is absent.
     */
    public boolean amazonSubscriptionValid()
    {
        if (BibleReadingCommon.getInstance().IsAmazonApp(mContext))
        {
            if (mContext != null) {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                boolean amazonValid = sharedPreferences.getBoolean("AmazonSubscriptionValid", false);
                return amazonValid;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * A stored value of 0, which is also the value when the key is absent, means no cancel date
     * and returns null. Any other value is treated as epoch milliseconds.
     */
    public Date amazonSubscriptionCancelDate()
    {
        if (BibleReadingCommon.getInstance().IsAmazonApp(mContext))
        {
            if (mContext != null) {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                Long cancelMillis = sharedPreferences.getLong("AmazonSubscriptionCancelDate", 0);
                if (cancelMillis == 0)
                    return null;
                return new Date(cancelMillis);
            }
            else
                return null;
        }
        else
            return null;
    }

    /**
     * Checks only whether the key exists, not its value, so a stored false still returns true.
     */
    public boolean hasHadAmazonSubscription()
    {
        if (BibleReadingCommon.getInstance().IsAmazonApp(mContext))
        {
            if (mContext != null) {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                if (sharedPreferences.contains("HasHadAmazonSubscription"))
                    return true;
                return false;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Decides whether the main subscription is active by build type. The NewDaylightLent and
     * TimeToPray builds are always valid. Lent Reflections uses the flag set by
     * `storeHymnsSubDetails`, the Amazon build uses its stored flag, and every other build
     * compares the stored end date with today.
     */
    public boolean subscriptionValid()
    {
        if (!BibleReadingCommon.getInstance().IsNewDaylightLent() && !BibleReadingCommon.getInstance().IsTimeToPray())
        {
            if (BibleReadingCommon.getInstance().IsLentReflections())
            {
                // This reads through `BibleReadingCommon.contextOfApplication` rather than
                // `mContext`, so the Lent check works even before any context has been set on this
                // object.
                SharedPreferences sharedPreferences = BibleReadingCommon.contextOfApplication.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                boolean amazonValid = sharedPreferences.getBoolean("LentReflections2018Valid", false);
                return amazonValid;
            }
            else
            {
                if (BibleReadingCommon.getInstance().IsAmazonApp(mContext))
                {
                    if (mContext != null) {
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        boolean amazonValid = sharedPreferences.getBoolean("AmazonSubscriptionValid", false);
                        return amazonValid;
                    }
                    else
                        return false;
                }
                else
                {
                    // Formatting with a date-only pattern and parsing again gives local midnight
                    // of today in epoch milliseconds. If parsing fails, `today` stays 0.
                    long to = SecureDatabase.getInstance().getSubTo();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    long today = 0;
                    try {
                        today = formatter.parse(formatter.format(System.currentTimeMillis())).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    // Adds 24*60*60 to the stored end value before the comparison. As a result,
                    // the subscription still counts as valid while today's converted midnight is
                    // below the end value plus that margin.
                    if (to + (24*60*60) > BibleReadingCommon.tableDate(today))
                        return true;
                    else
                        return false;
                }
            }
        }
        else
            return true;
    }

    /**
     * Compares the stored hymns end date with today's midnight after conversion through
     * `tableDate`, with no extra margin, unlike `subscriptionValid`. A zeroed record from
     * `logoutHymns` returns false.
     */
    public boolean hymnsSubscriptionValid()
    {
        shouldUseHymns();

        long to = SecureDatabase.getInstance().getHymnsSubTo();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        long today = 0;
        try {
            today = formatter.parse(formatter.format(System.currentTimeMillis())).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }


        if (to > BibleReadingCommon.tableDate(today))
            return true;
        else
            return false;
    }

    /**
     * True only when the hymns end date is strictly later than the main service's end date. Equal
     * dates favour the main subscription.
     */
    public boolean shouldUseHymns()
    {
        if (SecureDatabase.getInstance().getHymnsSubTo() > SecureDatabase.getInstance().getToDB())
            return true;
        else
            return false;
    }

    private void shareHymnsSub()
    {

    }

    /**
     * Pushes the main subscription to the hymns service when it ends later than the stored hymns
     * one. The service's reply is then parsed like a normal hymns fetch, so the stored hymns
     * record can take over the main record's dates.
     */
    private class HymnsUpdateSub extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String responseStr = null;
            long hymnsSubTo = SecureDatabase.getInstance().getHymnsSubTo();
            long amazonTo = SecureDatabase.getInstance().getToDB();

            // When the hymns end date is the same or later, no request is made and null is
            // returned, so `onPostExecute` does nothing.
            if (amazonTo > hymnsSubTo) {
                try {

                    int subType = SecureDatabase.getInstance().getSubType();

                    // If Amazon subscription type not recognised, don't bother passing it on
                    if (subType != 4 && subType != 2 && subType != 1 && subType != 3) {
                        return null;
                    }

                    HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(
                            client.getParams(), 10000);

                    String bidString = "";
                    // These IDs mirror the product IDs that `storeSubsDetails` classifies into
                    // subscription types. The monthly suffix is "month" in the DayByDay build and
                    // "months" otherwise.
                    String monthlyID = BibleReadingCommon.getInstance().IsDayByDay() ? mContext.getPackageName() + ".android.1.month" : mContext.getPackageName() + ".android.1.months";
                    String yearlyID = mContext.getPackageName() + ".android.12.months";
                    String offlineMonthlyID = mContext.getPackageName() + ".android.offline.1.months";
                    String offlineYearlyID = mContext.getPackageName() + ".android.offline.12.months";

                    // Reverses the mapping in `storeSubsDetails`: 1 monthly, 2 yearly, 3 offline
                    // monthly and 4 offline yearly. The check above ensures one of these always
                    // matches.
                    if (subType == 1)
                        bidString = monthlyID;
                    if (subType == 3)
                        bidString = offlineMonthlyID;
                    if (subType == 2)
                        bidString = yearlyID;
                    if (subType == 4)
                        bidString = offlineYearlyID;

                    String pubID = BibleReadingCommon.getInstance().getPubID();

                    SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // The stored start and end values are multiplied by 1000 and shifted by a
                    // fixed millisecond offset to get epoch milliseconds. They are then formatted
                    // in the same pattern the hymns service returns.
                    long aiFrom = SecureDatabase.getInstance().getFrom() * 1000L;
                    aiFrom += 978307200000L;
                    long aiTo = SecureDatabase.getInstance().getSubTo() * 1000L;
                    aiTo += 978307200000L;
                    String aiFromString = displayFormat.format(aiFrom);
                    String aiToString = displayFormat.format(aiTo);

                    // The main-service ID and the product ID travel as one JSON string. It is
                    // URL-encoded because it goes in the query string, not the body.
                    JSONObject json = new JSONObject();
                    json.put("ID", SecureDatabase.getInstance().getAimerId());
                    json.put("bid", bidString);

                    String encodedAppData = json.toString();
                    encodedAppData = URLEncoder.encode(encodedAppData, "UTF-8");
                    // The token, dates and publication ID are added to the URL without encoding.
                    // Only the app-data value is encoded.
                    String resource = "https://rest.hymnsam.co.uk/api/subscription?token=" + SecureDatabase.getInstance().getHymnsToken() + "&startdate=" + aiFromString + "&expirydate=" + aiToString + "&publicationid=" + pubID + "&createdbyid=1&additionalAppData=" + encodedAppData;
                    HttpPost post = new HttpPost(resource);

                    HttpResponse response = client.execute(post);
                    if (response != null) {
                        responseStr = BibleReadingCommon.inputStreamToString(
                                response.getEntity().getContent()).toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null result, whether no push was needed or the request failed, skips parsing and
            // the broadcasts that parsing would send.
            if (response != null)
            {
                storeHymnsSubDetails(response);
                Log.d("HymnsUpdateSub", response);
            }
        }
    }

    /**
     * Fetches the logged-in user's hymns subscriptions with the stored token, then always follows
     * up with `HymnsUpdateSub` so a later-ending main subscription can be shared.
     */
    private class HymnsSubscriptionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String responseStr = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(
                        client.getParams(), 10000);

                String token = strings[0];

                // Later checks override earlier ones. For example, a build that reports both
                // DailyPrayer and SundayWorship ends with 22. A build that matches none keeps the
                // default 20.
                int pubID = 20;
                if (BibleReadingCommon.getInstance().IsDailyPrayer())
                    pubID = 24;
                if (BibleReadingCommon.getInstance().IsTimeToPray())
                    pubID = 23;
                if (BibleReadingCommon.getInstance().IsReflections())
                    pubID = 20;
                if (BibleReadingCommon.getInstance().IsSundayWorship())
                    pubID = 22;

                String resource = "https://rest.hymnsam.co.uk/api/subscription?token=" + token + "&publicationid=" + pubID;
                HttpGet get = new HttpGet(resource);
                // The Lent Reflections build drops the publication filter and requests all
                // subscriptions, because `storeHymnsSubDetails` filters by its own set of IDs.
                if (BibleReadingCommon.getInstance().IsLentReflections())
                {
                    resource = "https://rest.hymnsam.co.uk/api/subscription?token=" + token;
                    get = new HttpGet(resource);
                }
                HttpResponse response = client.execute(get);
                if (response != null) {
                    responseStr = BibleReadingCommon.inputStreamToString(
                            response.getEntity().getContent()).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            // Parses the response first, so the push task that follows compares against the
            // freshly stored hymns end date.
            mSubscriptionTask = null;

            storeHymnsSubDetails(response);
            // The response is passed as a parameter, but `HymnsUpdateSub` reads only the database.
            new HymnsUpdateSub().execute(response);
        }
    }

    /**
     * Exchanges a username and password for a hymns-service token. On success it saves the token
     * and starts a subscription fetch; on failure it clears the token and shows a dialog.
     */
    private class HymnsTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String responseStr = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(
                        client.getParams(), 10000);

                String username = strings[0];
                String password = strings[1];
                // Both values are URL-encoded because they are sent as query parameters.
                String encodedUsername = URLEncoder.encode(username, "UTF-8");
                String encodedPassword = URLEncoder.encode(password, "UTF-8");

                String resource = "https://rest.hymnsam.co.uk/api/user?username=" + encodedUsername + "&password=" + encodedPassword;
                HttpGet get = new HttpGet(resource);

                HttpResponse response = client.execute(get);
                if (response != null) {
                    responseStr = BibleReadingCommon.inputStreamToString(
                            response.getEntity().getContent()).toString();
                }

                // The email is saved once the request completes without throwing, whether or not
                // the server accepted the credentials, so `load` can later find it.
                SecureDatabase.getInstance().saveHymnsEmail(username);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            mSubscriptionTask = null;

            String token = null;

            try {
                if (response != null) {
                    JSONObject obj = new JSONObject(response);

                    // A response without "ResponseMessage" throws `JSONException`, which leaves
                    // the token null with no dialog.
                    if(obj.getString("ResponseMessage").equals("Success"))
                    {
                        token = obj.getString("Token");
                    }
                    else
                    {
                        String errorMessage = obj.getString("ErrorMessage");
                        new AlertDialog.Builder(mContext)
                                .setTitle("Error")
                                .setMessage(errorMessage)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // do nothing
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else {
                    // A null response means the request failed or threw. This dialog is shown
                    // instead of the server's own error message.
                    new AlertDialog.Builder(mContext)
                            .setTitle("Error")
                            .setMessage("No subscription data")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only here does a login chain into a fetch and an UPDATE broadcast. The fetch starts
            // before the broadcast, so listeners may see the new login before its subscription
            // data arrives.
            if (token != null)
            {
                SecureDatabase.getInstance().saveHymnsToken(token);
                mHymnsSubscriptionTask = new HymnsSubscriptionTask();
                mHymnsSubscriptionTask.execute(token);

                Intent intent = new Intent(SUBSCRIPTIONUPDATE, null);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            else
            {
                SecureDatabase.getInstance().saveHymnsToken(null);
            }
        }
    }

    /**
     * Records a completed purchase with the main service and receives the updated subscription in
     * the same reply.
     */
    private class AddSubscriptionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String responseStr = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(
                        client.getParams(), 10000);

                HttpPost post = new HttpPost("https://melrevia-api.co.uk/aimersubs/services/json");
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                // The form fields match those of `SubscriptionTask`, plus the product ID, order ID
                // and purchase token passed in by `add` in that order.
                pairs.add(new BasicNameValuePair("method", "MelreVia_Android.recordTransactionAndUpdateSub"));
                pairs.add(new BasicNameValuePair("ID", "" + SecureDatabase.getInstance().getAimerId()));
                pairs.add(new BasicNameValuePair("UUID", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
                pairs.add(new BasicNameValuePair("packageName", mContext.getPackageName()));

                pairs.add(new BasicNameValuePair("productId", strings[0]));
                pairs.add(new BasicNameValuePair("baseOrderNumber", strings[1]));
                pairs.add(new BasicNameValuePair("purchaseToken", strings[2]));

                post.setEntity(new UrlEncodedFormEntity(pairs));

                HttpResponse response = client.execute(post);
                if (response != null) {
                    responseStr = BibleReadingCommon.inputStreamToString(
                            response.getEntity().getContent()).toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            mAddSubscriptionTask = null;

            // A null reply from a failed request reaches `storeSubsDetails` and creates a trial,
            // just as a failed load does.
            storeSubsDetails(response);
        }
    }

    /**
     * Fetches the main subscription record for the stored ID, device ID and package name. Its
     * result always goes through `storeSubsDetails` and then an UPDATE broadcast.
     */
    private class SubscriptionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String responseStr = null;
            try {
                // The Lent Reflections and TimeToPray builds send no request and return null.
                // `storeSubsDetails` then creates a trial for them every time `load` runs.
                if (!BibleReadingCommon.getInstance().IsLentReflections() && !BibleReadingCommon.getInstance().IsTimeToPray()) {
                    HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(
                            client.getParams(), 10000);

                    HttpPost post = new HttpPost("https://melrevia-api.co.uk/aimersubs/services/json");
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("method", "MelreVia_Android.getSub"));
                    String aimerId = Integer.toString(SecureDatabase.getInstance().getAimerId());
                    pairs.add(new BasicNameValuePair("ID", aimerId));
                    pairs.add(new BasicNameValuePair("UUID", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
                    pairs.add(new BasicNameValuePair("packageName", mContext.getPackageName()));
                    post.setEntity(new UrlEncodedFormEntity(pairs));

                    HttpResponse response = client.execute(post);
                    if (response != null) {
                        responseStr = BibleReadingCommon.inputStreamToString(
                                response.getEntity().getContent()).toString();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            // The order is parse and save first, then broadcast, so listeners reading
            // `SecureDatabase` on SUBSCRIPTIONUPDATE see the new values.
            mSubscriptionTask = null;

            storeSubsDetails(response);

            Intent intent = new Intent(SUBSCRIPTIONUPDATE, null);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
