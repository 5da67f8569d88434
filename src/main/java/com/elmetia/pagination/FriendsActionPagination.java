/*
 * Parses a page of friend-action results, adding the required count, request id and target user id
 * to the inherited list data. getTotal reports one extra entry when requireCount divides the item
 * count.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActionPagination extends FriendListData {
	public int requireCount;
	public String requestId;
	public String targetUserId;
	
	public FriendsActionPagination(String itemsKey, Class itemClass) {
		super(itemsKey, itemClass);
		
	}
	
	/**
	 * Reports one extra slot when the loaded item count is an exact multiple of requireCount, e.g. 20 loaded
	 * with requireCount 10 gives items.size() + 1. A requireCount of 0 throws ArithmeticException.
	 */
	@Override
	public int getTotal() {
		if (getItemCount() % requireCount == 0) {
			return items.size() + 1;
		} else {
			return items.size();
		}
	}
	
	@Override
	public void fromJSON(JSONObject json, String url) {
		super.fromJSON(json, url);
		
		// A missing require_count reads as 0, which makes getTotal throw until a response supplies
		// a value.
		requireCount = json.optInt("require_count");
		requestId = json.optString("request_id");
		targetUserId = json.optString("target_user_id");
		
		JSONArray array = json.optJSONArray(arrayKey);
        int count = array == null ? 0 : array.length();
        
        // Items are rebuilt from scratch on each call. An element is skipped when itemClass is
        // absent, is not an ItemModel, or fails reflective instantiation, and the failure is only
        // logged.
        items = new ArrayList<ItemModel>();
        for (int i = 0; i < count; i++) {
            if (itemClass != null && ItemModel.class.isAssignableFrom(itemClass)) {
                try {
                    ItemModel item = (ItemModel) itemClass.newInstance();
                    item.fromJSON(array.optJSONObject(i), url);
                    items.add(item);
                } catch (InstantiationException e) {
                    KTLog.d("KTFriendsActionPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTFriendsActionPagination", "", e);
                }
            }
        }
		
	}

}
