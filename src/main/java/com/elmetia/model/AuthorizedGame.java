/*
 * A game entry with id, icon and url. fromJSON reads it from the object that JsonUtils.findObject
 * returns for the category and item, and sets nothing when that result is null; gameId serves as
 * the key.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.lanvotec.util.JsonUtils;
import com.elmetia.model.Identifiable;

public class AuthorizedGame implements Identifiable, ItemModel {
	public String gameId;
	public String icon;
	public String url;

	@Override
	public String getKey() {
		return gameId;
	}

	@Override
	public void fromJSON(JSONObject item, String category) {

		item = JsonUtils.findObject(category, item);
		if (item != null) {
			gameId = item.optString("game_id");
			icon = item.optString("icon");
			url = item.optString("url");

		}
	}
}
