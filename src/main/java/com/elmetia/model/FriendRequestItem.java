/*
 * A pending friend request keyed by its request id, with time fields, a request count and the
 * sender when present.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;

import org.json.JSONObject;

public class FriendRequestItem implements Identifiable, ItemModel {

    public String requestId;

    public long time;

    public String createAt;

    public int requestCount;

    public CheckableItem user;

    @Override
    public String getKey() {
        return requestId;
    }

    @Override
    public void fromJSON(JSONObject json, String payload) {
        // json must be non-null; it is read without a check.
        requestId = json.optString("request_id");
        createAt = json.optString("create_at");
        requestCount = json.optInt("request_count");
        time = json.optLong("time");

        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null) {
            user = CheckableItem.parse(userJson);
        }
    }

}
