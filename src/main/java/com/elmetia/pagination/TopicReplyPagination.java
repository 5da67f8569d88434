/*
 * Parses a page of topic replies, recording the topic id alongside the inherited list data and
 * rebuilding items reflectively from itemClass.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicReplyPagination extends FriendListData {
    public String topicId;

    public TopicReplyPagination(String itemsKey, Class itemClass) {
        super(itemsKey, itemClass);
    }

    @Override
    public void fromJSON(JSONObject json, String requestParams) {
        super.fromJSON(json, requestParams);

        // A missing topic_id yields "" through optString rather than null.
        topicId = json.optString("topic_id");

        JSONArray array = json.optJSONArray(arrayKey);
        int count = array == null ? 0 : array.length();

        // The list is replaced on every call. An element is dropped when itemClass is null, is not
        // an ItemModel, or cannot be created through its no-argument constructor, and the drop is
        // only recorded in a debug log.
        items = new ArrayList<ItemModel>();
        for (int i = 0; i < count; i++) {
            if (itemClass != null && ItemModel.class.isAssignableFrom(itemClass)) {
                try {
                    ItemModel item = (ItemModel) itemClass.newInstance();
                    item.fromJSON(array.optJSONObject(i), requestParams);
                    items.add(item);
                } catch (InstantiationException e) {
                    KTLog.d("KTTopicReplyPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTTopicReplyPagination", "", e);
                }
            }
        }
    }
}
