/*
 * Refreshes the local database and then processes a remote feed list. On a background thread it
 * first imports newer rows from a database bundled in assets, unless the daily-prayer flags call
 * for deleting old databases instead. It then fetches the feed XML over HTTPS. On the main thread
 * the XML is parsed into BRFFeedItem entries, each saved through DatabaseControl, with items at or
 * below a manifest limit marked completed. A DatabaseProcessFeed is started for every unprocessed
 * feed. A local broadcast then reports the raw XML, or null. load must run first, because every
 * other method reads mContext.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p/>
 * Load feed from DBUpdate RSS and process FeedItems
 */
@SuppressLint("SimpleDateFormat")
public class DatabaseUpdateFeed
{
    /**
     * Action of the local broadcast sent when loading ends; its "FEED_DATA" extra holds the feed
     * XML, or null if the fetch failed.
     */
    public static final String FEEDLOADED = "BRFLoaded";
    private FeedTask mFeedTask;
    private Context mContext;

    /**
     * pFile is a feed name used to build the feed URL. Returns true immediately; the work happens
     * in FeedTask.
     */
    public boolean load(Context context, String pFile)
    {
        mContext = context;
        mFeedTask = new FeedTask();
        mFeedTask.execute(pFile);
        return true;
    }

    /**
     * <p/>
     * Parses XML feed list of items
     *
     * @param parser XML parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Items are only collected here and saved after END_DOCUMENT. A parse exception midway
        // therefore propagates out before any item from this feed is saved.
        ArrayList<BRFFeedItem> feedItems = new ArrayList<BRFFeedItem>();
        // Stays null until the first item tag, so GUID, date and fileName tags outside any item
        // are ignored.
        BRFFeedItem feedItem = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name;
            switch (eventType)
            {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    // Every item start tag begins a fresh object; the previous one was added to
                    // the list at its end tag.
                    if (name.equalsIgnoreCase("item"))
                    {
                        feedItem = new BRFFeedItem();
                    }
                    else if (feedItem != null)
                    {
                        if (name.equalsIgnoreCase("GUID"))
                        {
                            // GUID text must be a plain integer, surrounding whitespace aside.
                            // Anything else makes parseInt throw a NumberFormatException, and the
                            // feed is dropped like a malformed one.
                            feedItem.GUID = Integer.parseInt(parser.nextText().trim());
                        }
                        else if (name.equalsIgnoreCase("date"))
                        {
                            // nextText returns the element text and leaves the parser on the date
                            // end tag, which the next() call at the bottom of the loop then
                            // passes.
                            String date = parser.nextText();
                            // Expects, for example, "2020-01-31 18:05:00". Text that cannot be
                            // parsed leaves FromDate unset, but the item is still kept.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try
                            {
                                feedItem.FromDate = df.parse(date);
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else if (name.equalsIgnoreCase("fileName"))
                        {
                            feedItem.FileName = parser.nextText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // An item is stored only when its end tag is reached.
                    if (name.equalsIgnoreCase("item") && feedItem != null)
                    {
                        feedItems.add(feedItem);
                    }
                    break;
            }
            eventType = parser.next();
        }

        // Process loaded feed
        for (BRFFeedItem item : feedItems)
        {
            // Saved before the limit check, so every parsed item is stored whether or not it is
            // marked completed.
            DatabaseControl.getInstance().saveFeed(item);
            try
            {
                // Reads the manifest metadata for each item. If the "FeedItemLimit" key is
                // missing, get returns null and unboxing throws, the catch absorbs it, and the
                // item is not marked completed.
                Bundle md = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
                int limit = (Integer) md.get("FeedItemLimit");
                // With a limit of 40, GUID 37 is marked completed straight away, while GUID 41
                // stays pending for download below.
                if (item.GUID <= limit)
                {
                    DatabaseControl.getInstance().feedCompleted(item.GUID);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Process item updates
        Cursor cursor = DatabaseControl.getInstance().getUnprocessedFeeds();
        if (cursor != null)
        {
            while (!cursor.isAfterLast())
            {
                BRFFeedItem item = new BRFFeedItem(cursor);
                new DatabaseProcessFeed().load(mContext, item);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * <p/>
     * Do necessary updates to local database
     *
     * @param pLocalDBName Name of local database
     */
    private void updatelocalDB(String pLocalDBName)
    {
        // Daily prayer - delete old databases
        if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
        {
            // In daily-prayer mode old databases are deleted and the bundled update is skipped
            // entirely.
            DatabaseControl.getInstance().deleteOldDatabases();
            return;
        }

        // Latest on this date ID in the current DB
        int maxOnThisID = DatabaseControl.getInstance().getOnThisDataLatestID();

        // Stays 0 if the package lookup fails, so the versioned copy is named with a "0" prefix.
        int versionCode = 0;
        try
        {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (copyUpdateDatabase(pLocalDBName, versionCode))
        {
            // Matches the name copyUpdateDatabase used; version 12 with "main.sqlite" gives
            // "12main.sqlite".
            pLocalDBName = versionCode + pLocalDBName;
            DatabaseUpdater db = new DatabaseUpdater(mContext, pLocalDBName, 1);
            // If the main store's latest ID is 500 and the bundled database reaches 520, the rows
            // with ZID_ above 500 are copied. Contents, contributors and additional material are
            // copied in full, with no ID filter.
            if (db.getOnThisDataLatestID() > maxOnThisID)
            {
                Cursor cursor = db.getOnThisDataMaxID(maxOnThisID);
                int count = 0;
                while (!cursor.isAfterLast())
                {
                    DatabaseControl.getInstance().saveDocument(cursor);
                    cursor.moveToNext();
                    count++;
                }
                Log.d("BRF", "updated " + count + " rows");
                cursor.close();

                cursor = db.getContents();
                while (!cursor.isAfterLast())
                {
                    DatabaseControl.getInstance().saveContent(cursor);
                    cursor.moveToNext();
                }
                cursor.close();

                cursor = db.getContributors();
                while (!cursor.isAfterLast())
                {
                    DatabaseControl.getInstance().saveContributor(cursor);
                    cursor.moveToNext();
                }
                cursor.close();

                cursor = db.getAdditionalMaterial();
                while (!cursor.isAfterLast())
                {
                    DatabaseControl.getInstance().saveAdditionalMaterial(cursor);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // Closes the versioned database whether or not any rows were imported.
            db.close();
        }
    }

    /**
     * <p/>
     * Checks if database exists in the app's databases folder
     *
     * @param pLocalDBName Name of local database
     * @return True if there is a database else false
     */
    private boolean checkDataBase(String pLocalDBName)
    {
        SQLiteDatabase checkDB = null;
        // The app's own databases folder, wherever the system puts it for this user.
        String myPath = mContext.getDatabasePath(pLocalDBName).getParent() + "/";

        try
        {
            String myDBPath = myPath + pLocalDBName;
            // Read-only open simply tests whether a readable database file exists; any
            // SQLiteException leaves checkDB null.
            checkDB = SQLiteDatabase.openDatabase(myDBPath, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e)
        {
        }
        if (checkDB != null)
        {
            checkDB.close();
            return true;
        }

        return false;
    }

    /**
     * <p/>
     * Copies the database file from the app assets to a versioned local database
     *
     * @param pLocalDBName Name of local database
     * @return True if the versioned database is there, false if the copy failed
     */
    private boolean copyUpdateDatabase(String pLocalDBName, int versionCode)
    {
        // Prefixing the app version code gives each installed version its own copy, so the asset
        // is copied once per version.
        String versionedName = versionCode + pLocalDBName;
        if (checkDataBase(versionedName))
        {
            // Update already made for this App version
            return true;
        }

        try
        {
            // Open the asset db as the input stream
            InputStream myInput = mContext.getAssets().open(pLocalDBName);

            // The helper is created here only so it makes the database file and reports its path.
            // The handle is closed before its bytes are overwritten with the asset.
            DatabaseUpdater helper = new DatabaseUpdater(mContext, versionedName, 1);
            SQLiteDatabase db = helper.getWritableDatabase();
            String outFileName = db.getPath();
            db.close();

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the input file to the output file
            byte[] buffer = new byte[16384];
            int length;
            // Copies in 16 KB chunks and stops when read returns 0 or -1.
            while ((length = myInput.read(buffer, 0, buffer.length)) > 0)
            {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
            return true;
        }
        catch (Exception ignored)
        {
            // A partial copy is not kept, so the next load copies again.
            mContext.deleteDatabase(versionedName);
        }
        return false;
    }

    /**
     * <p/>
     * Background task to process RSS feed list
     */
    private class FeedTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Stays null on any failure, which makes onPostExecute skip parsing but still
            // broadcast.
            String result = null;
            try
            {
                String dbName = DatabaseControl.getInstance().getDatabaseName();
                // Runs on this background thread before the network fetch. If it throws, the catch
                // below is reached and the feed is not fetched.
                updatelocalDB(dbName);

                // The general form lowercases the feed name for the host and keeps its original
                // case in the file name; two names are mapped to fixed addresses instead.
                String urlString = "https://" + params[0].toLowerCase() + ".feeds.example/" + params[0] + "Feed.xml";
                if (params[0].equals("EWG"))
                {
                    urlString = "https://" + "feeds-a.example/FeedA.xml";
                }
                if (params[0].equals("Guidelines"))
                {
                    urlString = "https://" + "feeds-b.example/FeedB.xml";
                }
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try
                {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    // Reads the whole response body into one string before any parsing.
                    result = BibleReadingCommon.inputStreamToString(in).toString();
                }
                finally
                {
                    // In finally, so the connection is released even when reading throws; the
                    // exception still reaches the outer catch.
                    urlConnection.disconnect();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result)
        {
            mFeedTask = null;
            // A null result means the fetch failed, so there is nothing to parse.
            if (result != null)
            {
                XmlPullParserFactory pullParserFactory;
                try
                {
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = pullParserFactory.newPullParser();
                    // With namespace processing off, getName returns tag names exactly as written,
                    // prefix included.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // getBytes uses the platform default charset; passing a null encoding to
                    // setInput lets the parser detect the encoding itself.
                    InputStream feedStream = new ByteArrayInputStream(result.getBytes());
                    parser.setInput(feedStream, null);
                    parseXML(parser);
                }
                catch (XmlPullParserException | NumberFormatException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Sent in every case, so listeners learn the load ended even when it failed.
            broadcastLoadComplete(result);
        }
    }

    private void broadcastLoadComplete(String pFeedXML)
    {
        Intent brIntent = new Intent(FEEDLOADED, null);
        brIntent.putExtra("FEED_DATA", pFeedXML);
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(brIntent);
    }
}
