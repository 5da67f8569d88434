/*
 * Stores search history in an SQLite table called search, with an auto-incremented _id and a
 * search_info text column, inside the database file named by databaseName. The nested DbHelper
 * creates the table, and the outer class wraps one writable handle. Call open() before any other
 * method, because db stays null until then. Call close() when finished.
 */
package com.elmetia.topic.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.model.SearchSuggestion;

public class SearchHistory {

	/**
	 * This is a non-static inner class, so it can only be built with an enclosing SearchHistory;
	 * the constructor below does that.
	 */
	public class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		private void createTable(SQLiteDatabase db) {
			final String sql = "CREATE TABLE IF NOT EXISTS search (_id  INTEGER PRIMARY KEY AUTOINCREMENT, search_info TEXT);";
			db.execSQL(sql);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The table is created only when the new version is 1. Because of IF NOT EXISTS,
			// running it against an existing table changes nothing.
			switch (newVersion) {
			case 1:
				createTable(db);
				break;
			default:
				break;
			}
		}

	}

	protected static String databaseName = "seach.db";
	private DbHelper dbHelper;
	private SQLiteDatabase db;

	public SearchHistory(Context context) {
		this.dbHelper = new DbHelper(context, databaseName, null, 1);
	}

	/**
	 * Any handle that is already open is closed first, so calling open() twice still leaves
	 * exactly one live handle.
	 */
	public void open() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = dbHelper.getWritableDatabase();
	}

	public void deleteRecord(int id) {
		String[] args = { String.valueOf(id) };
		db.delete("search", "_id = ?", args);
	}

	/**
	 * The null _id lets AUTOINCREMENT assign the next id. The keyword text is bound as a parameter
	 * rather than spliced into the SQL.
	 */
	public void addKeyword(SearchSuggestion keyword) {
		db.beginTransaction();
		try {
			db.execSQL("INSERT INTO search VALUES(null, ?)", new Object[] { keyword.text });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * AUTOINCREMENT ids start at 1, so _id >= 0 matches every row and the table is emptied.
	 */
	public void clearAll() {
		String[] args = { String.valueOf(0) };
		db.delete("search", "_id >= ?", args);
	}

	/**
	 * The caller owns the returned cursor and must close it. Its columns are _id and search_info.
	 */
	public Cursor loadAll() {
		return db.rawQuery("SELECT * FROM search", null);
	}

	public void close() {
		db.close();
	}

}
