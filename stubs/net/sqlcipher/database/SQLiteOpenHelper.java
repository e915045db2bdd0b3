/*
 * Stand-in for SQLCipher's SQLiteOpenHelper (SQLCipher's native library cannot load on this JVM).
 * It opens the database through android.database.sqlite: the password is not used and nothing is
 * encrypted, so the key hooks are not called.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;

	private SQLiteDatabase wrapped;

	public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version,
			SQLiteDatabaseHook hook) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}

			@Override
			public void onOpen(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onOpen(wrap(db));
			}
		};
	}

	private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		// Reuses the cached wrapper while the android helper hands back the same database object,
		// so the callbacks and getWritableDatabase share one instance.
		if (wrapped == null || !wrapped.wraps(db)) {
			wrapped = new SQLiteDatabase(db);
		}
		return wrapped;
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return wrap(helper.getWritableDatabase());
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onOpen(SQLiteDatabase db) {
	}
}
