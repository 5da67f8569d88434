/*
 * Reward state for a game, read from the object that JsonUtils.findObject returns for the category
 * and item. Each element of reward.contents becomes an ItemModel through
 * KTRewardItem.createFromJSON, in array order.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonUtils;
import com.elmetia.model.Identifiable;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameReward implements Identifiable, ItemModel {

	public int gameId;

	public boolean hasReward;

	public ArrayList<ItemModel> rewards;

	public String msgId;

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject item, String category) {
		item = JsonUtils.findObject(category, item);
		if (item != null) {
			gameId = item.optInt("game_id");
			hasReward = item.optInt("has_reward") > 0;
			JSONObject rewardObj = item.optJSONObject("reward");
			// Without a "reward" object, msgId and rewards stay unset and rewards may be null. A
			// missing or empty contents array gives an empty list.
			if (rewardObj != null) {
				msgId = rewardObj.optString("msg_id");
				JSONArray array = rewardObj.optJSONArray("contents");
				int len = array == null ? 0 : array.length();
				ItemModel itemModel;
				rewards = new ArrayList<ItemModel>();
				for (int i = 0; i < len; i++) {
					JSONObject obj = array.optJSONObject(i);
					itemModel = KTRewardItem.createFromJSON(obj);
					rewards.add(itemModel);
				}
			}
		}
	}
}
