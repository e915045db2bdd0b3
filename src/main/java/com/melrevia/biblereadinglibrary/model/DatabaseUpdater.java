/*
 * An SQLiteOpenHelper over an update database laid out in Z-prefixed tables. It opens a writable
 * handle in the constructor, and each query method returns a cursor already on its first row,
 * which callers walk with isAfterLast and moveToNext and then close. onCreate and onUpgrade create
 * or change no schema, so the queried tables must already be in the file, whether it was copied
 * from assets or downloaded.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens an update database and reads its tables
 */
@SuppressLint("SimpleDateFormat")
public class DatabaseUpdater extends SQLiteOpenHelper
{
    /**
     * Table names queried below; the column name constants that follow are grouped by the table
     * they belong to, though shared ones such as ZTITLE_ and ZCONTRIBUTOR_ appear in several
     * tables.
     */
    public static final String ZFEEDITEMS_TABLE = "ZFEEDITEMS";
    public static final String ZCONTRIBUTORS_TABLE = "ZCONTRIBUTORS";
    public static final String ZCONTENTS_TABLE = "ZCONTENTS";
    public static final String ZONTHISDATA_TABLE = "ZONTHISDATA";
    public static final String ZADDITIONALMATERIAL_TABLE = "ZADDITIONALMATERIAL";

    // Common fields
    public static final String Z_PK = "Z_PK";
    public static final String Z_ENT = "Z_ENT";
    public static final String Z_OPT = "Z_OPT";
    public static final String ZID_ = "ZID_";

    // Feed Items
    public static final String ZDATE_ = "ZDATE_";
    public static final String ZFILENAME_ = "ZFILENAME_";
    public static final String ZGUID_ = "ZGUID_";

    // Contributors
    public static final String ZBIOG_ = "ZBIOG_";
    public static final String ZCONTRIBUTOR_ = "ZCONTRIBUTOR_";
    public static final String ZINITIAL_ = "ZINITIAL_";
    public static final String ZSORTORDER_ = "ZSORTORDER_";

    // Content
    public static final String ZCOMPLETED_ = "ZCOMPLETED_";
    public static final String ZENDDATE_ = "ZENDDATE_";
    public static final String ZSTARTDATE_ = "ZSTARTDATE_";

    // On This Data
    public static final String ZCSSFAMILY_ = "ZCSSFAMILY_";
    public static final String ZDURATION_ = "ZDURATION_";
    public static final String ZOTHERDATEINFO_ = "ZOTHERDATEINFO_";
    public static final String ZREF_ = "ZREF_";
    public static final String ZTHEDATA_ = "ZTHEDATA_";
    public static final String ZTITLE_ = "ZTITLE_";

    // Additional Material
    public static final String ZHTMLSTRING_ = "ZHTMLSTRING_";
    public static final String ZREAD_ = "ZREAD_";

    /**
     * Opened once in the constructor and shared by every query; released by the helper's close.
     */
    private SQLiteDatabase updaterDB;

    /**
     * Callers pass either a database name or a downloaded file's path; every caller shown passes
     * version 1.
     */
    public DatabaseUpdater(Context applicationContext, String name, int version)
    {
        super(applicationContext, name, null, version);
        updaterDB = this.getWritableDatabase();
    }

    /**
     * Creates nothing, so a new database file stays empty until the bytes of a prepared database
     * are written into it.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // No schema change happens for any version pair.
        if (oldVersion >= newVersion)
        {
            return;
        }
    }

    /**
     * Gets on this date data with an ID larger than pMaxID
     *
     * @param pMaxID latest row id to get from
     * @return Cursor to data, don't forget to close
     */
    public Cursor getOnThisDataMaxID(int pMaxID)
    {
        // The "_id" alias repeats ZID_ under the column name that Android CursorAdapter requires.
        String[] columns =
                new String[]{
                        Z_PK,
                        Z_ENT,
                        Z_OPT,
                        ZID_,
                        ZDURATION_,
                        ZDATE_,
                        ZCSSFAMILY_,
                        ZCONTRIBUTOR_,
                        ZOTHERDATEINFO_,
                        ZREF_,
                        ZTHEDATA_,
                        ZTITLE_,
                        ZID_ + " as _id"};

        // The bound value is passed as a string; a pMaxID of 500 selects rows whose ZID_ is above
        // 500.
        Cursor cursor = updaterDB.query(ZONTHISDATA_TABLE, columns, ZID_ + " > ?", new String[]{pMaxID+""}, null, null, null);
        // Positioned on the first row so callers can read at once; an empty result reports
        // isAfterLast immediately.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Gets all on this date data
     *
     * @return Cursor to data, don't forget to close
     */
    public Cursor getOnThisData()
    {
        String[] columns =
                new String[]{
                        Z_PK,
                        Z_ENT,
                        Z_OPT,
                        ZID_,
                        ZDURATION_,
                        ZDATE_,
                        ZCSSFAMILY_,
                        ZCONTRIBUTOR_,
                        ZOTHERDATEINFO_,
                        ZREF_,
                        ZTHEDATA_,
                        ZTITLE_,
                        ZID_ + " as _id"};

        Cursor cursor = updaterDB.query(ZONTHISDATA_TABLE, columns, null, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Gets latest on this date ID
     *
     * @return ID of the newest row
     */
    public int getOnThisDataLatestID()
    {
        String[] columns =
                new String[]{
                        Z_PK,
                        Z_ENT,
                        Z_OPT,
                        ZID_,
                        ZDURATION_,
                        ZDATE_,
                        ZID_ + " as _id"};
        // Descending order puts the largest ZID_ in the first row.
        Cursor cursor = updaterDB.query(ZONTHISDATA_TABLE, columns, null, null, null, null, ZID_ + " DESC");
        cursor.moveToFirst();

        // Index 3 is ZID_ in the column array above. On an empty table there is no first row, so
        // getInt throws.
        int latestID = cursor.getInt(3);
        cursor.close();
        return latestID;
    }

    /**
     * Gets all contributors from database
     *
     * @return Cursor to data, don't forget to close
     */
    public Cursor getContributors()
    {
        String[] columns =
                new String[]{
                        Z_PK,
                        Z_ENT,
                        Z_OPT,
                        ZID_,
                        ZBIOG_,
                        ZCONTRIBUTOR_,
                        ZINITIAL_,
                        ZSORTORDER_,
                        ZID_ + " as _id"};
        // Contributors come back in ZSORTORDER_ order.
        Cursor cursor = updaterDB.query(ZCONTRIBUTORS_TABLE, columns, null, null, null, null, ZSORTORDER_);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Gets all Additional material from database
     *
     * @return Cursor to data, don't forget to close
     */
    public Cursor getAdditionalMaterial()
    {
        String[] columns =
                new String[]{
                        Z_PK,
                        Z_ENT,
                        Z_OPT,
                        ZID_,
                        ZREAD_,
                        ZHTMLSTRING_,
                        ZTITLE_,
                };
        // This query lists no "_id" alias, unlike the others.
        Cursor cursor = updaterDB.query(ZADDITIONALMATERIAL_TABLE, columns, null, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Gets all Contents from database
     *
     * @return Cursor to data, don't forget to close
     */
    public Cursor getContents()
    {
        String[] columns =
                new String[]{
                        Z_PK,
                        Z_ENT,
                        Z_OPT,
                        ZID_,
                        ZENDDATE_,
                        ZSTARTDATE_,
                        ZCONTRIBUTOR_,
                        ZTITLE_,
                        ZID_ + " as _id"};
        // Contents come back ordered by ZID_.
        Cursor cursor = updaterDB.query(ZCONTENTS_TABLE, columns, null, null, null, null, ZID_);
        cursor.moveToFirst();

        return cursor;
    }
}
