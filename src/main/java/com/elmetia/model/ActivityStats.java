/*
 * Holds activity counts for one time value: fromJSON fills the five counters and the time from a
 * JSON object. Getters expose the time and three of the counts.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class ActivityStats implements Identifiable, ItemModel {

	private long time;

	private int topicReplyCount;// 直接回复帖子数量
	private int topicLikeCount;// 帖子点赞数量
	private int imageReplyCount; // 回复图片数量
	private int imageLikeCount; // 图片点赞数量
	private int replyLikeCount; // 回复点赞数量

	@Override
	public String getKey() {
		return null;
	}

	public long getTime() {
		return time;
	}

	public int getTopicReplyCount() {
		return topicReplyCount;
	}

	public int getTopicLikeCount() {
		return topicLikeCount;
	}

	public int getReplyLikeCount() {
		return replyLikeCount;
	}

	@Override
	public void fromJSON(JSONObject item, String category) {

		// A null item leaves every field at its earlier value, while a missing key sets that field
		// to 0 through optInt or optLong.
		if (item != null) {
			topicReplyCount = item.optInt("topic_reply_count");
			topicLikeCount = item.optInt("topic_like_count");
			imageReplyCount = item.optInt("image_reply_count");
			imageLikeCount = item.optInt("image_like_count");
			replyLikeCount = item.optInt("reply_like_count");
			time = item.optLong("time");
		}
	}
}
