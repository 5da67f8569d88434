/*
 * Holds the outcome of accepting a friendship request read from JSON. chatActive is true when
 * target_chat_active is above 0, and fromJSON does not set extra.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class FriendshipAcceptResult implements ItemModel {
	public boolean chatActive;
	public String targetUserId;
	public String requestId;
	public String extra;

	@Override
	public void fromJSON(JSONObject item, String category) {
		if (item != null) {
			this.chatActive = item.optInt("target_chat_active") > 0;
			this.targetUserId = item.optString("target_user_id");
			this.requestId = item.optString("request_id");
		}
	}

}
