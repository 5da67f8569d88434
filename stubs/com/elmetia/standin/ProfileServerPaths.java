/*
 * Stand-in for the community server's profile lists (outside code), added to CommunityServer:
 * user/liker/list (the users who liked a user's topics) and user/topicfavorite/list (the topics a
 * user favourited). Both are read from the forum state of TopicServerPaths, so a like or a
 * favourite a run makes shows up here; the likers' profiles are TopicServerPaths' users. The other
 * profile paths live elsewhere: user/account/{profile,modifyprofile,resetpwd,bind_phone} in AccountPaths,
 * user/game/list in FriendServerPaths, user/topicfollow/list in TopicServerPaths.
 */
package com.elmetia.standin;

import com.elmetia.standin.CommunityServer.Call;
import com.elmetia.standin.CommunityServer.Handler;
import com.elmetia.standin.TopicServerPaths.TopicRec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileServerPaths {

    public static void addTo(final CommunityServer server, final TopicServerPaths topics) {
        // Newest like first: the topics are walked newest first. Paged by pageindex/pagesize.
        server.addPath("user/liker/list", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.param("user_id");
                Set<String> likers = new LinkedHashSet<String>();
                Map<String, Long> lastLike = new HashMap<String, Long>();
                synchronized (topics) {
                    for (TopicRec topic : newestFirst(topics)) {
                        if (topic.creator.equals(user)) {
                            likers.addAll(topic.likes);
                            for (String id : topic.likes) {
                                Long at = topic.likedAt.get(id);
                                if (at != null && (!lastLike.containsKey(id) || lastLike.get(id) < at)) {
                                    lastLike.put(id, at);
                                }
                            }
                        }
                    }
                }
                List<Object> list = new ArrayList<Object>();
                synchronized (topics) {
                    for (String id : likers) {
                        JSONObject profile = topics.users.get(id);
                        JSONObject liker = profile == null ? new JSONObject().put("user_id", id) : new JSONObject(profile.toString());
                        list.add(lastLike.containsKey(id) ? liker.put("last_like_date", lastLike.get(id)) : liker);
                    }
                }
                int size = Math.max(1, intParam(call, "pagesize", 15));
                return page("users", list, intParam(call, "pageindex", 0) * size, size);
            }
        });
        // Each topic as game/topic/detail answers it for the caller. Paged by cursor/count.
        server.addPath("user/topicfavorite/list", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.param("user_id");
                List<Object> list = new ArrayList<Object>();
                Handler detail = server.paths.get("game/topic/detail");
                synchronized (topics) {
                    for (TopicRec topic : newestFirst(topics)) {
                        if (topic.favorites.contains(user)) {
                            Call one = server.new Call(call.method, "game/topic/detail");
                            one.params.putAll(call.params);
                            one.params.put("topic_id", String.valueOf(topic.id));
                            list.add(detail.handle(one));
                        }
                    }
                }
                return page("topics", list, intParam(call, "cursor", 0), intParam(call, "count", 8));
            }
        });
    }

    private static List<TopicRec> newestFirst(TopicServerPaths topics) {
        List<TopicRec> list = new ArrayList<TopicRec>();
        for (int i = topics.topics.size() - 1; i >= 0; i--) {
            if (!topics.topics.get(i).deleted) {
                list.add(topics.topics.get(i));
            }
        }
        return list;
    }

    private static JSONObject page(String key, List<Object> list, int from, int count) throws Exception {
        from = Math.min(list.size(), Math.max(0, from));
        int to = Math.min(list.size(), from + Math.max(0, count));
        return new JSONObject().put(key, new JSONArray(list.subList(from, to))).put("total", list.size())
                .put("next_cursor", to < list.size() ? to : 0).put("time", System.currentTimeMillis() / 1000);
    }

    private static int intParam(Call call, String name, int def) {
        try {
            return Integer.parseInt(call.param(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
