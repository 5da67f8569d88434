/*
 * One entry in a friend activity feed: an action type and time, plus the actor, topic and reply
 * when the JSON includes them.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;

import org.json.JSONObject;

public class FriendAction implements Identifiable, ItemModel {

    public String type;

    public String createTime;

    public CheckableItem actor; // user data

    public Topic topic;

    public TopicReply reply;

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json, String payload) {
        // json must be non-null; it is read without a check.
        type = json.optString("type");
        createTime = json.optString("create_time");
        JSONObject userData = json.optJSONObject("actor");
        // Each nested object is parsed only when present, so an absent one leaves that field null
        // on a fresh instance.
        if (userData != null) {
            actor = CheckableItem.parse(userData);
        }
        JSONObject topicData = json.optJSONObject("topic");
        if (topicData != null) {
        	topic = Topic.parse(topicData);
        }
        JSONObject replyData = json.optJSONObject("reply");
        if (replyData != null) {
        	reply = TopicReply.parse(replyData);
        }
    }

}
