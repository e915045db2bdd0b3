/*
 * Tests two parts of DatabaseControl: how it deploys and upgrades the bundled database asset, and
 * the feed pipeline. In that pipeline, DatabaseUpdateFeed turns a fetched feed into saved items,
 * and DatabaseProcessFeed downloads one saved item's database and imports its rows. To play a feed
 * answer without a network, the tests reach the feed task in a private field and call its
 * onPostExecute by reflection. Downloads come from a local HttpServer whose handler records every
 * requested path in requested. updateDatabase builds the downloaded file with the app's four
 * tables. Every step that queues work is followed by finishBackgroundWork before anything is
 * asserted.
 */
package com.melrevia.biblereadinglibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.melrevia.biblereadinglibrary.AppTestBase;
import com.melrevia.biblereadinglibrary.BibleReadingApplication;
import com.melrevia.biblereadinglibrary.BibleReadingCommon;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** The database deployed and upgraded from the bundled asset, and the update feed. */
public class DatabaseUpdateFeedTest extends AppTestBase {

	/**
	 * The name of the database file in the app's databases folder, used both to open it directly
	 * and to list its neighbours.
	 */
	static final String DB = BibleReadingApplication.DATABASE_NAME;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the HttpServer handler adds paths on its own thread while the test
	 * thread reads the list.
	 */
	final List<String> requested = Collections.synchronizedList(new ArrayList<>());

	/**
	 * The start deploys the asset; a later start keeps the deployed file and imports from
	 * the (newer) bundled asset the readings above its latest ID, plus contents, contributors and
	 * additional material.
	 */
	@Test
	public void deployedDatabaseIsKeptAndTheBundledUpdateImportsNewerRows() throws Exception {
		finishBackgroundWork();
		DatabaseControl data = DatabaseControl.getInstance();
		// Index 11 is ZTITLE_, the column the older database's update changes and the restart
		// reads back.
		assertEquals("A first sample reading", data.getOnThisDataWithID(101).getString(11));
		int newest = data.getOnThisDataLatestID();

		// An older deployed database: without the newest reading and a row of each other table
		SQLiteDatabase older = SQLiteDatabase.openDatabase(app.getDatabasePath(DB).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Removing the newest reading leaves the asset with a row above the deployed file's latest
		// ID, so the restart has something to import.
		older.delete("ZONTHISDATA", "ZID_ = ?", new String[] {"" + newest});
		older.delete("ZCONTENTS", "ZID_ = ?", new String[] {"301"});
		older.delete("ZCONTRIBUTORS", "ZID_ = ?", new String[] {"201"});
		older.delete("ZADDITIONALMATERIAL", "ZID_ = ?", new String[] {"401"});
		ContentValues title = new ContentValues();
		title.put("ZTITLE_", "Title of the older database");
		// A changed title on an existing reading shows whether the restart keeps the deployed file
		// or copies the asset over it.
		older.update("ZONTHISDATA", title, "ZID_ = ?", new String[] {"101"});
		// Closed before restartApp so the restart opens the file with these changes written.
		older.close();

		restartApp();
		data = DatabaseControl.getInstance();
		assertEquals("Title of the older database", data.getOnThisDataWithID(101).getString(11));
		// The newest reading is back from the asset, while reading 101 kept its changed title, so
		// only rows above the latest ID were taken.
		assertEquals(newest, data.getOnThisDataLatestID());
		assertTrue(data.contentExists(301));
		assertTrue(data.contributorExists(201));
		assertTrue(data.additionalMaterialExists(401));
	}

	/**
	 * Offline the feed fetch saves nothing and says so; a feed whose GUID is not a number
	 * is dropped; given the feed's XML (the answer the fetch would get, GUIDs spaced), items at
	 * or under FeedItemLimit (1) are marked done without a download, and a newer one's database is
	 * downloaded from its file URL (a path with a folder) and imported, paragraph separators and
	 * all.
	 */
	@Test
	public void feedItemsAreSavedAndANewItemsDatabaseIsDownloadedAndImported() throws Exception {
		finishBackgroundWork();
		List<String> loaded = new ArrayList<>();
		// Records the FEED_DATA extra of every FEEDLOADED broadcast in order. A missing extra is
		// recorded as the string "null".
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded.add(String.valueOf(intent.getStringExtra("FEED_DATA")));
			}
		}, new IntentFilter(DatabaseUpdateFeed.FEEDLOADED));
		DatabaseUpdateFeed feed = new DatabaseUpdateFeed();
		feed.load(app, BibleReadingApplication.FEED_NAME);
		// Kept so the same task's onPostExecute can be called later with a chosen answer.
		Object fetch = field(feed, "mFeedTask");
		finishBackgroundWork();
		// The offline fetch broadcast once with no feed data and saved no item.
		assertEquals(Arrays.asList("null"), loaded);
		assertEquals(0, DatabaseControl.getInstance().getUnprocessedFeeds().getCount());

		HttpServer server = serve(updateDatabase());
		try {
			// The trailing slash lets each item append its own path.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Item 1 is at FeedItemLimit and item 2 is above it. One file sits at the root and one
			// in a folder, so the requested paths show which item was downloaded.
			String xml = "<rss><channel>" + item(1, "2026-11-01", url + "first.sqlite")
					+ item(2, "2026-12-01", url + "updates/update2.sqlite") + "</channel></rss>";
			// onPostExecute takes the fetched text, so invoking it plays the fetch's answer
			// without any network.
			Method answered = fetch.getClass().getDeclaredMethod("onPostExecute", String.class);
			answered.setAccessible(true);
			String notANumber = "<rss><channel><item><GUID>2a</GUID></item></channel></rss>";
			// A GUID that is not a number is still broadcast, as the second entry, but no item 2
			// is saved from it.
			answered.invoke(fetch, notANumber);
			finishBackgroundWork();
			assertEquals(notANumber, loaded.get(1));
			assertNull(DatabaseControl.getInstance().getFeedForGUID(2));
			answered.invoke(fetch, xml);
			finishBackgroundWork();
			assertEquals(xml, loaded.get(2));
		} finally {
			server.stop(0);
		}
		DatabaseControl data = DatabaseControl.getInstance();
		// Only item 2's file was requested, so item 1 was marked done without a download.
		assertEquals(Arrays.asList("/updates/update2.sqlite"), requested);
		assertEquals(1, data.getFeedForGUID(1).Completed);
		assertEquals(1, data.getFeedForGUID(2).Completed);
		assertEquals("A reading from the feed", data.getOnThisDataWithID(901).getString(11));
		// The stored text began with the U+2029 paragraph separator, and the reading's text comes
		// back without it.
		assertEquals("<p>x</p>", new BRFReading(data.getOnThisDataWithID(901)).theData);
		assertTrue(data.contentExists(902) && data.contributorExists(903) && data.additionalMaterialExists(904));
		// upsert by ZID_: an existing reading is rewritten in place
		Cursor reading = data.getOnThisDataWithID(101);
		// A count of 1 shows the row with ZID_ 101 was replaced rather than joined by a second
		// row.
		assertEquals(1, reading.getCount());
		assertEquals("The first reading, corrected", reading.getString(11));
	}

	/**
	 * saveFeed rewrites a known GUID only for a new date, which makes it pending again;
	 * feedCompleted marks known GUIDs only; pending items come oldest first; a download that fails,
	 * is cut off before its end or whose path leaves the files folder imports nothing and leaves
	 * its item pending.
	 */
	@Test
	public void feedItemRules() throws Exception {
		finishBackgroundWork();
		DatabaseControl data = DatabaseControl.getInstance();
		// The items at port 9 are only saved and read back; none of them is downloaded.
		BRFFeedItem item = feedItem(5, 2000L, "http://127.0.0.1:9/a.sqlite");
		data.saveFeed(item);
		data.feedCompleted(5);
		// Same date, new file name: the saved row keeps its old file name and its Completed flag.
		data.saveFeed(feedItem(5, 2000L, "http://127.0.0.1:9/b.sqlite"));
		assertEquals(1, data.getFeedForGUID(5).Completed);
		assertEquals("http://127.0.0.1:9/a.sqlite", data.getFeedForGUID(5).FileName);
		// A later date rewrites the row and clears Completed, making the item pending again.
		data.saveFeed(feedItem(5, 3000L, "http://127.0.0.1:9/b.sqlite"));
		BRFFeedItem saved = data.getFeedForGUID(5);
		assertEquals(0, saved.Completed);
		assertEquals(3000L, saved.FromDate.getTime());
		assertEquals("http://127.0.0.1:9/b.sqlite", saved.FileName);
		// Marking an unknown GUID creates no row.
		data.feedCompleted(6);
		assertNull(data.getFeedForGUID(6));

		byte[] database = updateDatabase();
		HttpServer server = serve(database);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// Item 7's path gets a 404 from the server. Item 8's path climbs out of the server
			// root with "..".
			data.saveFeed(feedItem(7, 1000L, url + "/missing.sqlite"));
			data.saveFeed(feedItem(8, 4000L, url + "/../outside.sqlite"));
			Cursor pending = data.getUnprocessedFeeds();
			// Pending items sort by date. Item 7 (1000) comes first and item 8 (4000) last, with
			// item 5 (3000) between them.
			assertEquals(7, new BRFFeedItem(pending).GUID);
			pending.moveToLast();
			assertEquals(8, new BRFFeedItem(pending).GUID);
			new DatabaseProcessFeed().load(app, data.getFeedForGUID(7));
			new DatabaseProcessFeed().load(app, data.getFeedForGUID(8));
			finishBackgroundWork();
		} finally {
			server.stop(0);
		}
		// No request for item 8 reached the server, because its path was refused before any
		// request was sent.
		assertEquals(Arrays.asList("/missing.sqlite"), requested);
		assertEquals(0, data.getFeedForGUID(7).Completed);
		assertEquals(0, data.getFeedForGUID(8).Completed);
		// No file was written at the place the escaping path names, beside the files folder.
		assertFalse(new File(app.getFilesDir().getParentFile(), "outside.sqlite").exists());
		// Reading 901 exists only in the update database, so a count of 0 means nothing was
		// imported.
		assertEquals(0, data.getOnThisDataWithID(901).getCount());

		// the whole database arrives, then the connection drops inside the chunk that announced more
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket connection = cut.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// Reads and discards the request headers up to the blank line that ends them.
					while (!request.readLine().isEmpty()) {
					}
					// The chunk size announces 1000 bytes more than the database. The client
					// receives the whole file, and then the stream ends early when the socket
					// closes.
					connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ Integer.toHexString(database.length + 1000) + "\r\n").getBytes());
					connection.getOutputStream().write(database);
				} catch (IOException e) {
					// Wrapped because a Runnable cannot throw a checked IOException.
					throw new UncheckedIOException(e);
				}
			}).start();
			data.saveFeed(feedItem(9, 5000L, "http://127.0.0.1:" + cut.getLocalPort() + "/cut.sqlite"));
			new DatabaseProcessFeed().load(app, data.getFeedForGUID(9));
			finishBackgroundWork();
		}
		// The cut-off download leaves item 9 pending and imports nothing, even though every byte
		// of the database arrived.
		assertEquals(0, data.getFeedForGUID(9).Completed);
		assertEquals(0, data.getOnThisDataWithID(901).getCount());
	}

	/**
	 * A start whose database asset cannot be copied stops with the deploy error; Daily Prayer's
	 * update removes the other databases but keeps the live one's write-ahead log.
	 */
	@Test
	public void deployFailureAndOldDatabaseRemoval() throws Exception {
		finishBackgroundWork();
		clear(DatabaseControl.class);
		// The deploy failure is thrown as an Error, not an Exception, so assertThrows catches
		// Error.
		Error stopped = assertThrows(Error.class, () -> DatabaseControl.initInstance(app, "Missing.sqlite", 1));
		assertTrue(stopped.getMessage().startsWith("Error: Could not deploy database."));

		startEdition(BibleReadingCommon.BRF_DAILYPRAYER, DB);
		// Write-ahead logging creates the -shm and -wal files beside the live database, and the
		// removal must spare them.
		DatabaseControl.getInstance().getWritableDatabase().enableWriteAheadLogging();
		new DatabaseUpdateFeed().load(app, "DailyPrayer");
		finishBackgroundWork();
		// The sorted listing shows that only BRF.info and the live database with its two log files
		// remain.
		assertEquals(Arrays.asList("BRF.info", DB, DB + "-shm", DB + "-wal"),
				Arrays.stream(app.getDatabasePath(DB).getParentFile().list()).sorted().collect(Collectors.toList()));
	}

	/**
	 * The spaces around the GUID make the parser trim it before reading a number. Each date gets
	 * the same fixed time of day.
	 */
	static String item(int guid, String day, String fileName) {
		return "<item><GUID> " + guid + " </GUID><date>" + day + " 08:00:00</date><fileName>" + fileName
				+ "</fileName></item>";
	}

	/**
	 * Builds an item directly, for the DatabaseControl calls that skip the feed's XML.
	 */
	static BRFFeedItem feedItem(int guid, long date, String fileName) {
		BRFFeedItem item = new BRFFeedItem();
		item.GUID = guid;
		item.FromDate = new Date(date);
		item.FileName = fileName;
		return item;
	}

	/**
	 * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A feed item's database: a new row in each table and a corrected existing reading. */
	byte[] updateDatabase() throws Exception {
		File file = new File(app.getCacheDir(), "built.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Every table starts with the same four columns. ZID_ is the column rows are matched on.
		String key = "Z_PK INTEGER PRIMARY KEY, Z_ENT, Z_OPT, ZID_, ";
		db.execSQL("CREATE TABLE ZONTHISDATA (" + key + "ZDURATION_, ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, "
				+ "ZOTHERDATEINFO_, ZREF_, ZTHEDATA_, ZTITLE_)");
		db.execSQL("CREATE TABLE ZCONTENTS (" + key + "ZENDDATE_, ZSTARTDATE_, ZCONTRIBUTOR_, ZTITLE_)");
		db.execSQL("CREATE TABLE ZCONTRIBUTORS (" + key + "ZBIOG_, ZCONTRIBUTOR_, ZINITIAL_, ZSORTORDER_)");
		db.execSQL("CREATE TABLE ZADDITIONALMATERIAL (" + key + "ZREAD_, ZHTMLSTRING_, ZTITLE_)");
		// Each row names its table, then gives the column values in order. The second reading
		// reuses ZID_ 101 to test the overwrite.
		Object[][] rows = {
				{"ZONTHISDATA", 1, 7, 1, 901, 5, 300000000, "s", "Gil Feedwell", "", "Ruth 1.1", "\u2029<p>x</p>", "A reading from the feed"},
				{"ZONTHISDATA", 2, 7, 1, 101, 5, 311990400, "s", "Fern Dummyson", "", "Isaiah 2.1-5", "<p>y</p>", "The first reading, corrected"},
				{"ZCONTENTS", 1, 3, 1, 902, 300000000, 300000000, "Gil Feedwell", "A feed week"},
				{"ZCONTRIBUTORS", 1, 4, 1, 903, "<p>bio</p>", "Gil Feedwell", "F", "Feedwell"},
				{"ZADDITIONALMATERIAL", 1, 1, 1, 904, 0, "<p>notes</p>", "Feed notes"}};
		for (Object[] row : rows) {
			// One mark per value, which is the row length less the table name. For example, the 13
			// entries of a reading give "?" plus 11 of ",?", which is 12 marks.
			String marks = "?" + ",?".repeat(row.length - 2);
			db.execSQL("INSERT INTO " + row[0] + " VALUES (" + marks + ")", Arrays.copyOfRange(row, 1, row.length));
		}
		db.close();
		// Closed first so the bytes read hold every written page.
		return Files.readAllBytes(file.toPath());
	}

	/** A download server on 127.0.0.1 that serves the given file at "/updates/update2.sqlite" only. */
	HttpServer serve(byte[] database) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path is recorded before the lookup, so requests that get a 404 appear in requested
		// too.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			boolean found = path.equals("/updates/update2.sqlite");
			// A length of -1 tells HttpServer the 404 has no body. The found file is sent with its
			// exact length.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? database.length : -1);
			try (OutputStream body = exchange.getResponseBody()) {
				if (found) {
					body.write(database);
				}
			}
		});
		server.start();
		return server;
	}
}
