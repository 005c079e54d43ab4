/* Stand-in for SQLCipher's key hook: called around keying a database (no encryption here). */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
