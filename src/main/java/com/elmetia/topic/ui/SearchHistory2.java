/*
 * Static helpers keep a search-keyword history in a SearchHistory database, with a fresh helper
 * opened and closed on each call. Keywords are stored once, compared ignoring case. When the table
 * already holds maxHistorySize rows, the first row the cursor returns is deleted before the new
 * one is added. loadHistory returns the stored texts in cursor order.
 */
package com.elmetia.topic.ui;

import android.content.Context;
import android.database.Cursor;

import com.elmetia.model.SearchSuggestion;

import java.util.ArrayList;

public class SearchHistory2 {

	private static SearchHistory dbHelper;
	private static int maxHistorySize = 10;

	public static ArrayList<SearchSuggestion> loadHistory(Context context) {

		dbHelper = new SearchHistory(context);
		dbHelper.open();
		ArrayList<SearchSuggestion> arrs = new ArrayList<SearchSuggestion>();
		// read from db
		Cursor c = dbHelper.loadAll();
		// An empty table returns the empty list without walking the cursor.
		if (c.getCount() > 0) {
			arrs = readEntries(arrs, c);
		}
		c.close();
		dbHelper.close();
		return arrs;
	}

	private static ArrayList<SearchSuggestion> readEntries(
			ArrayList<SearchSuggestion> arr, Cursor cursor) {

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SearchSuggestion keyword = new SearchSuggestion();
			keyword.text = cursor.getString(cursor
					.getColumnIndex("search_info"));
			arr.add(keyword);
			cursor.moveToNext();
		}
		return arr;
	}

	public static void saveKeyword(Context context, SearchSuggestion keyword) {

		dbHelper = new SearchHistory(context);
		dbHelper.open();
		Cursor c = dbHelper.loadAll();

		// Check if the keyword is already in the list.
		boolean exist = false;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String str = c.getString(c
					.getColumnIndex("search_info"));
			if (str.equalsIgnoreCase(keyword.text)) {
				exist = true;
				break;
			}
		}

		if (!exist) {
			// At 10 or more rows one row is removed before the add, so 10 rows stay 10.
			if (c.getCount() >= maxHistorySize) {
				trimOldest(dbHelper, context);
			}
			dbHelper.addKeyword(keyword);
		}

		c.close();
		dbHelper.close();
	}

	private static void trimOldest(SearchHistory dbHelper, Context context) {
		// Remove the oldest entry
		Cursor c = dbHelper.loadAll();
		if (c.moveToFirst()) {
			// Deletes by the _id column of the first row.
			int indexToDelete = c.getInt(c.getColumnIndex("_id"));
			dbHelper.deleteRecord(indexToDelete);
		}
		c.close();
	}

	public static void clearHistory(Context context) {

		dbHelper = new SearchHistory(context);
		dbHelper.open();
		dbHelper.clearAll();
		dbHelper.close();
	}
}
