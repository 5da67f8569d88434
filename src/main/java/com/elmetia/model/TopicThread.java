/*
 * Pairs a topic with its latest reply from one object: the object itself is parsed as a Topic, and
 * its last_reply member, when present, as a TopicReply.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class TopicThread implements Identifiable, ItemModel {

	public Topic topic;
	public TopicReply lastReply;

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject item, String category) {
		if (item != null) {
			topic = new Topic();
			topic.fromJSON(item, null);
			JSONObject replyObj = item.optJSONObject("last_reply");

			if (replyObj != null) {
				lastReply = new TopicReply();
				lastReply.fromJSON(replyObj, null);
			}
		}
	}

}
