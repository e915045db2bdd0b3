/*
 * Holds app-wide settings in one shared instance that initInstance creates once; creating it also
 * sets up the DatabaseControl and SecureDatabase singletons and then either saves a fixed
 * subscription window or loads subscription state. The edition checks compare mAppType against the
 * BRF_ edition codes, and getPubID and IsLentAndFreeInLent build on those checks through
 * getInstance. Favourites are kept as a JSON array in the private file BRF.json. Times move
 * between epoch milliseconds and seconds since 1 Jan 2001 through SINCE_1ST_JAN. Remote log lines
 * are sent on a background AsyncTask. initInstance must run before getInstance, which returns null
 * until then.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;
import com.melrevia.biblereadinglibrary.model.SubscriptionHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * Singleton holding common attributes and methods.
 *
 */
public class BibleReadingCommon {

	/**
	 * Assigned only inside initInstance, and only once.
	 */
	private static BibleReadingCommon instance = null;
	/**
	 * Set by the full constructor, so it holds the context from the first initInstance call.
	 */
	public static Context contextOfApplication = null;
    public JSONArray Favourites;
	
	/**
	 * Defaults to 0, which matches no edition code (those start at 1), so every Is* check is false
	 * until the full constructor runs.
	 */
	private int mAppType = 0;
	private String mCssName;
	private String mPurchaseKey;
    private String mTwitterShare;
    private String mFBShare;
    private String mEmailShare;

    /**
     * The number of seconds in a day, 86,400. Uses that need milliseconds multiply by 1000
     * (see weeksFromContents).
     */
    public static final long DAY_IN_SECONDS = 	86400L;
    /**
     * Milliseconds from the 1970 epoch to 1 Jan 2001, as the tableDate conversion uses it.
     */
    public static final long SINCE_1ST_JAN = 978307200000L;
	
	public BibleReadingCommon() {
	}
	
	/**
	 * The database singletons are initialised before any field is stored. Calling this directly
	 * does not set the shared instance.
	 */
	public BibleReadingCommon(Context context, String databaseName,
			String cssName, int databaseVersion, int type, String key, String twitterCode, String facebookCode, String emailMsg) {
		contextOfApplication = context;
		
		DatabaseControl.initInstance(context, databaseName, databaseVersion);
		SecureDatabase.initInstance(context);

		mConnectionDetector = new ConnectionDetector(context);

		mAppType = type;
		mCssName = cssName;
		mPurchaseKey = key;
		mTwitterShare = twitterCode;
        mFBShare = facebookCode;
        mEmailShare = emailMsg;
	}
	
	public static void initInstance(Context context,
			String databaseName,
			String cssName, int databaseVersion, int type, String key, String twitterCode, String facebookCode, String emailMsg) {
		// Later calls are ignored, even when they pass different arguments.
		if (instance == null) {
			instance = new BibleReadingCommon(
					context,
					databaseName,
					cssName, databaseVersion, type, key, twitterCode, facebookCode, emailMsg);
            // Any database name containing one of these markers gets a fixed window saved through
            // SecureDatabase. Every other name loads its state through SubscriptionHandling. Both
            // dates are parsed in the device's default time zone.
            if (databaseName.contains("LentReflection") || databaseName.contains("AdventReflection") || databaseName.contains("lent2019")) {
                // Free editions get a fixed subscription window
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date to = df.parse("2021-01-01 00:00:00");
                    Date from = df.parse("2010-01-01 00:00:00");
                    SecureDatabase.getInstance().save(from.getTime(), to.getTime(), 1, 1);
                }
                catch (ParseException e) {
                    // On a parse failure only the trace is printed and no window is saved.
                    e.printStackTrace();
                }
            }
             else {
                new SubscriptionHandling().load(context);
            }
		}
	}

	public static BibleReadingCommon getInstance() {
		return instance;
	}
	
	public String getKey() {
		return mPurchaseKey;
	}

    public String getTwitterShare() {
        return mTwitterShare;
    }

    public String getFBShare() {
        return mFBShare;
    }

    public String getEmailShare() {
        return mEmailShare;
    }

    /**
     * Replaces the whole file with the array's text. Any failure is printed and the call returns
     * normally.
     */
    public static void saveFavourite(JSONArray fav, Context context) {
        try (FileOutputStream outputStream = context.openFileOutput("BRF.json", Context.MODE_PRIVATE)) {
            outputStream.write(fav.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. A missing, empty, unreadable or malformed file gives an empty array.
     */
    public static JSONArray loadFavouriteData(Context context) {
        File file = new File(context.getFilesDir().getPath() + "/BRF.json");
        JSONArray data = new JSONArray();

        if (file.exists()) {
            try {
                String jsonData = readFile(context.getFilesDir().getPath() + "/BRF.json", "UTF-8");
                if (jsonData != null && jsonData.length() > 0) {
                    data = new JSONArray(jsonData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Charset.forName throws an unchecked exception for an unknown encoding name.
     */
    public static String readFile(String path, String encoding) throws IOException {
        return readFile(path, Charset.forName(encoding));
    }

    /**
     * Returns null when the file cannot be opened rather than throwing. An IOException during
     * reading still propagates, after the stream is closed in finally.
     */
    public static String readFile(String path, Charset encoding)
            throws IOException
    {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
        }
        catch (FileNotFoundException e) {
            return null;
        }
        try {
            Reader reader = new BufferedReader(new InputStreamReader(stream, encoding));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop. Each pass appends only the
            // chars actually read.
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } finally {
            stream.close();
        }
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator: "a\nb" becomes "ab".
     * Bytes are decoded with the platform default charset. On an IOException the text read so far
     * is returned. The stream is not closed here.
     */
    public static StringBuilder inputStreamToString(InputStream is) {
        String rLine = "";
        StringBuilder answer = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        try {
            while ((rLine = rd.readLine()) != null) {
                answer.append(rLine);
            }
        }

        catch (IOException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Needs an instance built by the full constructor, since only that one sets
     * mConnectionDetector.
     */
    public boolean isConnected() {
        return mConnectionDetector.isConnectingToInternet();
    }

	public String CSSName() {
		return mCssName;
	}
	
	public boolean IsLentReflections() {
		return mAppType == BRF_LENTREFLECTIONS;
	}
	public boolean IsAdventReflections() {
		return mAppType == BRF_ADVENTREFLECTIONS;
	}
	public boolean IsDailyPrayer() {
		return mAppType == BRF_DAILYPRAYER;
	}
	public boolean IsSundayWorship() {
		return mAppType == BRF_SUNDAYWORSHIP;
	}
	public boolean IsPsalms() {
		return mAppType == BRF_PSALMS;
	}
	public boolean IsReflections() {
		return mAppType == BRF_REFLECTIONS;
	}
	public boolean IsDayByDay() {
		return mAppType == BRF_DAY_BY_DAY;
	}
	public boolean IsGuidelines() {
		return mAppType == BRF_GUIDELINES;
	}
	/**
	 * Also true for the Lent variant (code 44), so callers checking New Daylight also cover it.
	 */
	public boolean IsNewDaylight() {
		// App version
		if (IsNewDaylightLent()) {
			return true;
		}
		return mAppType == BRF_NEW_DAY_LIGHT;
	}
	public boolean IsNewDaylightLent() {
		// Lent version
		return mAppType == BRF_NEW_DAY_LIGHT_LENT;
	}
	public boolean IsSUDailyBread() {
		return mAppType == BRF_SU_DAILY_BREAD;
	}
	public boolean IsSUEWG() {
		return mAppType == BRF_SU_EWG;
	}
	public boolean IsWakeUp() {
		return mAppType == BRF_WAKE_UP;
	}
	public boolean IsWakeUpSpanish() {
		return mAppType == BRF_WAKE_UP_SPANISH;
	}
	public boolean IsNightWhispers() {
		return mAppType == BRF_NIGHT_WHISPERS;
	}
	public boolean IsNightWhispersSpanish() {
		return mAppType == BRF_NIGHT_WHISPERS_SPANISH;
	}
	public boolean IsTimeToPray() {
		return mAppType == BRF_TIME_TO_PRAY;
	}
	
	/**
	 * Decides only on whether the package name contains "amazon". A null context or a null package
	 * name gives false.
	 */
	public boolean IsAmazonApp(Context context) {
        if (context == null) {
            return false;
        }
		String packageName = context.getPackageName();
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (packageName == null) {
            return false;
        }
        if (packageName.contains("amazon")) {
            return true;
        }
        return false;
	}
	
	/**
	 * Reads the edition from the shared instance, not from this object. At most one branch matches
	 * because mAppType holds one code, and any other edition gives "".
	 */
	public String getPubID() {
		String pubid = "";
		
		if (BibleReadingCommon.getInstance().IsLentReflections())
			pubid = "25";
		if (BibleReadingCommon.getInstance().IsDailyPrayer())
			pubid = "24";
		if (BibleReadingCommon.getInstance().IsTimeToPray())
			pubid = "23";
		if (BibleReadingCommon.getInstance().IsReflections())
			pubid = "20";
		if (BibleReadingCommon.getInstance().IsSundayWorship())
			pubid = "22";
		return pubid;
	}
	
	/**
	 * Example: 978307200000 + 86400000 ms gives 86400. Integer division truncates toward zero, so
	 * times before 2001 give negative seconds rounded toward zero.
	 */
	public static long tableDate(long timeNow) {
		// convert time in milliseconds since Jan 1 1970 to seconds since Jan 1 2001
		return (timeNow - SINCE_1ST_JAN) / 1000;
	}

    /**
     * Inverse of tableDate for whole seconds: 86400 gives 978393600000.
     */
    public static long baseDate(long time) {
        // convert time in seconds since Jan 1 2001 to milliseconds since Jan 1 1970
        return (time * 1000) + SINCE_1ST_JAN;
    }

    public boolean offerHymnsLogin() {
        return (IsReflections() || IsDailyPrayer() || IsSundayWorship() || IsTimeToPray() || IsLentReflections());
    }

    /**
     * True only for the SU Daily Bread or SU EWG editions, when there is no valid subscription and
     * the current time is inside the fixed window, both ends included. A parse failure leaves the
     * result false.
     */
    public boolean IsLentAndFreeInLent() {
        boolean lentPeriod = false;

        if (BibleReadingCommon.getInstance().IsSUDailyBread() || BibleReadingCommon.getInstance().IsSUEWG()) {
            if (!new SubscriptionHandling().subscriptionValid()) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date freeFrom = df.parse("2018-02-14 00:00:00");
                    Date freeTo = df.parse("2018-03-31 00:00:00");
                    Date now = new Date();
                    if (now.getTime() >= freeFrom.getTime() && now.getTime() <= freeTo.getTime()) {
                        lentPeriod = true;
                    }
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return lentPeriod;
    }

    /**
     * True only while the current time is before the fixed start date. Parse failures give false.
     */
    public boolean IsBeforeNewDaylightLent() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date sl2019 = df.parse("2019-02-24 00:00:00");
            Date el2019 = df.parse("2019-04-21 00:00:00");
            Date now = new Date();
            if (now.getTime() < sl2019.getTime()) {
                return true;
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the HTTP request off the main thread. It returns "" in every case, and the result is
     * not used.
     */
    private static class RemoteLogTask extends
            AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... messages) {
            HttpGet httpget;

            try {
                // messages[0] must exist. An empty call throws here, and the catch below absorbs
                // it like any other failure.
                Log.d("remoteLog", messages[0]);
                HttpClient httpClient = new DefaultHttpClient();
                // Sets only a 10-second connect timeout. No socket read timeout is set.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                String dateFormatted = df.format(new Date());
                // The timestamp prefix uses the device's default locale and time zone. The whole
                // line is URL-encoded as UTF-8 before it is appended.
                String logger = dateFormatted + " " + messages[0];
                httpget = new HttpGet("https://logs.example/logit.php?argument1=DP&argument2=" +
                        URLEncoder.encode(logger, "UTF-8"));

                HttpResponse response = httpClient.execute(httpget);
                Log.d("remoteLog", response.toString());
                // Releases the client's connections once the response has been logged.
                httpClient.getConnectionManager().shutdown();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

    }

    /**
     * A new task is made for each call, because an AsyncTask instance can execute only once.
     * Errors from starting it are printed, not thrown.
     */
    public static void remoteLog(String message) {
        try {
            new RemoteLogTask().execute(message);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscription type codes. They are numbered separately from the edition codes below, so equal
     * values do not conflict.
     */
    public static final int BRF_TRIAL_SUB = 0;
    public static final int BRF_ONE_MONTH_ONLINE_SUB = 1;
    public static final int BRF_TWELVE_MONTH_ONLINE_SUB = 2;
    public static final int BRF_ONE_MONTH_OFFLINE_SUB = 3;
    public static final int BRF_TWELVE_MONTH_OFFLINE_SUB = 4;

    /**
     * Edition codes, passed as type to initInstance and compared by the Is* methods.
     */
    public static final int BRF_REFLECTIONS = 1;
    public static final int BRF_DAY_BY_DAY = 2;
    public static final int BRF_GUIDELINES = 3;
    public static final int BRF_NEW_DAY_LIGHT = 4;
    public static final int BRF_SU_DAILY_BREAD = 5;
    public static final int BRF_WAKE_UP = 6;
    public static final int BRF_WAKE_UP_SPANISH = 7;
    public static final int BRF_NIGHT_WHISPERS = 8;
    public static final int BRF_NIGHT_WHISPERS_SPANISH = 9;
    public static final int BRF_LENTREFLECTIONS = 10;
    public static final int BRF_DAILYPRAYER = 11;
    public static final int BRF_SU_EWG = 12;
	public static final int BRF_SUNDAYWORSHIP = 13;
	public static final int BRF_PSALMS = 14;
	public static final int BRF_ADVENTREFLECTIONS = 15;
    public static final int BRF_TIME_TO_PRAY = 16;
    public static final int BRF_HYMNSLOGIN = 30;
    public static final int BRF_NEW_DAY_LIGHT_LENT = 44;

	private ConnectionDetector mConnectionDetector;

}
