/*
 * A reply to a topic, parsed by fromJSON or parse, with its creator, image URLs, counts and an
 * optional embedded Topic.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class TopicReply implements Identifiable, ItemModel {

  public long replyId;
  public long topicId;
  public int liked;
  public CheckableItem creator;
  public ArrayList<String> images;
  public String content;
  public long createTime;
  public Topic topic;
  public int likeCount;
  public int dislikeCount;
  public int reported;

  public TopicReply() {

  }

  public static final TopicReply parse(JSONObject json) {
    TopicReply result = new TopicReply();
    result.fromJSON(json, null);
    return result;
  }

  @Override
  public String getKey() {
    return String.valueOf(replyId);
  }

  @Override
  public void fromJSON(JSONObject item, String category) {
    // A null item leaves every field unchanged; missing keys give 0 or "".
    if (item != null) {
      replyId = item.optLong("reply_id");
      topicId = item.optLong("topic_id");
      content = item.optString("content");
      JSONObject creatorObject = item.optJSONObject("creator");
      if (creatorObject != null) {

        creator = CheckableItem.parse(creatorObject);
      }
      // Unlike Topic, the seconds value is converted in place, so createTime ends up in
      // milliseconds, for example 1600 becomes 1600000.
      createTime = item.optLong("create_time");
      createTime *= 1000;
      likeCount = item.optInt("like_count");
      dislikeCount = item.optInt("dislike_count");
      // images is rebuilt on every call and is empty when the array is missing. Every element must
      // be an object, because imageObj is dereferenced.
      JSONArray array = item.optJSONArray("images");
      int length = array == null ? 0 : array.length();
      images = new ArrayList<String>();
      for (int i = 0; i < length; i++) {
        JSONObject imageObj = array.optJSONObject(i);
        String url = imageObj.optString("url");
        images.add(url);
      }
      JSONObject topicObj = item.optJSONObject("topic");
      if (topicObj != null) {
        topic = Topic.parse(topicObj);
      }
      // liked and reported hold the raw integers, not booleans as in Topic.
      liked = item.optInt("is_liked");
      reported = item.optInt("is_reported");

    }
  }

}
