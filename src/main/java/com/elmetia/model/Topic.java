/*
 * A forum post model built from JSON by fromJSON or parse. It nests a creator CheckableItem, share
 * options, a RewardBundle, a Duration of style options and a Vote. TopicState carries one topic's
 * per-user flags and replies and copies them onto a Topic with applyTo. Create and modify times
 * arrive in seconds and are kept both raw and multiplied by 1000 as milliseconds.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class Topic implements Identifiable, ItemModel {
  public long topicId;
  public String platform; // 话题来源平台
  public CheckableItem creator; // 话题创建者
  public String content; // 话题内容
  public ArrayList<String> images; // 话题相关图片
  public int likeCount; // 喜欢数
  public long createTime; // 话题创建时间
  public long createTimeMillis; // 话题创建毫秒时间
  public long modifyTime; // 话题修改时间
  public long modifyTimeMillis; // 话题修改毫秒时间
  public boolean topped; // 话题是否置顶
  public boolean locked; // 话题是否锁定
  public String shareTitle; // 话题分享标题
  public String shareSummary; // 话题分享内容概述
  public String shareImage; // 话题分享图片
  public String shareUrl;
  public int replyCount;
  public RewardBundle shareReward; // 分享奖励
  public int favoriteCount; // 话题被收藏的次数
  public boolean reported; // 当前用户是否已经将该话题举报
  public boolean liked; // 当前用户是否已经喜欢该话题
  public boolean favorited; // 当前用户是否已经收藏该话题
  public int style; // 帖子类型
  public int styleValue; // 帖子子类型的值
  public String url;
  public Duration styleOpts; // 帖子类型的参数
  public Vote vote; // 帖子投票消息
  public ArrayList<TopicReply> replies;
  
  public Topic() {

  }

  /**
   * Per-user state for one topic, keyed by topic id like Topic itself, so a state can be matched
   * to its topic.
   */
  public static class TopicState implements Identifiable, ItemModel {
    TopicState() {

    }
    public long topicId;
    boolean liked;
    boolean favorited;
    ArrayList<TopicReply> replies = null;

    /**
     * Overwrites all three fields, including replies, so a state parsed without a replies array
     * sets topic.replies to null.
     */
    public void applyTo(Topic topic) {
      topic.favorited = favorited;
      topic.liked = liked;
      topic.replies = replies;
    }

    @Override
    public String getKey() {
      return String.valueOf(topicId);
    }

    @Override
    public void fromJSON(JSONObject item, String category) {
      if (item != null) {
        topicId = item.optLong("topic_id");
        liked = (item.optInt("is_liked") > 0);
        favorited = (item.optInt("is_favorited") > 0);
        // replies stays null when the array is absent. An element that is not an object reaches
        // TopicReply.parse as null and becomes a reply with default fields.
        JSONArray array = item.optJSONArray("replies");
        if (array != null) {
          replies = new ArrayList<TopicReply>();
          TopicReply reply = null;
          for (int i = 0; i < array.length(); i++) {
            reply = new TopicReply();
            reply = TopicReply.parse(array.optJSONObject(i));
            replies.add(reply);
          }
        }

      }
    }
  }

  /**
   * Holds the duration value found in a topic's style_opts, read under the key stored in
   * durationKey.
   */
  public static class Duration implements Identifiable, ItemModel {
    final String durationKey = "duration";
    public int duration;

    public Duration() {

    }

    public static Duration parse(JSONObject json){
      Duration result = new Duration();
      result.fromJSON(json, null);
      return result;
    }

    @Override
    public String getKey() {
      return null;
    }
    @Override
    public void fromJSON(JSONObject item, String category) {
      if (item != null) {
        duration = item.optInt(durationKey);
      }

    }

  }

  /**
   * Builds a new Topic and fills it with fromJSON using a null category.
   */
  public static Topic parse(JSONObject json) {
    Topic result = new Topic();
    result.fromJSON(json, null);
    return result;
  }

  @Override
  public String getKey() {
    return String.valueOf(topicId);
  }

  /**
   * A null item changes nothing. creator, share fields, shareReward, styleOpts and vote are set
   * only when their objects are present, so on a reused instance they keep earlier values, while
   * images is rebuilt on every call.
   */
  @Override
  public void fromJSON(JSONObject item, String category) {
    if (item != null) {
      topicId = item.optLong("topic_id");
      // A topic_id of 0 or a missing one falls back to click_value, so {"click_value":42} gives
      // topicId 42.
      if(topicId==0){
        topicId = item.optLong("click_value");
      }
      platform = item.optString("platform");
      JSONObject creatorObj = item.optJSONObject("creator");
      if (creatorObj != null) {
        creator = CheckableItem.parse(creatorObj);
      }
      content = item.optString("content");
      likeCount = item.optInt("like_count");
      createTime = item.optLong("create_time");
      // For example, create_time 1600 gives createTimeMillis 1600000; modify time is converted the
      // same way.
      createTimeMillis = 1000 * createTime;
      modifyTime = item.optLong("modify_time");
      modifyTimeMillis = 1000 * modifyTime;
      topped = (item.optInt("topped") > 0);
      locked = (item.optInt("locked") > 0);
      url = item.optString("url");
      shareUrl = item.optString("share_url");
      JSONObject shareOptions = item.optJSONObject("share_options");
      if (shareOptions != null) {
        shareImage = shareOptions.optString("image_url");
        shareTitle = shareOptions.optString("title");
        shareSummary = shareOptions.optString("summary");

      }

      // Each images element must be an object because imageObj is dereferenced, and the loop's
      // local url shadows the field. With no images array, a non-empty url becomes the only image.
      JSONArray imagesArray = item.optJSONArray("images");
      images = new ArrayList<String>();
      if (imagesArray != null) {
        for (int i = 0; i < imagesArray.length(); i++) {
          JSONObject imageObj = imagesArray.optJSONObject(i);
          String url = imageObj.optString("url");
          images.add(url);
        }
      } else if (url.length() > 0) {
        images.add(url);
      }
      // Converted by RewardBundle.create only when share_reward is an object.
      JSONObject rewardBundleObj = item.optJSONObject("share_reward");
      if (rewardBundleObj != null) {
        shareReward = RewardBundle.create(rewardBundleObj);
      }

      replyCount = item.optInt("reply_count");
      favoriteCount = item.optInt("favorite_count");
      liked = (item.optInt("is_liked") > 0);
      reported = (item.optInt("is_reported") > 0);
      favorited = (item.optInt("is_favorited") > 0);
      style = item.optInt("style");
      styleValue = item.optInt("style_value");
      // Parsed into a Duration only when style_opts is an object; otherwise styleOpts keeps its
      // earlier value.
      JSONObject styleOpt = item.optJSONObject("style_opts");
      if(styleOpt!=null){
        styleOpts = Duration.parse(styleOpt);
      }
      JSONObject voteObj = item.optJSONObject("vote_data");
      if(voteObj!=null){
        vote = Vote.parse(voteObj);
      }
    }
  }

}
