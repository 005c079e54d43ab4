/* Stand-in for SQLCipher's database: does its work through android.database.sqlite, with no encryption
   (the key is accepted and ignored). */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {
	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; android's SQLite needs none. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, Object factory, SQLiteDatabaseHook hook) {
		SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
		if (hook != null) {
			// Both hook calls run back to back with no keying between them, while SQLCipher keys
			// the database between preKey and postKey.
			hook.preKey(database);
			hook.postKey(database);
		}
		return database;
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	/** SQLCipher's own statements (PRAGMA cipher_*) mean nothing without encryption and are skipped. */
	public void rawExecSQL(String sql) {
		if (!sql.trim().toLowerCase().startsWith("pragma cipher")) {
			db.execSQL(sql);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}
}
