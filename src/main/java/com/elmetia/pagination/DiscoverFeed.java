/*
 * Holds one discover response as three lists (topics, topic images and games), all filled by
 * fromJSON from the matching JSON arrays. Topics and topic images both go through Topic.parse, and
 * games go through GameItem.parse.
 */
package com.elmetia.pagination;

import com.elmetia.model.GameItem;
import com.elmetia.model.Topic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFeed implements DiscoverContent {
    private ArrayList<Topic> topics = new ArrayList<>();
    private ArrayList<Topic> topicImages = new ArrayList<>();
    private ArrayList<GameItem> games = new ArrayList<>();
    /**
     * The getters return the live lists, which the next fromJSON call clears and refills in place.
     */
    public ArrayList<Topic> getTopics(){
        return topics;
    }
    public ArrayList<Topic> getTopicImages(){
        return topicImages;
    }
    public ArrayList<GameItem> getGames(){
        return games;
    }
    @Override
    public void fromJSON(JSONObject json, String requestParams) {
        // Each list is cleared before it is refilled, so repeated calls replace rather than
        // append. A missing or non-array key leaves that list empty.
        topics.clear();
        JSONArray topicArr = json.optJSONArray("topics");
        int tolen = topicArr == null ? 0 : topicArr.length();
        for(int i=0; i<tolen; i++){
            Topic topic = Topic.parse(topicArr.optJSONObject(i));
            topics.add(topic);
        }
        topicImages.clear();
        JSONArray topicImageArr = json.optJSONArray("topic_images");
        int topicImageLen = topicImageArr == null ? 0 : topicImageArr.length();
        for(int i=0; i<topicImageLen; i++){
            Topic topic = Topic.parse(topicImageArr.optJSONObject(i));
            topicImages.add(topic);
        }
        games.clear();
        JSONArray gameArr = json.optJSONArray("games");
        int gamelen = gameArr == null ? 0 : gameArr.length();
        for(int i=0; i<gamelen; i++){
            GameItem gameItem = GameItem.parse(gameArr.optJSONObject(i));
            games.add(gameItem);
        }
    }
}
