/*
 * A read-only reward entry: createFromJSON makes an empty item and fills it through fromJSON, the
 * only place its fields are set.
 */
package com.elmetia.open;

import com.elmetia.model.ItemModel;

import org.json.JSONObject;

/**
 * One reward entry handed to the game: its type id, count, name and icon.
 */
public class KTRewardItem implements ItemModel {

	private int typeId;

	private int value;

	private String name;

	private String icon;

	public static KTRewardItem createFromJSON(JSONObject json) {
		KTRewardItem item = new KTRewardItem();
		item.fromJSON(json, null);
		return item;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	@Override
	public void fromJSON(JSONObject json, String payload) {
		// A null object leaves the fields at 0, 0, null, null.
		if (json != null) {
			typeId = json.optInt("type_id");
			value = json.optInt("value");
			name = json.optString("name");
			// Missing keys read as 0 or "", e.g. {"type_id":3,"value":50} gives an empty name and
			// icon.
			icon = json.optString("icon_url");
		}
	}
}
