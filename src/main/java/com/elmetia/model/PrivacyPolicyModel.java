/*
 * Holds the privacy policy text from the "content" key; a null item leaves it unchanged.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class PrivacyPolicyModel implements Identifiable, ItemModel {
	public String content;
	
	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject item, String category) {
		if(item != null){
			content = item.optString("content");
		}
	}

}
