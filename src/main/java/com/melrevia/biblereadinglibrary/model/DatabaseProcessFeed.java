/*
 * Downloads one feed item's file into the app's private files folder on a background thread. Back
 * on the main thread, it opens that file as an SQLite database through DatabaseUpdater and copies
 * four tables into the main store through DatabaseControl: on-this-date rows, contents,
 * contributors and additional material. Only then does it mark the item completed. load saves the
 * context and item GUID in fields that the task reads later, so one instance serves one item;
 * DatabaseUpdateFeed creates a fresh instance for each unprocessed feed row.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p/>
 * Downloads a feed item's database and imports its data
 */
@SuppressLint("SimpleDateFormat")
public class DatabaseProcessFeed
{
    public static final String DBUPDATED = "BRFDBUPDATED";
    private Context mContext;
    /**
     * Held from load until onPostExecute clears it.
     */
    private DBUpdateTask mUpdateTask;
    /**
     * GUID of the item being imported; passed to feedCompleted once every table has been copied.
     */
    private int mItemId;

    /**
     * Canonical paths resolve ".." segments and symlinks before the prefix test. The added
     * separator stops a sibling such as "files2/x" from matching base "files", and it makes the
     * base folder itself fail the test.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns true at once; the result arrives later through onPostExecute. AsyncTask.execute must
     * be called from the main thread.
     */
    public boolean load(Context context, BRFFeedItem brfFeedItem)
    {
        mContext = context;
        mItemId = brfFeedItem.GUID;
        mUpdateTask = new DBUpdateTask();
        mUpdateTask.execute(brfFeedItem.FileName);
        return true;
    }

    /**
     * <p/>
     * Downloads DB update feed item
     */
    private class DBUpdateTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String fullPath = null;
            try
            {
                // The item's FileName is treated as a full URL.
                URL url = new URL(params[0]);
                File baseDir = mContext.getFilesDir();
                // getFile gives the URL path plus any query, so a URL whose path is "/db/u.sqlite"
                // lands at filesDir + "/db/u.sqlite".
                String targetPath = baseDir.getPath() + url.getFile();
                File file = new File(targetPath);
                if (!isInsideFolder(baseDir, file))
                {
                    throw new IOException("Download path outside files directory: " + targetPath);
                }
                // Set only after the containment check, so a URL that is rejected or malformed
                // hands null to onPostExecute; a download that fails hands null too.
                fullPath = targetPath;
                // Creates any nested folders named in the URL path before the file itself.
                file.getParentFile().mkdirs();
                file.createNewFile();

                FileOutputStream outputStream = new FileOutputStream(file);

                URLConnection connection = url.openConnection();
                connection.connect();

                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());

                byte data[] = new byte[4096];
                int count;
                int total = 0;

                // Copies in 4096-byte chunks until read returns -1 at end of stream; total only
                // feeds the log.
                count = input.read(data);
                while (count != -1)
                {
                    outputStream.write(data, 0, count);
                    total += count;
                    Log.d("DBUpdateTask", fullPath + " " + count + " total " + total);
                    count = input.read(data);
                }
                Log.d("DBUpdateTask2", fullPath + " " + count);

                input.close();
                outputStream.close();
            }
            catch (Exception e)
            {
                fullPath = null;
                e.printStackTrace();
            }
            return fullPath;
        }

        @Override
        protected void onPostExecute(String dbPath)
        {
            // Runs on the main thread whether the download succeeded or not; dbPath is null on
            // failure.
            mUpdateTask = null;
            try
            {
                DatabaseUpdater db = new DatabaseUpdater(mContext, dbPath, 1);
                // Each getter has already moved to the first row, so the loop starts reading at
                // once; an empty cursor reports isAfterLast and the loop body never runs.
                Cursor cursor = db.getOnThisData();
                while (!cursor.isAfterLast())
                {
                    DatabaseControl.getInstance().saveDocument(cursor);
                    cursor.moveToNext();
                }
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
                db.close();

                // Reached only if all four tables copied without an exception; any failure above
                // lands in the catch and skips this call.
                DatabaseControl.getInstance().feedCompleted(mItemId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
