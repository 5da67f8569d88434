/*
 * A reward bundle: an icon, a duration and reward items, each built by
 * KTRewardItem.createFromJSON.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardBundle implements Identifiable, ItemModel {

    public String iconUrl;

    public long duration;

    public ArrayList<ItemModel> rewards;

    /**
     * Builds a bundle with no payload. A null json gives a bundle whose fields are all unset,
     * including a null rewards list.
     */
    public static RewardBundle create(JSONObject json) {
        RewardBundle bundle = new RewardBundle();
        bundle.fromJSON(json, null);
        return bundle;
    }

    @Override
    public void fromJSON(JSONObject json, String payload) {
        if (json != null) {
            iconUrl = json.optString("icon_url");
            // Stored as given, without scaling.
            duration = json.optLong("duration");
            JSONArray jsonArray = json.optJSONArray("contents");
            int N = jsonArray == null? 0 : jsonArray.length();
            rewards = new ArrayList<ItemModel>();
            for (int i = 0; i < N; ++i) {
                JSONObject itemData = jsonArray.optJSONObject(i);
                // One reward is added per array slot, with null passed for non-object elements.
                rewards.add(KTRewardItem.createFromJSON(itemData));
            }
        }
    }

    @Override
    public String getKey() {
        return null;
    }
}
