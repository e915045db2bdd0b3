/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook (SQLCipher's native library cannot load on this JVM).
 * The stand-in applies no key, so its helper calls neither hook.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
