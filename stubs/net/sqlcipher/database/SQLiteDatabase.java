/*
 * Stand-in for SQLCipher's SQLiteDatabase (SQLCipher's native library cannot load on this JVM).
 * It hands every call on to android.database.sqlite.SQLiteDatabase: nothing is encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Not in SQLCipher's class: the helper uses this identity test to reuse one wrapper per
	 * android database object.
	 */
	boolean wraps(android.database.sqlite.SQLiteDatabase other) {
		return db == other;
	}

	/** No native library to load here. */
	public static void loadLibs(Context context, File workingDir) {
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}
}
