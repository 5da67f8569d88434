/*
 * Parses a page of notices into items and tracks lastMsgId. The id comes from last_msg_id or, when
 * that is empty or "0", from the first parsed item.
 */
package com.elmetia.pagination;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.model.NoticeItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInformPagination extends FriendListData {
    public String lastMsgId;

    public GameInformPagination(String itemsKey, Class itemClass) {
        super(itemsKey, itemClass);
    }

    @Override
    public void fromJSON(JSONObject json, String requestParams){
        super.fromJSON(json, requestParams);

        // optString gives "" for a missing key, which the loop below treats the same as "0".
        lastMsgId = json.optString("last_msg_id");

        JSONArray array = json.optJSONArray(arrayKey);
        int count = array == null ? 0 : array.length();

        items = new ArrayList<ItemModel>();
        for (int i = 0; i < count; i++) {
            if (itemClass != null && ItemModel.class.isAssignableFrom(itemClass)) {
                try {
                    ItemModel item = (ItemModel) itemClass.newInstance();
                    item.fromJSON(array.optJSONObject(i), requestParams);
                    items.add(item);
                    // Only the element at index 0 can supply the fallback, and it must be a
                    // NoticeItem or the cast throws ClassCastException. For example, last_msg_id
                    // "0" with a first notice whose msgId is "57" leaves lastMsgId as "57".
                    if(i==0 && (TextUtils.isEmpty(lastMsgId) || "0".equals(lastMsgId))){
                        lastMsgId = ((NoticeItem)item).msgId;
                    }
                } catch (InstantiationException e) {
                    KTLog.d("KTGameInformPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTGameInformPagination", "", e);
                }
            }
        }
    }
}
