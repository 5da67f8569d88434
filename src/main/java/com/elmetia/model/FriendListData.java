/*
 * Parses one page of a list response: the paging cursors, total and time, plus an array under
 * arrayKey. Each array element becomes an instance of itemClass, built by reflection and filled
 * through its own fromJSON.
 */
package com.elmetia.model;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListData implements ItemModel
{

	public String arrayKey;

	public int total;

	public long time;

	public int previousCursor;

	public int nextCursor;
	
	public String previousCursorStr;
	
	public String nextCursorStr;
	
	public String gameId;

	public ArrayList<ItemModel> items;

	public Class itemClass;

	/**
	 * Static, so it holds the most recent JSON parsed by any instance.
	 */
	private static JSONObject lastJson;

	public FriendListData(String arrayKey, Class itemClass) {
		this.arrayKey = arrayKey;
		this.itemClass = itemClass;

	}

	public long getTime() {
		return time;
	}

	public ArrayList<ItemModel> getItems() {
		return items;
	}

	public int getTotal() { 
		return total;
	}

	public int getItemCount() {
		// Returns 0 before the first fromJSON, while items is still null.
		return items == null ? 0 : items.size();
	}


	@Override
	public void fromJSON(JSONObject json, String payload) {
		if (json != null) {
			lastJson = json;
			this.total = json.optInt("total");
			this.time = json.optLong("time");
			this.previousCursor = json.optInt("previous_cursor");
			this.nextCursor = json.optInt("next_cursor");
			this.previousCursorStr =json.optString("previous_cursor_str");
			this.nextCursorStr = json.optString("next_cursor_str");
			this.gameId = json.optString("game_id");

			JSONArray itemArray = json.optJSONArray(arrayKey);
			int length = itemArray == null ? 0 : itemArray.length();
			// Rebuilt on each call, so a later page replaces earlier items instead of adding to
			// them.
			items = new ArrayList<ItemModel>();
			for (int i = 0; i < length; i++) {
				// itemClass must implement ItemModel and have an accessible no-argument
				// constructor. If not, no items are added, and the page stays empty even if the
				// array has entries.
				if (itemClass != null && ItemModel.class.isAssignableFrom(itemClass)) {
					try {
						ItemModel item = (ItemModel) itemClass.newInstance();
						// A non-object element yields null here, and that null is passed to the
						// item's fromJSON.
						JSONObject itemData = itemArray.optJSONObject(i);
						item.fromJSON(itemData, payload);
						items.add(item);
					} catch (InstantiationException e) {
						// A failed instantiation skips only that element, so items can be shorter
						// than the array.
						KTLog.d("KTPaginator", "", e);
					} catch (IllegalAccessException e) {
						KTLog.d("KTPaginator", "", e);
					}
				}
			}

		}

	}

}
