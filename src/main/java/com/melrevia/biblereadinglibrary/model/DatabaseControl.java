/*
 * Keeps one SQLite database for the app. It is copied from a bundled asset of the same name when
 * the file on disk is missing or too small, then read and updated for readings, contributors,
 * contents, additional material, feed records and daily-prayer sets. initInstance must run first:
 * its constructor deploys the asset, opens the writable connection held in readingDB and creates
 * the feed table, and every later query and save goes through that one connection. Mode flags from
 * BibleReadingCommon decide whether readings come from ZDAILYDATASET or ZONTHISDATA, while the
 * cursor-taking save methods read fields by fixed index and either update the row with the same
 * ZID_ or insert a new one. The psalm methods join rows of a CSV asset with reading titles and
 * refs to find a day's readings and to label a reading's day.
 */
package com.melrevia.biblereadinglibrary.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import au.com.bytecode.opencsv.CSVReader;

public class DatabaseControl extends SQLiteOpenHelper
{
    /**
     * Bookkeeping columns come first in the fixed column lists here, so in those cursors Z_PK sits
     * at index 0 and the record's ZID_ at index 3, which the save methods and the previous-item
     * searches rely on.
     */
    public final static String Z_ENT = "Z_ENT";
    public final static String Z_OPT = "Z_OPT";
    public final static String Z_PK = "Z_PK";

    public static final String ZCONTENTS_TABLE = "ZCONTENTS";
    public static final String ZADDITIONALMATERIAL_TABLE = "ZADDITIONALMATERIAL";
    public static final String ZCONTRIBUTORS_TABLE = "ZCONTRIBUTORS";
    public static final String ZONTHISDATA_TABLE = "ZONTHISDATA";
    public static final String ZFEEDITEMS_TABLE = "ZFEEDITEMS";

    /**
     * Column names end in an underscore; ZID_ is the record number that the exists checks and the
     * save updates match on.
     */
    public final static String ZID_ = "ZID_";
    /**
     * ZGUID_ holds the same column name as ZID_, so the feed queries that list both get that
     * column at index 0 and again at index 1.
     */
    public final static String ZGUID_ = "ZID_";
    public final static String ZBIOG_ = "ZBIOG_";
    public final static String ZINITIAL_ = "ZINITIAL_";
    public final static String ZSORTORDER_ = "ZSORTORDER_";
    public final static String ZCONTRIBUTOR_ = "ZCONTRIBUTOR_";
    public final static String ZREAD_ = "ZREAD_";
    public final static String ZHTMLSTRING_ = "ZHTMLSTRING_";
    public final static String ZTITLE_ = "ZTITLE_";
    public final static String ZSTARTDATE_ = "ZSTARTDATE_";
    public final static String ZENDDATE_ = "ZENDDATE_";
    public final static String ZDATE_ = "ZDATE_";
    public final static String ZDURATION_ = "ZDURATION_";
    public final static String ZCSSFAMILY_ = "ZCSSFAMILY_";
    public final static String ZOTHERDATEINFO_ = "ZOTHERDATEINFO_";
    public final static String ZREF_ = "ZREF_";
    public final static String ZTHEDATA_ = "ZTHEDATA_";
    public final static String ZCOMPLETED_ = "ZCOMPLETED_";
    /**
     * The constant is named ZFILENAME_, but the SQL column it creates and writes is ZSQLFILENAME_.
     */
    public final static String ZFILENAME_ = "ZSQLFILENAME_";

    /**
     * The one connection opened by the constructor and used by every query and save. It stays null
     * if getWritableDatabase threw, because the constructor only prints that exception.
     */
    private SQLiteDatabase readingDB;
    /**
     * Serves as both asset name and database file name: deployDatabase opens the asset by it, and
     * checkDatabaseExists and deleteOldDatabases look for a file of that name.
     */
    private String mDatabaseName;
    private Context mainContext;

    /**
     * The single shared instance; initInstance builds it on the first call only, so a later call
     * with another name or version leaves the first database in place.
     */
    private static DatabaseControl instance = null;
    public static void initInstance(Context context, String name, int version)
    {
        if (instance == null)
        {
            // Create the instance
            instance = new DatabaseControl(context, name, version);
        }
    }

    /**
     * Returns null until initInstance has been called, so callers such as getPsalmReadingsForDate
     * depend on that call having happened first.
     */
    public static DatabaseControl getInstance()
    {
        // Return the instance
        return instance;
    }

    /**
     * Private, so initInstance is the only way to build one.
     */
    private DatabaseControl(Context context, String name, int version)
    {
        // No cursor factory is passed, so SQLite's default cursors are used; the version given
        // here is what onUpgrade later compares.
        super(context, name, null, version);
        mainContext = context;
        mDatabaseName = name;
        try
        {
            // Deployment comes before the kept connection is opened, because deployDatabase
            // overwrites the database file and closes its own temporary connection. A failed copy
            // arrives from createDatabase as an Error, which this IOException catch does not stop,
            // so construction fails.
            this.createDatabase();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            readingDB = this.getWritableDatabase();
            // "if not exists" leaves an existing feed table and its rows alone, so this statement
            // can run on every start. ZDATE_ receives Date millis from saveFeed, and ZCOMPLETED_
            // holds 0 or 1.
            String createFeedsTable = "create table if not exists "+ZFEEDITEMS_TABLE+" ("+
                    ZID_ + " integer primary key autoincrement,"+
                    ZDATE_ + " integer not null,"+
                    ZCOMPLETED_ + " integer not null,"+
                    ZFILENAME_ + " text not null)";

            readingDB.execSQL(createFeedsTable);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Copies the asset only when checkDatabaseExists reports no usable file. Any failure is sent
     * to remoteLog and rethrown as an Error rather than an IOException, so it escapes ordinary
     * exception handlers.
     */
    public void createDatabase() throws IOException
    {

        boolean dbExists = checkDatabaseExists(mainContext);

        if (!dbExists)
        {

            try
            {
                this.deployDatabase();

            } catch (Exception e)
            {
                String errorMessage = "Error: Could not deploy database." + e.toString();
                BibleReadingCommon.remoteLog(errorMessage);

                throw new Error(errorMessage);
            }
        }
    }

    /**
     * Treats a file as deployed only when it exists and is larger than a size threshold, so a file
     * that SQLite created empty is copied over again. Example: a 4096-byte file for an ordinary
     * name returns false and triggers deployment.
     */
    public boolean checkDatabaseExists(Context context)
    {
        File databaseFile;
        boolean result = false;
        try
        {
            databaseFile = new File(context.getDatabasePath(this.mDatabaseName).getPath());
            result = databaseFile.exists();
            if(result == false)
                return result;

            if (!mDatabaseName.contains("DailyPrayer"))
            {
                // a database smaller than this is treated as not deployed
                result = databaseFile.length() > 8192;
                return result;
            }
            else
            {
                // Names containing "DailyPrayer" need more than 1000000 bytes. A smaller file has
                // its size sent to remoteLog, and false is then returned at the end.
                result = databaseFile.length() > 1000000;
                if (result == true)
                    return result;
                else {
                    String errorMessage;
                    errorMessage = "BibleReadingCommon.getInstance().IsDailyPrayer() wrong db file Size =" + databaseFile.length();
                    BibleReadingCommon.remoteLog(errorMessage);
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes every file in the databases directory whose name contains ".sqlite", except the
     * current database and its side files ("-journal", "-wal", "-shm"). For example, with
     * mDatabaseName "a.sqlite", both "b.sqlite" and "b.sqlite-journal" are removed.
     */
    public void deleteOldDatabases()
    {
        // Scans dataDir plus "/databases". The filter passes only names containing ".sqlite", so
        // files without that text are never touched.
        String homeDir = mainContext.getApplicationInfo().dataDir + "/databases";
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(".sqlite");
            }
        };
        File[] files = new File(homeDir).listFiles(filenameFilter);

        for(int i = 0; i < files.length; i++)
        {
            File file = files[i];
            String name = file.getName();

            // The equality test keeps the live file and the "-" prefix test keeps its side files.
            // With mDatabaseName "a.sqlite", "a.sqlite-wal" stays while "a.sqlite2" is deleted.
            if(!name.equals(mDatabaseName) && !name.startsWith(mDatabaseName + "-"))
            {
                file.delete();
            }
        }
    }

    /**
     * getWritableDatabase is called only to have SQLite create the file and learn its path. The
     * connection is closed before the asset bytes overwrite that file in 16 KB chunks. Every
     * exception is printed and passed on, so createDatabase reports a failed copy.
     */
    private void deployDatabase() throws IOException {
        try {
            InputStream input = mainContext.getAssets().open(mDatabaseName);
            SQLiteDatabase tempdb = this.getWritableDatabase();

            String outputFile = tempdb.getPath();

            tempdb.close();

            OutputStream output = new FileOutputStream(outputFile);

            byte[] buffer = new byte[16384];

            int length;
            // read returns -1 at the end of the asset, which stops the loop. Each write copies
            // only the bytes actually filled, so the final short chunk is not padded.
            while ((length = input.read(buffer, 0, buffer.length)) > 0) {
                output.write(buffer, 0, length);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex);
        }
    }

    /**
     * Left empty: the tables come from the copied asset file, plus the feed table that the
     * constructor creates.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * No branch changes the schema. The early return covers an unchanged or lower version, and a
     * higher version also falls through with nothing done.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion >= newVersion)
            return;

    }

    /**
     * Returns the feed row whose ZID_ equals guid, built by BRFFeedItem from the first row. It
     * gives null when there is no such row or when the query throws. Example: guid 7 is bound as
     * the text "7" into "ZID_ = ?".
     */
    public BRFFeedItem getFeedForGUID(int guid)
    {
        BRFFeedItem item = null;
        try
        {
            String[] columns = new String[] { ZGUID_, ZID_, ZDATE_, ZCOMPLETED_, ZFILENAME_ };
            Cursor c = readingDB.query(ZFEEDITEMS_TABLE, columns, ZID_ + " = ?", new String[] { guid+"" }, null, null, null);
            c.moveToFirst();

            if (c.getCount() > 0)
            {
                item = new BRFFeedItem(c);
            }
            c.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Returns feeds still marked ZCOMPLETED_ 0, oldest ZDATE_ first, with the cursor already on
     * its first row; the caller owns and closes it. A failed query is printed and gives null.
     */
    public Cursor getUnprocessedFeeds()
    {
        String[] columns = new String[] { ZGUID_, ZID_, ZDATE_, ZCOMPLETED_, ZFILENAME_ };
        try
        {
            Cursor c = readingDB.query(ZFEEDITEMS_TABLE, columns, ZCOMPLETED_ + " = 0", null, null, null, ZDATE_);
            c.moveToFirst();

            return c;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Upsert keyed by GUID that always writes ZCOMPLETED_ 0 and stores the date as Date millis. A
     * new GUID is inserted. A known one is rewritten only when its stored date differs, which also
     * clears its completed flag and replaces the file name.
     */
    public void saveFeed(BRFFeedItem item)
    {
        ContentValues cv = new ContentValues();
        cv.put(ZID_, item.GUID);
        cv.put(ZDATE_, item.FromDate.getTime());
        cv.put(ZCOMPLETED_, 0);
        cv.put(ZFILENAME_, item.FileName);

        // The lookup comes before the write so that an unchanged feed is left alone. For example,
        // a stored row with the same FromDate millis and ZCOMPLETED_ 1 keeps its flag.
        BRFFeedItem myItem = this.getFeedForGUID(item.GUID);



        try
        {
            if (myItem != null)
            {

                if (myItem.FromDate.getTime() != item.FromDate.getTime())
                    readingDB.update(ZFEEDITEMS_TABLE, cv,  ZID_ + " = ?", new String[] { item.GUID + "" });

            }
            else
            {
                readingDB.insert(ZFEEDITEMS_TABLE, null, cv);

            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Marks the feed with this ZID_ as completed by setting ZCOMPLETED_ to 1. An unknown guid
     * changes nothing, and errors are only printed.
     */
    public void feedCompleted(int guid)
    {
        ContentValues cv = new ContentValues();
        cv.put(ZCOMPLETED_, 1);

        try
        {
            BRFFeedItem myItem = this.getFeedForGUID(guid);
            if (myItem != null)
            {
                readingDB.update(ZFEEDITEMS_TABLE, cv,  ZID_ + " = ?", new String[] { guid + "" });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks one record up by Z_PK and returns it as a BRFReading, or null when no row has that
     * key. In the daily modes the whole ZDAILYDATASET row is read; otherwise the fixed ZONTHISDATA
     * column list is used.
     */
    public BRFReading getDocument(int pk)
    {
        Cursor c;
        BRFReading r = null;

        // These three mode flags together select the ZDAILYDATASET table here and again in
        // getOnThisData, the date-ordered queries and getOnThisDataBookmarks.
        if(BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsSundayWorship() || BibleReadingCommon.getInstance().IsTimeToPray())
        {
            c = readingDB.query("ZDAILYDATASET", null, Z_PK + " = ?", new String[] { pk + "" }, null, null, null);
            c.moveToFirst();
            if (c.getCount() == 0) {

                Log.d("DAILYPRAYER", "BRFReading(Cursor c): " + c.getColumnCount());
                c.close();
            }
            else {

                r = new BRFReading(c);
                c.close();
            }

            return r;
        }

        // The column order matches the indexes saveDocument reads: ZID_ at 3, ZDURATION_ at 4, and
        // so on up to ZTITLE_ at 11.
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_ };
        c = readingDB.query(ZONTHISDATA_TABLE, columns, Z_PK + " = ?", new String[] { pk + "" }, null, null, null);
        c.moveToFirst();
        // The Lent and Psalms branches build the reading exactly as the plain branch does. Any
        // non-empty result therefore gives a BRFReading, and an empty one gives null.
        if (c.getCount() > 0 && BibleReadingCommon.getInstance().IsLentAndFreeInLent())
        {
            r = new BRFReading(c);
            c.close();
        }
        else if (c.getCount() > 0 && BibleReadingCommon.getInstance().IsPsalms())
        {
            r = new BRFReading(c);
            c.close();
        }
        else if (c.getCount() > 0)
        {
            r = new BRFReading(c);
            c.close();
        }
        else
        {
            c.close();
        }

        return r;
    }

    /**
     * True when at least one ZONTHISDATA row has this ZID_; saveDocument uses it to choose between
     * update and insert.
     */
    public boolean documentExists(int idno)
    {
        Cursor cur = readingDB.query(ZONTHISDATA_TABLE, new String[]{ZID_}, ZID_ + " = ?", new String[]{idno + ""}, null, null, null);
        cur.moveToFirst();
        boolean res = cur.getCount() > 0;
        cur.close();

        return res;
    }

    /**
     * Expects a cursor on a row laid out like getDocument's column list: ZID_ at 3, ZDURATION_ 4,
     * ZDATE_ 5, ZCSSFAMILY_ 6, ZCONTRIBUTOR_ 7, ZOTHERDATEINFO_ 8, ZREF_ 9, ZTHEDATA_ 10, ZTITLE_
     * 11. Z_PK, Z_ENT and Z_OPT at indexes 0 to 2 are not copied.
     */
    public void saveDocument(Cursor c)
    {
        ContentValues cv = new ContentValues();
        cv.put(ZDURATION_, c.getInt(4));
        cv.put(ZDATE_, c.getLong(5));
        cv.put(ZCSSFAMILY_, c.getString(6));
        cv.put(ZCONTRIBUTOR_, c.getString(7));
        cv.put(ZOTHERDATEINFO_, c.getString(8));
        cv.put(ZREF_, c.getString(9));
        cv.put(ZTHEDATA_, c.getString(10));
        cv.put(ZTITLE_, c.getString(11));

        // ZID_ is put into the values only on insert, since an update already matches on it.
        if (this.documentExists(c.getInt(3)))
        {
            // Update...
            readingDB.update(ZONTHISDATA_TABLE, cv, ZID_ + " = ?", new String[] { c.getInt(3) + "" });
        }
        else
        {
            // Insert
            cv.put(ZID_, c.getInt(3));

            readingDB.insert(ZONTHISDATA_TABLE, null, cv);
        }
    }

    /**
     * Returns the Z_PK of the closest earlier record whose ZOTHERDATEINFO_ starts with "Way in"
     * (LIKE ignores ASCII case by SQLite default), or 0 when there is none. Example: for r.pk 120
     * with matches at 100 and 115, the descending order puts 115 in the first row.
     */
    public int findPreviousWayIn(BRFReading r)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_ };
        Cursor c = readingDB.query(ZONTHISDATA_TABLE, columns, Z_PK + " < ? AND " + ZOTHERDATEINFO_ + " LIKE ?", new String[] { r.pk + "", "Way in%" }, null, null, "Z_PK DESC");
        c.moveToFirst();

        if (c.getCount() > 0)
        {
            int pk = c.getInt(0);
            c.close();
            return pk;
        }

        return 0;
    }

    /**
     * Returns the Z_PK of the closest earlier record marked as a series, or 0. The first query
     * looks below r.pk for a ZOTHERDATEINFO_ starting with "Series-"; if none is found, the search
     * falls back to asking BRFReading.isSeries about each record.
     */
    public int findPreviousSeries(BRFReading r)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_ };
        Cursor c = readingDB.query(ZONTHISDATA_TABLE, columns, Z_PK + " < ? AND " + ZOTHERDATEINFO_ + " LIKE ?", new String[] { r.pk + "", "Series-%" }, null, null, "Z_PK DESC");
        c.moveToFirst();

        if (c.getCount() > 0)
        {
            int pk = c.getInt(0);
            c.close();
            return pk;
        }
        else
        {
            c.close();

            try
            {
                // The fallback walks every record with ZID_ up to r.id, highest first, and stops
                // at the first one that isSeries accepts. r.id is bound here, before r is replaced
                // inside the loop.
                c = readingDB.rawQuery("SELECT * FROM " + ZONTHISDATA_TABLE + " WHERE " + ZID_ + " <= ?  ORDER BY ZID_ DESC", new String[] {r.id + ""});
                c.moveToFirst();

                if (c.getCount() > 0)
                {
                    while (!c.isAfterLast())
                    {
                        r = new BRFReading(c);
                        if (r.isSeries())
                        {
                            // With SELECT *, index 0 is the table's first column, so this returns
                            // Z_PK only as long as Z_PK is the first column of ZONTHISDATA.
                            int pk = c.getInt(0);
                            c.close();
                            return pk;
                        }

                        c.moveToNext();
                    }
                }
                c.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        return 0;
    }

    /**
     * Reads the ZHTMLDATA row whose ZIDNO matches and takes the text at index 4 of the full row.
     * With no match the result is an empty string. Every newline becomes a space, so "a\nb" comes
     * back as "a b".
     */
    public String getHTMLForDPIDNO(int idno) {

        String htmlString = "";

        String[] columns = null;
        Cursor c = readingDB.query("ZHTMLDATA", columns, "ZIDNO = ?", new String[] { idno + "" }, null, null, null);
        c.moveToFirst();

        if (c.getCount() == 0) {
            Log.d("DAILYPRAYER", "BRFReading(Cursor c): " + c.getColumnCount());
        }
        else
        {
            htmlString = c.getString(4);
        }
        c.close();

        return htmlString.replaceAll("[\n]", " ");
    }

    /**
     * Fills the six HTML fields of data from its six id fields, with one ZHTMLDATA lookup each. An
     * id with no row leaves an empty string in its field.
     */
    public void getDPData(DailyPrayerData data)
    {
        data.morningContemporaryHtml = getHTMLForDPIDNO(data.morningContemporary);
        data.morningTraditionalHtml = getHTMLForDPIDNO(data.morningTraditional);
        data.eveningContemporaryHtml = getHTMLForDPIDNO(data.eveningContemporary);
        data.eveningTraditionalHtml = getHTMLForDPIDNO(data.eveningTraditional);
        data.nightContemporaryHtml = getHTMLForDPIDNO(data.nightContemporary);
        data.nightTraditionalHtml = getHTMLForDPIDNO(data.nightTraditional);
    }

    /**
     * Returns an open cursor of readings for the table-date range from..to, already on its first
     * row, or null after remote logging if a query throws. Psalms mode returns the range as stored
     * and the daily modes read ZDAILYDATASET. All other modes run a chain of fallbacks ending with
     * the earliest row in the table, so an empty range still yields a row there.
     */
    public Cursor getOnThisData(long from, long to)
    {
        String[] columns = null;
        String sortOrder = null;

        Cursor c = null;

        SubscriptionHandling subscriptionHandling = null;

        try {
            // Psalms mode adds the _id alias and applies no ordering or fallback, so an empty
            // range returns an empty cursor.
            if(BibleReadingCommon.getInstance().IsPsalms())
            {
                columns = new String[]{Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id"};
                c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " >= ? AND " + ZDATE_ + " <= ?", new String[]{from + "", to + ""}, null, null, null);
                c.moveToFirst();
            }
            else if(BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsSundayWorship() || BibleReadingCommon.getInstance().IsTimeToPray())
            {
                // Passing null columns returns every ZDAILYDATASET column. The range uses that
                // table's ZDATE column, and an empty result is only logged.
                c = readingDB.query("ZDAILYDATASET", null, "ZDATE" + " >= ? AND " + "ZDATE" + " <= ?", new String[]{from + "", to + ""}, null, null, null);
                c.moveToFirst();
                if (c.getCount() == 0)
                    Log.d("DAILYPRAYER", "BRFReading(Cursor c): " + c.getColumnCount());
            }
            else {


                columns = new String[]{Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_};
                // Only the remaining modes check the subscription. A fresh SubscriptionHandling is
                // made on each call and given the context before subscriptionValid is read.
                boolean validSubscription = false;
                subscriptionHandling = new SubscriptionHandling();
                subscriptionHandling.setContext(mainContext);
                validSubscription = subscriptionHandling.subscriptionValid();

                // Lent reflections without a valid subscription pin both bounds to the same fixed
                // table date. The range query can then match only records dated exactly then, and
                // the fallbacks below work from that date.
                if (BibleReadingCommon.getInstance().IsLentReflections() && !validSubscription)
                    to = from = 510019200;


                c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " >= ? AND " + ZDATE_ + " <= ?", new String[]{from + "", to + ""}, null, null, null);
                c.moveToFirst();

                if (c.getCount() == 0) {

                    // fall back to the latest reading on or before the end date
                    c.close();
                    // First fallback: the single latest record dated on or before to. Example: if
                    // the range holds no rows but a record is dated at to minus 86400, that record
                    // is returned.
                    c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " <= ?", new String[]{to + ""}, null, null, ZDATE_ + " DESC", "1");
                    c.moveToFirst();

                    // Still empty means no record is dated on or before to, so each mode branch
                    // below looks elsewhere.
                    if (c.getCount() == 0) {

                        if(BibleReadingCommon.getInstance().IsNewDaylightLent()){

                            try {
                                // to is raised to one of two fixed table dates: the lower one when
                                // to is below it, otherwise the higher. This query has no ORDER
                                // BY, so the one row kept is whichever row SQLite returns first.
                                if(to < 572659200)
                                    to = 572659200;
                                else
                                    to = 577497600;
                                c.close();
                                c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " <= ?", new String[]{to + ""}, null, null, null, "1");
                                c.moveToFirst();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }else if (BibleReadingCommon.getInstance().IsLentReflections()) {

                            String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
                            try {

                                // The fixed switch date is parsed in the device's default time
                                // zone and passed through tableDate so it can be compared with
                                // from. A from after it picks the latest row at or before
                                // SecureDatabase's getTo value; otherwise the earliest such row is
                                // picked.
                                Date switchDate = sdf.parse("2014-04-20 00:00:00");
                                long theOldSwitchDate = switchDate.getTime();


                                if (from > BibleReadingCommon.tableDate(theOldSwitchDate)) {
                                    sortOrder = ZDATE_ + " DESC";
                                } else {
                                    sortOrder = ZDATE_ + " ASC";
                                }

                                c.close();
                                c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " <= ?", new String[]{SecureDatabase.getInstance().getTo() + ""}, null, null, sortOrder, "1");
                                c.moveToFirst();


                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }else if(BibleReadingCommon.getInstance().IsAdventReflections()){
                            String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
                            try {

                                Date switchDate = sdf.parse("2015-12-24 00:00:00");
                                long theOldSwitchDate = switchDate.getTime();


                                if (from > BibleReadingCommon.tableDate(theOldSwitchDate)) {
                                    sortOrder = ZDATE_ + " DESC";
                                } else {
                                    sortOrder = ZDATE_ + " ASC";
                                }

                                c.close();
                                c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " <= ?", new String[]{SecureDatabase.getInstance().getTo() + ""}, null, null, sortOrder, "1");
                                c.moveToFirst();


                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {
                            long theDate = SecureDatabase.getInstance().getTo();

                            c.close();
                            // Other modes take the latest row at or before SecureDatabase's getTo
                            // value and, failing that, the earliest row in the table.
                            c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " <= ?", new String[]{SecureDatabase.getInstance().getTo() + ""}, null, null, ZDATE_ + " DESC", "1");
                            c.moveToFirst();

                            if (c.getCount() == 0)
                            {
                                c.close();
                                c = readingDB.query(ZONTHISDATA_TABLE, columns, null, null, null, null, ZDATE_ + " ASC", "1");
                                c.moveToFirst();
                            }
                        }
                    }


                    // Last resort, whatever the mode branch above did: the earliest record of all.
                    // The cursor is empty only when ZONTHISDATA has no rows.
                    if (c.getCount() == 0) {
                        c.close();
                        c = readingDB.query(ZONTHISDATA_TABLE, columns, null, null, null, null, ZDATE_ + " ASC", "1");
                        c.moveToFirst();
                    }
                }
            }
            return c;
        }
        catch (Exception e)
        {
            BibleReadingCommon.remoteLog("BibleReadingCommon.getInstance().IsDailyPrayer() queryError error=" + e.getMessage());
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Range query whose ZREF_ contains filterText anywhere, since the text is wrapped in %; for
     * example, "John" also matches "1 John 3". A % or _ inside filterText acts as a LIKE wildcard.
     * ZID_ is aliased as _id, the column Android's CursorAdapter expects.
     */
    public Cursor getOnThisDataFiltered(long fromTimestamp, long toTimestamp, String filterText)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };
        Cursor c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " >= ? AND " + ZDATE_ + " <= ? AND " + ZREF_ + " LIKE ?", new String[] { fromTimestamp + "", toTimestamp + "", "%" + filterText + "%" }, null, null, null);
        c.moveToFirst();

        return c;
    }

    /**
     * Returns the ZAUDIOCHAPTER rows with this ZID_, along with their start time and name columns;
     * "==" is plain equality in SQLite. The caller closes the cursor.
     */
    public Cursor getAudioDataWithID(int id)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, "ZSTARTTIME_", "ZNAME_" };
        Cursor c = readingDB.query("ZAUDIOCHAPTER", columns, ZID_ + " == ?", new String[] { id+"" }, null, null, null);
        c.moveToFirst();

        return c;
    }

    /**
     * Same column list as getOnThisDataFiltered, filtered only by ZID_; an unknown id gives an
     * empty cursor.
     */
    public Cursor getOnThisDataWithID(int id)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };
        Cursor c = readingDB.query(ZONTHISDATA_TABLE, columns, ZID_ + " == ?", new String[] { id+"" }, null, null, null);
        c.moveToFirst();

        return c;
    }

    /**
     * Exact title match through ==, unlike the LIKE filters used elsewhere.
     */
    public Cursor getOnThisDataWithTitle(String title)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };
        Cursor c = readingDB.query(ZONTHISDATA_TABLE, columns, ZTITLE_ + " == ?", new String[] { title }, null, null, null);
        c.moveToFirst();

        return c;
    }

    /**
     * Builds one "ZID_ == ?" term per id, joined by OR, and binds the ids in list order. Example:
     * ["5", "9"] gives "ZID_ == ? OR ZID_ == ?" with arguments 5 and 9. A repeated id still
     * returns its row only once.
     */
    public Cursor getOnThisDataWithIDNumbers(ArrayList<String> ids)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };

        String selectionString = "";
        for(String str : ids)
        {
            selectionString+= ZID_ + " == ? OR ";
        }
        // Cuts off the trailing " OR ", which is four characters. For an empty list the selection
        // stays "", which Android's query treats as no WHERE clause, so every record comes back.
        if(selectionString.length()>4)
            selectionString = selectionString.substring(0, selectionString.length()-4);

        String[] selectionArgs = ids.toArray(new String[ids.size()]);

        Cursor c = readingDB.query(ZONTHISDATA_TABLE, columns, selectionString, selectionArgs, null, null, null);
        c.moveToFirst();

        return c;
    }

    /**
     * Returns the highest ZID_ by sorting all records in descending ZID_ and reading index 3 of
     * the first row. The table must hold at least one row, because the first position is read
     * without a count check.
     */
    public int getOnThisDataLatestID() {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZID_ + " as _id" };
        Cursor c = readingDB.query(ZONTHISDATA_TABLE, columns, null, null, null, null, ZID_ +  " DESC");
        c.moveToFirst();
        int latestID = c.getInt(3);
        c.close();

        return latestID;
    }

    /**
     * Daily modes read ZDAILYDATASET in the range, with ZSETID aliased as _id and no ORDER BY;
     * other modes return ZONTHISDATA records in ascending ZDATE_. An empty daily result is only
     * logged.
     */
    public Cursor getOnThisDataDateOrdered(long from, long to)
    {
        Cursor c;
        if(BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsSundayWorship() || BibleReadingCommon.getInstance().IsTimeToPray())
        {
            String[] columns = new String[] { "Z_PK", "Z_ENT", "Z_OPT", "ZEVENINGCONTEMPORARY", "ZEVENINGTRADITIONAL", "ZMORNINGCONTEMPORARY", "ZMORNINGTRADITIONAL", "ZNIGHTCONTEMPORARY", "ZNIGHTTRADITIONAL", "ZSETID", "ZDATE", "ZDATESTR", "ZSETID as _id" };
            String[] selectionArgs = new String[] { from + "", to + "" };
            c = readingDB.query("ZDAILYDATASET", columns, "ZDATE >= ? AND ZDATE <= ?", selectionArgs, null, null, null);
            c.moveToFirst();
            if (c.getCount() == 0)
                Log.d("DAILYPRAYER", "BRFReading(Cursor c): " + c.getColumnCount());
        }
        else
        {
            String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };
            c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " >= ? AND " + ZDATE_ + " <= ?", new String[] { from + "", to + "" }, null, null, ZDATE_);
            c.moveToFirst();

        }
        return c;
    }

    /**
     * Mirror of getOnThisDataDateOrdered, with ZONTHISDATA sorted by descending ZDATE_. The daily
     * branch runs the same unordered ZDAILYDATASET query in both methods.
     */
    public Cursor getOnThisDataDateReverseOrdered(long from, long to)
    {
        Cursor c;
        if(BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsSundayWorship() || BibleReadingCommon.getInstance().IsTimeToPray())
        {
            String[] columns = new String[] { "Z_PK", "Z_ENT", "Z_OPT", "ZEVENINGCONTEMPORARY", "ZEVENINGTRADITIONAL", "ZMORNINGCONTEMPORARY", "ZMORNINGTRADITIONAL", "ZNIGHTCONTEMPORARY", "ZNIGHTTRADITIONAL", "ZSETID", "ZDATE", "ZDATESTR", "ZSETID as _id" };
            String[] selectionArgs = new String[] { from + "", to + "" };
            c = readingDB.query("ZDAILYDATASET", columns, "ZDATE >= ? AND ZDATE <= ?", selectionArgs, null, null, null);
            c.moveToFirst();
            if (c.getCount() == 0)
                Log.d("DAILYPRAYER", "BRFReading(Cursor c): " + c.getColumnCount());
        }
        else {
            String[] columns = new String[]{Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id"};
            c = readingDB.query(ZONTHISDATA_TABLE, columns, ZDATE_ + " >= ? AND " + ZDATE_ + " <= ?", new String[]{from + "", to + ""}, null, null, ZDATE_ + " DESC");
            c.moveToFirst();

        }
        return c;
    }

    /**
     * Records by this exact contributor name inside the range, oldest first.
     */
    public Cursor getOnThisDataForContributor(String contributor, long from, long to)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };
        Cursor c = readingDB.query(ZONTHISDATA_TABLE, columns, ZCONTRIBUTOR_ + " = ? AND " + ZDATE_ + " >= ? AND " + ZDATE_ + " <= ?", new String[] { contributor, from + "", to + "" }, null, null, ZDATE_);
        c.moveToFirst();

        return c;
    }

    /**
     * Collects the distinct contributor names in the range in name order and merges one
     * getContributor cursor per name, so the result holds contributor rows in that order. Example:
     * names "A" and "B" give a MergeCursor of two cursors with at most one row each. Closing the
     * MergeCursor closes the cursors inside it.
     */
    public Cursor getContributors(long from, long to)
    {
        String query = "SELECT DISTINCT " + ZCONTRIBUTOR_ + " FROM " + ZONTHISDATA_TABLE + " WHERE " + ZDATE_ + " >= ? AND " + ZDATE_ + " <= ? ORDER BY " + ZCONTRIBUTOR_;
        Cursor c = readingDB.rawQuery(query, new String[] { from + "", to + "" });
        c.moveToFirst();

        Cursor[] mergeCursors;
        int i = 0;

        if (c.getCount() > 0)
        {
            mergeCursors = new Cursor[c.getCount()];

            while(!c.isAfterLast())
            {
                mergeCursors[i++] = getContributor(c.getString(0));
                c.moveToNext();
            }

            MergeCursor merged = new MergeCursor(mergeCursors);
            c.close();


            return merged;
        }

        // With no names in range, the open one-column distinct-name cursor itself is returned, so
        // its column set differs from the merged case.
        return c;
    }

    /**
     * Merges the contributor row first and that contributor's readings second. The two parts have
     * different column lists, so a reader must know which part the current position falls in. When
     * a contributor row matched, it sits at position 0 and the readings follow.
     */
    public Cursor getCombinedContributor(String contributor, long from, long to)
    {
        Cursor[] mergeCursors;

        mergeCursors = new Cursor[2];
        mergeCursors[0] = getContributor(contributor);

        mergeCursors[1] = getOnThisDataForContributor(contributor, from, to);

        return new MergeCursor(mergeCursors);
    }

    /**
     * Partial match: the name is wrapped in %, so "Ann" also matches "Anna". With several matches,
     * LIMIT 1 keeps the one with the highest ZID_.
     */
    public Cursor getContributor(String contributor)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZBIOG_, ZCONTRIBUTOR_, ZINITIAL_, ZSORTORDER_, ZID_ + " as _id" };
        Cursor c = readingDB.query(ZCONTRIBUTORS_TABLE, columns, ZCONTRIBUTOR_ + " LIKE ?", new String[] { "%" + contributor + "%" }, null, null, ZID_ + " DESC", "1");
        c.moveToFirst();

        return c;

    }

    /**
     * True when a contributor row has this ZID_; this decides between update and insert in
     * saveContributor.
     */
    public boolean contributorExists(int idno)
    {
        Cursor cur = readingDB.query(ZCONTRIBUTORS_TABLE, new String[] { ZID_ }, ZID_ + " = ?", new String[] { idno + "" }, null, null, null);
        cur.moveToFirst();
        boolean res = cur.getCount() > 0;
        cur.close();

        return res;
    }

    /**
     * Expects getContributor's column order: ZID_ at 3, ZBIOG_ 4, ZCONTRIBUTOR_ 5, ZINITIAL_ 6,
     * ZSORTORDER_ 7.
     */
    public void saveContributor(Cursor c)
    {
        ContentValues cv = new ContentValues();
        cv.put(ZBIOG_, c.getString(4));
        cv.put(ZCONTRIBUTOR_, c.getString(5));
        cv.put(ZINITIAL_, c.getString(6));
        cv.put(ZSORTORDER_, c.getString(7));

        if (this.contributorExists(c.getInt(3)))
        {
            // Update...
            readingDB.update(ZCONTRIBUTORS_TABLE, cv, ZID_ + " = ?", new String[] { c.getInt(3) + "" });
        }
        else
        {
            // Insert
            cv.put(ZID_, c.getInt(3));
            readingDB.insert(ZCONTRIBUTORS_TABLE, null, cv);
        }
    }

    /**
     * Reads the saved favourites and returns the records whose id is among them, sorted by that
     * id. The daily modes match on ZSETID and the others on ZID_.
     */
    public Cursor getOnThisDataBookmarks()
    {
        JSONArray array = BibleReadingCommon.loadFavouriteData(mainContext);
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        if(BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsSundayWorship() || BibleReadingCommon.getInstance().IsTimeToPray())
        {
            selection.append("ZSETID IN (");
        }else{
            selection.append(ZID_ + " IN (");
        }

        // delim starts empty and becomes a comma after the first placeholder, so ids 3 and 8 give
        // "IN (?,?)". An object that cannot be read is printed and skipped. With no favourites the
        // clause is "IN ()", which SQLite accepts and which matches no row.
        String delim = "";
        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                JSONObject item = array.getJSONObject(i);
                selection.append(delim + "?");
                selectionArgs.add(item.getString("id"));

                delim = ",";
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        selection.append(")");
        String selectionString = selection.toString();

        Cursor c;
        String[] columns;

        String[] selectionStringArray = new String[selectionArgs.size()];

        String[] selectionArgsArray = selectionArgs.toArray(selectionStringArray);
        if(BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsSundayWorship() || BibleReadingCommon.getInstance().IsTimeToPray())
        {
            columns = new String[] { "Z_PK", "Z_ENT", "Z_OPT", "ZEVENINGCONTEMPORARY", "ZEVENINGTRADITIONAL", "ZMORNINGCONTEMPORARY", "ZMORNINGTRADITIONAL", "ZNIGHTCONTEMPORARY", "ZNIGHTTRADITIONAL", "ZSETID", "ZDATE", "ZDATESTR", "ZSETID as _id" };
            c = readingDB.query("ZDAILYDATASET", columns, selectionString, selectionArgsArray, null, null, "ZSETID");
            c.moveToFirst();
        }
        else
        {

            columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };
            c = readingDB.query(ZONTHISDATA_TABLE, columns, selectionString, selectionArgsArray, null, null, ZID_);
            c.moveToFirst();

        }
        return c;
    }

    /**
     * All additional-material rows in table order, with the cursor on the first row.
     */
    public Cursor getAdditionalMaterial()
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZREAD_, ZHTMLSTRING_, ZTITLE_ };
        Cursor c = readingDB.query(ZADDITIONALMATERIAL_TABLE, columns, null, null, null, null, null);
        c.moveToFirst();

        return c;
    }

    public boolean additionalMaterialExists(int idno)
    {
        Cursor cur = readingDB.query(ZADDITIONALMATERIAL_TABLE, new String[] { ZID_ }, ZID_ + " = ?", new String[] { idno + "" }, null, null, null);
        cur.moveToFirst();
        boolean res = cur.getCount() > 0;
        cur.close();

        return res;
    }

    /**
     * Expects getAdditionalMaterial's column order: ZID_ at 3, ZREAD_ 4, ZHTMLSTRING_ 5, ZTITLE_
     * 6.
     */
    public void saveAdditionalMaterial(Cursor c)
    {
        ContentValues cv = new ContentValues();
        cv.put(ZREAD_, c.getInt(4));
        cv.put(ZHTMLSTRING_, c.getString(5));
        cv.put(ZTITLE_, c.getString(6));

        if (this.additionalMaterialExists(c.getInt(3)))
        {
            // Update...
            readingDB.update(ZADDITIONALMATERIAL_TABLE, cv, ZID_ + " = ?", new String[] { c.getInt(3) + "" });
        }
        else
        {
            // Insert
            cv.put(ZID_, c.getInt(3));
            readingDB.insert(ZADDITIONALMATERIAL_TABLE, null, cv);
        }
    }

    /**
     * Returns contents entries that overlap the range, not only those lying inside it. Example: an
     * entry from 100 to 200 passes for the range 150 to 300, because 200 >= 150 and 100 <= 300.
     */
    public Cursor getContents(long from, long to)
    {
        String[] columns = new String[] { Z_PK, Z_ENT, Z_OPT, ZID_, ZENDDATE_, ZSTARTDATE_, ZCONTRIBUTOR_, ZTITLE_, ZID_ + " as _id" };
        Cursor c = readingDB.query(ZCONTENTS_TABLE, columns, ZENDDATE_ + " >= ? AND " + ZSTARTDATE_ + " <= ?", new String[] { from + "", to + "" }, null, null, ZID_);
        c.moveToFirst();

        return c;
    }

    public boolean contentExists(int idno)
    {
        Cursor cur = readingDB.query(ZCONTENTS_TABLE, new String[] { ZID_ }, ZID_ + " = ?", new String[] { idno + "" }, null, null, null);
        cur.moveToFirst();
        boolean res = cur.getCount() > 0;
        cur.close();

        return res;
    }

    /**
     * Expects getContents' column order, where ZENDDATE_ (4) comes before ZSTARTDATE_ (5),
     * followed by ZCONTRIBUTOR_ 6 and ZTITLE_ 7.
     */
    public void saveContent(Cursor c)
    {
        ContentValues cv = new ContentValues();
        cv.put(ZENDDATE_, c.getLong(4));
        cv.put(ZSTARTDATE_, c.getLong(5));
        cv.put(ZCONTRIBUTOR_, c.getString(6));
        cv.put(ZTITLE_, c.getString(7));

        if (this.contentExists(c.getInt(3)))
        {
            // Update...
            readingDB.update(ZCONTENTS_TABLE, cv, ZID_ + " = ?", new String[] { c.getInt(3) + "" });
        }
        else
        {
            // Insert
            cv.put(ZID_, c.getInt(3));
            readingDB.insert(ZCONTENTS_TABLE, null, cv);
        }
    }

    /**
     * Finds the psalms set in PsalmTable.csv for the date's day of month and time of day, then
     * expands each entry into psalm numbers or a verse range. Each one is turned into reading ids
     * with getReadingsForPsalm, and all those records are returned in one cursor.
     */
    public Cursor getPsalmReadingsForDate(long date, boolean morning)
    {
        // table dates are seconds since 2001-01-01
        long millis = (date * 1000) + BibleReadingCommon.SINCE_1ST_JAN;
        List myEntries = new ArrayList();

        try
        {
            InputStream instream = mainContext.getAssets().open("PsalmTable.csv");
            InputStreamReader inputreader = new InputStreamReader(instream);
            // The final argument skips the CSV's first line. Each row is kept as its first three
            // fields: psalm entry, day number, and "Morning" or "Evening".
            CSVReader reader = new CSVReader(inputreader, ',', '\"', 1);
            String[] nextLine;

            while ((nextLine = reader.readNext()) != null)
            {
                // nextLine[] is an array of values from the line
                List myList = new ArrayList();
                myList.add(nextLine[0]);
                myList.add(nextLine[1]);
                myList.add(nextLine[2]);
                myEntries.add(myList);
            }

            reader.close();

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        Date d = new Date(millis);
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        // Day of month in the device's default time zone. Only CSV rows whose second field equals
        // it are used; for example, a date on the 5th matches the day-5 rows.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        List myPsalms = new ArrayList();

        if (myEntries.size() > 0)
        {
            for(Object o: myEntries)
            {
                List aValue = (List)o;
                String value = (String)aValue.get(0);
                int dayValue = Integer.parseInt((String)aValue.get(1));
                String timeOfDay = (String)aValue.get(2);

                if (dayValue == day)
                {
                    // A true morning flag picks "Morning" rows and a false one picks "Evening"
                    // rows; other labels never match.
                    if ((timeOfDay.equals("Morning") && morning) || (timeOfDay.equals("Evening") && !morning))
                    {
                        // A dotted entry such as "119.1-32" is kept whole as a verse range. "1-5"
                        // expands to 1, 2, 3, 4 and 5, "9,10" adds its first two numbers, and
                        // anything else counts as one psalm number.
                        if (value.contains("."))
                        {
                            myPsalms.add(value);
                        }
                        else if (value.contains("-"))
                        {
                            String[] splitted = value.split("-");
                            int firstPsalm = Integer.parseInt(splitted[0]);
                            int lastPsalm = Integer.parseInt(splitted[1]);
                            for(int i = firstPsalm; i <= lastPsalm; i++)
                            {
                                myPsalms.add(i+"");
                            }
                        }
                        else if (value.contains(","))
                        {
                            String[] splitted = value.split(",");
                            int firstPsalm = Integer.parseInt(splitted[0]);
                            int lastPsalm = Integer.parseInt(splitted[1]);
                            myPsalms.add(firstPsalm+"");
                            myPsalms.add(lastPsalm+"");
                        }
                        else
                        {
                            myPsalms.add(value);
                        }
                    }
                }
            }
        }

        ArrayList<String> allIds = new ArrayList<String>();

        for(Object o : myPsalms)
        {
            String aPsalm = (String)o;
            ArrayList<String> psalmReadingIds = getReadingsForPsalm(aPsalm);
            allIds.addAll(psalmReadingIds);
        }

        // Goes through the shared instance, which is this object once initInstance has run.
        return DatabaseControl.getInstance().getOnThisDataWithIDNumbers(allIds);
    }

    /**
     * Returns the ids of readings in a fixed table-date window whose title's second word equals
     * the psalm number. Psalm "119.1-32" searches for "119", and a title like "Psalm 119" splits
     * into "Psalm" and "119". Every title in the window needs a second word.
     */
    public ArrayList<String> getReadingsForPsalm(String psalm)
    {
        ArrayList<String> ids = new ArrayList<String>();
        String[] toSearch = psalm.split("[^0-9]");
        String searchFor = toSearch[0];
        Cursor c = DatabaseControl.getInstance().getOnThisDataDateOrdered(429653693, 524348093);
        // The cursor comes back already on its first row, so it is moved before the start for
        // moveToNext to visit every row.
        c.moveToPosition(-1);

        while (c.moveToNext())
        {
            BRFReading aReading = new BRFReading(c);

            String[] titleToSearch = aReading.title.split("[\\, ]");
            String titleSearch = titleToSearch[1];
            if (titleSearch.equals(searchFor))
            {
                // For a verse range, an id is added when either end of the wanted range falls
                // inside the verse range in the reading's ref. Example: wanted 1-32 against a ref
                // ending ".25-40" adds the id through the end value 32. If both ends fit, the id
                // is added twice, and getOnThisDataWithIDNumbers still returns that record once.
                if (psalm.contains("."))
                {
                    String[] idfrom = psalm.split("\\.")[1].split("\\-");
                    String psalmStart = idfrom[0];
                    String psalmEnd = idfrom[idfrom.length-1];

                    String[] psalmFrom = aReading.ref.split("\\.")[1].split("\\-");
                    int startPsalm = Integer.parseInt(psalmFrom[0]);
                    int endPsalm = Integer.parseInt(psalmFrom[psalmFrom.length-1]);

                    if (Integer.parseInt(psalmStart) >= startPsalm && Integer.parseInt(psalmStart) <= endPsalm)
                        ids.add(aReading.id + "");

                    if (Integer.parseInt(psalmEnd) >= startPsalm && Integer.parseInt(psalmEnd) <= endPsalm)
                        ids.add(aReading.id + "");
                }
                else
                {
                    ids.add(aReading.id + "");
                }
            }
        }
        c.close();

        return ids;
    }

    /**
     * Labels a reading with its day and Morning or Evening Prayer. It finds the first CSV row
     * naming the reading's psalm, builds that day's morning and evening reading sets, and reports
     * which one holds the reading. Returns "" when no checked day holds it.
     */
    public String getDayTimeForReading(BRFReading reading)
    {
        List myEntries = new ArrayList();

        try
        {
            InputStream instream = mainContext.getAssets().open("PsalmTable.csv");
            InputStreamReader inputreader = new InputStreamReader(instream);
            CSVReader reader = new CSVReader(inputreader, ',', '\"', 1);
            String[] nextLine;

            while ((nextLine = reader.readNext()) != null)
            {
                // nextLine[] is an array of values from the line
                List myList = new ArrayList();
                myList.add(nextLine[0]);
                myList.add(nextLine[1]);
                myList.add(nextLine[2]);
                myEntries.add(myList);
            }

            reader.close();

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // "%20" is turned back into a space before the ref is split on dots and spaces, and the
        // second token's leading digits give the psalm number. Example: "Psalm%2023.1-6" yields
        // 23. A ref with fewer than two tokens keeps the default of 1.
        String refStr = reading.ref.replace("%20", " ");
        String[] toMatch = refStr.split("[\\. ]");
        int matchTo = 1;
        if (toMatch.length >= 2)
            matchTo = Integer.parseInt(toMatch[1].split("[^0-9]")[0]);
        int foundDay = 0;


        // Rows are scanned in file order and the first match sets foundDay. A plain break works in
        // the single-value branches because they are not inside the inner range loop.
        search: for(Object o: myEntries)
        {
            List aValue = (List)o;
            String value = (String)aValue.get(0);
            String dayValue = (String)aValue.get(1);

            if (value.contains("."))
            {
                String[] toMatchValue = value.split("[^0-9]");
                int psalmNumber = Integer.parseInt(toMatchValue[0]);

                if (matchTo == psalmNumber)
                {
                    foundDay = Integer.parseInt(dayValue);
                    break;
                }
            }
            else if (value.contains("-"))
            {
                String[] splitted = value.split("[\\-]");
                int firstPsalm = Integer.parseInt(splitted[0].trim());
                int lastPsalm = Integer.parseInt(splitted[splitted.length-1].trim());

                for(int i = firstPsalm; i <= lastPsalm; i++)
                {
                    if (i == matchTo)
                    {
                        foundDay = Integer.parseInt(dayValue);
                        // The labelled break leaves the row loop too. A plain break would end only
                        // the range loop, and later rows could then overwrite foundDay.
                        break search;
                    }
                }

            }
            else if (value.contains(","))
            {
                String[] splitted = value.split("[\\,]");
                int firstPsalm = Integer.parseInt(splitted[0].trim());
                int lastPsalm = Integer.parseInt(splitted[splitted.length-1].trim());

                if (matchTo == firstPsalm || matchTo == lastPsalm)
                {
                    foundDay = Integer.parseInt(dayValue);
                    break;
                }
            }
            else
            {
                int psalmNumber = Integer.parseInt(value);
                if (matchTo == psalmNumber)
                {
                    foundDay = Integer.parseInt(dayValue);
                    break;
                }
            }
        }

        int toDay = foundDay;

        // Psalm 119 checks every day from foundDay through 26; any other psalm checks only
        // foundDay.
        if (matchTo == 119)
            toDay = 26;

        for (int startDay = foundDay; startDay <= toDay; startDay++)
        {
            String DATE_FORMAT_NOW = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

            // getPsalmReadingsForDate matches on the day of month, so this January date only needs
            // to carry startDay.
            String dateStr = "2015-01-" + startDay;

            long theDateMillis = 0;

            try
            {
                theDateMillis = sdf.parse(dateStr).getTime();
            } catch (ParseException e)
            {
                e.printStackTrace();
            }

            // The parsed millis go through tableDate into the table-date form that
            // getPsalmReadingsForDate takes.
            long theDate = BibleReadingCommon.tableDate(theDateMillis);

            boolean foundMorning = false;
            boolean foundEvening = false;

            ArrayList<BRFReading> morningArray = new ArrayList<BRFReading>();
            // Both lists are read in full and each cursor is closed before matching, so plain
            // BRFReading objects are compared by id.
            Cursor c = getPsalmReadingsForDate(theDate, true);
            c.moveToPosition(-1);
            while (c.moveToNext())
            {
                BRFReading r = new BRFReading(c);
                morningArray.add(r);
            }
            c.close();

            ArrayList<BRFReading> eveningArray = new ArrayList<BRFReading>();
            Cursor c2 = getPsalmReadingsForDate(theDate, false);
            c2.moveToPosition(-1);
            while (c2.moveToNext())
            {
                BRFReading aReading = new BRFReading(c2);
                eveningArray.add(aReading);
            }
            c2.close();


            for(BRFReading r : morningArray)
            {
                if (r.id == reading.id)
                {
                    foundMorning = true;
                }
            }

            for(BRFReading r : eveningArray)
            {
                if (r.id == reading.id)
                {
                    foundEvening = true;
                }
            }

            // Days 30 and 31 share one label. When the reading is in both sets, the morning match
            // is reported first.
            if (startDay == 30 || startDay == 31)
            {
                // combine morning/evening
                if (foundMorning)
                    return "Day 30/31 Morning Prayer";

                if (foundEvening)
                    return "Day 30/31 Evening Prayer";
            }
            else if (foundMorning && foundEvening)
            {
                // A reading found in both sets on an ordinary day is labelled by the current hour:
                // before 12 gives Morning Prayer, and from 12 on gives Evening Prayer.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                if (hour >= 0 && hour < 12)
                    return "Day " + startDay + " Morning Prayer";
                else if (hour >= 12)
                    return "Day " + startDay + " Evening Prayer";
            }
            else if (foundMorning)
            {

                return "Day " + startDay + " Morning Prayer";
            }
            else if (foundEvening)
            {
                return "Day " + startDay + " Evening Prayer";
            }

        }

        // Reached when no checked day lists the reading in either set.
        return "";
    }
}
