/*
 * Keeps subscription and login details in a single encrypted SQLCipher database that is shared by
 * the whole app, and works out the start and end of the reading window from them. initInstance
 * must run once first: it loads the native libraries and builds the singleton, whose constructor
 * opens the database with a fixed key. Every open runs onOpen, which calls onCreate to make sure
 * both tables and the later-added column exist. Each table holds one row with _ID 1, and every
 * getter and save method reads or upserts that row. getFrom and getTo first check app-mode flags
 * from BibleReadingCommon, then subscription state and preferences, and use the stored dates only
 * when nothing else applies.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The date-format and locale lint warnings are suppressed because SimpleDateFormat is built
 * without a Locale, so "yyyy-MM-dd" parsing and formatting use the device defaults, including the
 * default time zone.
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class SecureDatabase extends SQLiteOpenHelper {

	public static final String _ID = "i_d";
	public static final String DETAILS_TABLE = "Programmes";
	public static final String FROM = "subStart";
	public static final String TO = "subEnd";
	public static final String SUBTYPE = "subType";
	public static final String AIMERID = "aimerid";
	public static final String BASEORDERNUMBER = "baseOrderNumber";

	public static final String HYMNSLOGINS_TABLE = "HymnsLogin";
	public static final String HYMNS_ID = "hymnsID";
	public static final String HYMNS_PUB_ID = "hymnsPubID";
	public static final String HYMNS_FROM = "hymnsSubStart";
	public static final String HYMNS_TO = "hymnsSubEnd";
	public static final String HYMNS_STATUS = "hymnsStatus";
	public static final String HYMNS_SUB_CREATED_BY = "hymnsSubCreatedByID";
	public static final String HYMNS_TITLE = "hymnsTitle";
	public static final String HYMNS_EMAIL = "hymnsEmail";

	// This column is not in the CREATE statement; onCreate adds it with ALTER TABLE only when
	// isFieldExist reports it missing, so databases created before and after it was introduced end
	// up with the same shape.
	public static final String HYMNS_AdditionalAppData = "HymnsAdditionalAppData";
	public static final String HYMNS_TOKEN = "hymnsToken";

	// The one open handle, set in the constructor and used by every accessor, so all reads and
	// writes go through the same connection.
	private SQLiteDatabase infoDB;
	// Used to find the database file when it has to be deleted, to read SharedPreferences, and to
	// load SubscriptionHandling in getTo.
	private Context mainContext;

	// Stays null until initInstance runs, so getInstance returns null if it is called earlier.
	private static SecureDatabase instance= null;

	private static final String DATABASE_NAME = "BRF.info";
	private static final int DATABASE_VERSION = 1;

	// The key handed to getWritableDatabase both on the first open and on the reopen after the
	// file is deleted, so the new file is encrypted the same way.
	private static final String PWD = "YOUR_DB_PASSWORD";

	// Seconds in one day, the unit used for table dates.
	private static final long daysInsec = 86400;

	// The native SQLCipher libraries must be loaded before any database is opened, so they are
	// loaded here just before the constructor runs. Later calls do nothing, since the null check
	// lets only the first context build the instance.
	public static void initInstance(Context context) {
		if (instance == null) {
			SQLiteDatabase.loadLibs(context, context.getFilesDir().getParentFile());
			instance = new SecureDatabase(context);
		}
	}

	public static SecureDatabase getInstance() {
		return instance;
	}

	// Returns the first column of the first row as a string. The empty string comes back only when
	// rawQuery gives no cursor at all.
	public static String singleValueFromQuery( SQLiteDatabase db, String query) {
		Cursor cursor = db.rawQuery(query, new String[0]);
		String ret_val = "";
		if (cursor != null) {
			cursor.moveToFirst();
			ret_val = cursor.getString(0);
			cursor.close();
		}
		return ret_val;
	}

	private SecureDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, new SQLiteDatabaseHook() {

			public void preKey(SQLiteDatabase database) {
			}

			public void postKey(SQLiteDatabase database) {
				singleValueFromQuery(database, "PRAGMA cipher_migrate");
			}
		});
		mainContext = context;
		try
		{ 
			// Opening with the key triggers onOpen, which calls onCreate, so the tables are ready
			// before the constructor returns.
			infoDB = getWritableDatabase(PWD);
		}
		catch(Exception e) {

			// The database could not be opened: delete it and start over.
			String dbPath = mainContext.getDatabasePath(DATABASE_NAME).getPath();
			File file = new File( dbPath );
			boolean deleted = file.delete();

			// A fresh, empty database is opened only when the delete succeeds. After a reset,
			// getters return 0 or null until createTrial or a save method writes row 1 again.
			if (deleted)
				infoDB = getWritableDatabase(PWD);

			Log.d("DB", e.toString());
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		// Delegating to onCreate on every open is safe to repeat because of "if not exists" and
		// the column check. It keeps the schema current without using onUpgrade.
		onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String create_presenters = "create table if not exists "
				+ DETAILS_TABLE + " (  " + _ID + " integer, " + FROM
				+ " integer, " + TO + " integer," + SUBTYPE + " integer,"
				+ AIMERID + " integer);";
		db.execSQL(create_presenters);
		
		String create_HymnsLogin = "create table if not exists "
				+ HYMNSLOGINS_TABLE + " (  " + _ID + " integer, " + HYMNS_ID + " integer, "
				+ HYMNS_PUB_ID + " integer, " + HYMNS_FROM + " integer," + HYMNS_TO + " integer,"
				+ HYMNS_STATUS + " integer," + HYMNS_SUB_CREATED_BY + " integer," + HYMNS_TITLE + " text," 
				+ HYMNS_EMAIL + " text," + HYMNS_TOKEN + " text);";
		db.execSQL(create_HymnsLogin);


		if(! isFieldExist(HYMNSLOGINS_TABLE, HYMNS_AdditionalAppData, db) ){
			db.execSQL("alter table " + HYMNSLOGINS_TABLE +
					" ADD " + HYMNS_AdditionalAppData + " text ;");
		}
	}

	public boolean isFieldExist(String tableName, String fieldName, SQLiteDatabase db) {
		boolean isExist = false;
		Cursor res = db.rawQuery("PRAGMA table_info("+tableName+")",null);
		if (res.moveToFirst()) {
			do {
				int columnIndex = res.getColumnIndex("name");
				if (columnIndex == -1) {
					continue;
				}
				String currentColumn = res.getString(columnIndex);
				if (currentColumn.equals(fieldName)) {
					isExist = true;
				}
			} while (res.moveToNext());
		}
		res.close();
		return isExist;
	}
	
	// Returns the AIMERID value of row 1 as a long, the same column that getAimerId reads as an
	// int, or 0 when no row exists.
	public long getSubscriptionId() 
	{
		Cursor cursor = infoDB
				.query(DETAILS_TABLE, new String[] { _ID,
						AIMERID }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		long sb = 0;
		
		if (cursor.getCount() > 0)
			sb = cursor.getLong(1);
		cursor.close();
		
		return sb;
	}

	// The first matching mode wins: Reflections, then DailyPrayer or TimeToPray, then Psalms. Only
	// when none apply is the stored FROM value used. If a parse fails, today stays 0, and
	// tableDate(0) becomes the result.
	public long getFrom() 
	{
		long from = 0;

		if (BibleReadingCommon.getInstance().IsReflections())
		{
			long today = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				today = formatter.parse("2010-11-29").getTime();
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}                   

			from = BibleReadingCommon.tableDate(today);
			return from;
		}
		if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
		{
			long today = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// Formatting the current time and parsing it back drops the time of day, so
				// "today" is local midnight, and repeated calls on the same day give the same
				// start.
				today = formatter.parse(formatter
						.format(System.currentTimeMillis())).getTime();
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}                   

			// 770 days back is 770 × 86400 = 66,528,000 subtracted from the table date, giving a
			// wide fixed window around today.
			from = BibleReadingCommon.tableDate(today) - 770 * daysInsec;
			return from;
		}

		if (BibleReadingCommon.getInstance().IsPsalms())
		{
			long today = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				today = formatter.parse("2014-09-01").getTime();
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}                   
			from = BibleReadingCommon.tableDate(today);
			return from;
		}

		Cursor cursor = infoDB
				.query(DETAILS_TABLE, new String[] { _ID,
						FROM }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0)
			from = cursor.getLong(1);
		cursor.close();
		return from;
	}

	// Returns the later of the hymns end date and the stored end date. For example, with hymnsto
	// 500 and brTo 400 the result is 500. On a tie brTo is returned, which is the same value. It
	// reads the raw stored TO through getToDB, so the mode overrides in getTo do not apply here.
	public long getSubTo() {
		long hymnsto = getInstance().getHymnsSubTo();
		long brTo = getInstance().getToDB();

		if (hymnsto <= brTo)
			return brTo;
		return 	hymnsto;
	}

	// The order is: prayer modes, then Psalms, then a valid subscription or hymns subscription,
	// then the store-expiry preference, then the stored TO value. The first branch that applies
	// decides the result.
	public long getTo() 
	{
		long to = 0;
		if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
		{
			long today = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				today = formatter.parse(formatter
						.format(System.currentTimeMillis())).getTime();
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}  

			getInstance().getSubType();

			to = BibleReadingCommon.tableDate(today) + 770 * daysInsec;
			return to;
		}
		if (BibleReadingCommon.getInstance().IsPsalms())
		{
			long today = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				today = formatter.parse("2015-09-01").getTime();
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}     
			to = BibleReadingCommon.tableDate(today);
			return to;
		}

		// For the NewDaylightLent build, load is skipped, and the validity checks run on a
		// SubscriptionHandling that has not been loaded.
		SubscriptionHandling sh = new SubscriptionHandling();
		if (!BibleReadingCommon.getInstance().IsNewDaylightLent())
			sh.load(mainContext);

		boolean sv = sh.subscriptionValid();
		boolean hs = sh.hymnsSubscriptionValid();

		if (sv || hs) 
		{

			long today = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				today = formatter.parse(formatter
						.format(System.currentTimeMillis())).getTime();
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}                   

			// While either subscription is valid the end is pushed 770 days (66,528,000) past
			// today, so access is not cut off by the stored date.
			to = BibleReadingCommon.tableDate(today) + 770 * daysInsec;
			return to;
		}


		if (BibleReadingCommon.getInstance().IsAmazonApp(mainContext))
		{
			long lastReceiptValidationExpirationTimeMillis = 0;
			// The expiry is kept in milliseconds under this preference key and defaults to 0 when
			// it was never written. The value goes through tableDate like the other dates.
			SharedPreferences settings = mainContext.getSharedPreferences("MyPreferences", 0);
			lastReceiptValidationExpirationTimeMillis = settings.getLong("AmazonSubscriptionCancelDate",0);

			to = BibleReadingCommon.tableDate(lastReceiptValidationExpirationTimeMillis);

			return to;
		}

		Cursor cursor = infoDB
				.query(DETAILS_TABLE, new String[] { _ID,
						TO }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0)
			to = cursor.getLong(1);
		cursor.close();
		return to;
	}

	// Reads only the stored TO of row 1, with no mode or subscription overrides. It returns 0 when
	// the row does not exist.
	public long getToDB() 
	{
		long to = 0;

		Cursor cursor = infoDB
				.query(DETAILS_TABLE, new String[] { _ID,
						TO }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0)
			to = cursor.getLong(1);
		cursor.close();
		return to;
	}

	public int getSubType() {
		int ps = 0;

		Cursor cursor = infoDB
				.query(DETAILS_TABLE, new String[] { _ID,
						SUBTYPE }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);

		cursor.moveToFirst();

		if (cursor.getCount() > 0)
			ps = cursor.getInt(1);

		cursor.close();
		return ps;
	}

	public int getAimerId() {
		int aimerId = 0;

		Cursor cursor = infoDB
				.query(DETAILS_TABLE, new String[] { _ID,
						AIMERID }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);

		cursor.moveToFirst();

		if (cursor.getCount() > 0)
			aimerId = cursor.getInt(1);

		cursor.close();
		return aimerId;
	}

	// Both dates go through tableDate, the same conversion getFrom and getTo apply to millisecond
	// times, so callers pass raw millisecond values here. The method then upserts row 1: it
	// updates when the row exists and otherwise inserts it with _ID 1.
	public void save(long from, long to, int sub, int aimerId) {
		ContentValues cv = new ContentValues();
		from = BibleReadingCommon.tableDate(from);
		to = BibleReadingCommon.tableDate(to);

		cv.put(FROM, from);
		cv.put(TO, to);
		cv.put(SUBTYPE, sub);
		cv.put(AIMERID, aimerId);

		boolean same = false;
		Cursor cursor = infoDB
				.query(DETAILS_TABLE, new String[] { _ID,
						SUBTYPE }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() == 0)
			same = false;
		else
			same = true;
		cursor.close();

		if (same) 
		{
			infoDB.update(DETAILS_TABLE, cv, _ID + " = ?",
					new String[] { String.valueOf(1) });
		} 
		else 
		{
			cv.put(_ID, 1);
			infoDB.insert(DETAILS_TABLE, null, cv);
		}
	}

	// Writes a starting row only when row 1 is absent, so an existing subscription is never
	// overwritten. Calling it again does nothing.
	public void createTrial() {
		Cursor cursor = infoDB
				.query(DETAILS_TABLE, new String[] { _ID,
						SUBTYPE }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() > 0)
		{
			cursor.close();		
			return;
		}

		cursor.close();
		ContentValues cv = new ContentValues();
		long today = System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		try {
			today = formatter.parse(formatter.format(System.currentTimeMillis())).getTime();

			// The window runs from 7 days before today to 7 days after, which is ±604,800. For
			// TimeToPray the end moves to 4 × 7 = 28 days after, which is 2,419,200 past today's
			// table date. The start stays the same.
			long oweek = BibleReadingCommon.tableDate(today) - 7 * daysInsec;
			long week = BibleReadingCommon.tableDate(today) + 7 * daysInsec;

			if (BibleReadingCommon.getInstance().IsTimeToPray())
				week = BibleReadingCommon.tableDate(today) + 4*daysInsec*7;

			cv.put(FROM, oweek);
			cv.put(TO, week);
			cv.put(SUBTYPE, 0);
			cv.put(AIMERID, 0);
			cv.put(_ID, 1);

			infoDB.insert(DETAILS_TABLE, null, cv);

		} catch (ParseException e) {
			e.printStackTrace();
		}   

		return;
	}

	// Like the other hymns getters, this returns null when row 1 of the login table is absent, and
	// also when that column was never written.
	public String getHymnsEmail() {
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID, HYMNS_EMAIL }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		String name = null;

		if (cursor.getCount() > 0)
			name = cursor.getString(1);

		cursor.close();

		return name;
	}

	public String getHymnsAdditionAppInfo() {
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID, HYMNS_AdditionalAppData }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		String info = null;

		if (cursor.getCount() > 0)
			info = cursor.getString(1);

		cursor.close();

		return info;
	}

	// ".12" is tested before ".1" because a bid containing ".12" also contains ".1". For a bid
	// holding ".12" and ".offline", the result is " 12 months Full off-line". No data, empty or
	// malformed data, or a missing "bid", gives "".
	public String getHymnsDuration() {

		String info = getHymnsAdditionAppInfo();
		String ret = "";
		String bid = "";
		
		try {
			// A bid that matches no period suffix still gets the access part, for example a bid
			// with only ".online" gives " Basic on-line". A bid with neither part gives "".
			JSONObject object = new JSONObject(info != null ? info : "{}");
			if (object.has("bid")) {
				bid = object.getString("bid");
				if(bid.contains(".12"))
					ret = " 12 months";
				else if(bid.contains(".3"))
					ret = " 3 months";
				else if(bid.contains(".1"))
					ret = " 1 month";

				if(bid.contains(".offline"))
					ret += " Full off-line";
				else if(bid.contains(".online"))
					ret += " Basic on-line";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		return ret;
	}
	// Returns an empty string when there is no data or no "bid". Otherwise it returns one of two
	// store labels, chosen only by whether the bid contains "android".
	public String getHymnsSubProvider() {

		String info = getHymnsAdditionAppInfo();
		String ret = "";
		String bid = "";

		try {
			JSONObject object = new JSONObject(info != null ? info : "{}");
			if (object.has("bid")) {
				bid = object.getString("bid");
				if(bid.contains("android"))
					ret = " (Google Play)";
				else
					ret = " (Apple iTunes)";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	public String getHymnsToken() {
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID, HYMNS_TOKEN }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		String token = null;

		if (cursor.getCount() > 0)
			token = cursor.getString(1);

		cursor.close();

		return token;
	}
	
	public long getHymnsSubTo() {
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID, HYMNS_TO }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		long sub = 0;
		
		if (cursor.getCount() > 0)
			sub = cursor.getLong(1);
		
		cursor.close();
		
		return sub;
	}	

	public String getHymnsTitle() {
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID, HYMNS_TITLE }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		String title = null;

		if (cursor.getCount() > 0)
			title = cursor.getString(1);

		cursor.close();

		return title;
	}
	
	// HYMNS_ID is an integer column, but it is read here as text, so callers get its decimal
	// string or null.
	public String getHymnsID() {
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID, HYMNS_ID }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();
		String id = null;

		if (cursor.getCount() > 0)
			id = cursor.getString(1);

		cursor.close();

		return id;
	}
	
	// Only the email column is set. An insert creates row 1 with every other column null, and an
	// update leaves the other columns as they were.
	public void saveHymnsEmail(String email) {
		ContentValues cv = new ContentValues();
		cv.put(HYMNS_EMAIL, email);

		boolean same = false;
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() == 0)
			same = false;
		else
			same = true;
		cursor.close();

		if (same) 
		{
			infoDB.update(HYMNSLOGINS_TABLE, cv, _ID + " = ?",
					new String[] { String.valueOf(1) });
		} 
		else 
		{
			cv.put(_ID, 1);
			infoDB.insert(HYMNSLOGINS_TABLE, null, cv);
		}		
	}   
	
	
	// Same upsert as saveHymnsEmail but for the token column alone, so saving a token never clears
	// the stored email or subscription details.
	public void saveHymnsToken(String token) {
		ContentValues cv = new ContentValues();
		cv.put(HYMNS_TOKEN, token);

		boolean same = false;
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() == 0)
			same = false;
		else
			same = true;
		cursor.close();

		if (same) 
		{
			infoDB.update(HYMNSLOGINS_TABLE, cv, _ID + " = ?",
					new String[] { String.valueOf(1) });
		} 
		else 
		{
			cv.put(_ID, 1);
			infoDB.insert(HYMNSLOGINS_TABLE, null, cv);
		}		
	}  
	
    // Overwrites every subscription column of row 1 but not email or token, so the login data
    // saved separately survives. Dates are converted with tableDate, as in save.
    public void saveHymnsSub(int hymns_id, long from, long to, int pub_id, int status, int created_by, String title, String hymnsAdditionInfo) 
	{
		ContentValues cv = new ContentValues();
		from = BibleReadingCommon.tableDate(from);
		to = BibleReadingCommon.tableDate(to);

		cv.put(HYMNS_ID, hymns_id);
		cv.put(HYMNS_FROM, from);
		cv.put(HYMNS_TO, to);
		cv.put(HYMNS_PUB_ID, pub_id);
		cv.put(HYMNS_STATUS, status);
		cv.put(HYMNS_SUB_CREATED_BY, created_by);
		cv.put(HYMNS_TITLE, title);
		
		cv.put(HYMNS_AdditionalAppData, hymnsAdditionInfo);

		boolean same = false;
		Cursor cursor = infoDB
				.query(HYMNSLOGINS_TABLE, new String[] { _ID }, _ID + " = ?",
						new String[] { String.valueOf(1) }, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() == 0)
			same = false;
		else
			same = true;
		cursor.close();

		if (same) 
		{
			infoDB.update(HYMNSLOGINS_TABLE, cv, _ID + " = ?",
					new String[] { String.valueOf(1) });
		} 
		else 
		{
			cv.put(_ID, 1);
			infoDB.insert(HYMNSLOGINS_TABLE, null, cv);
		}
	}

	// DATABASE_VERSION is 1, and schema changes are applied through onOpen and onCreate, so this
	// callback changes nothing.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion >= newVersion)
			return;
	}

}
