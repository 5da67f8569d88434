/*
 * Stand-in for the community server's forum paths (outside code), added to CommunityServer:
 * game/topic/*, topic/reply/*, topic/vote, game/keyword/*, message/report/create,
 * user/topicfollow/list, game/user/list, game/user/popularlist and game/share/shared.
 * Topics, replies, likes, favourites, votes and reports live in memory, so what a run posts comes
 * back in the lists. Hot keywords and tips are the keywords searched so far. Uploaded images are
 * kept in the server's `files` (their urls name this server); a share reward becomes a reward
 * message in `msgbox` when it is set. Topped topics, votes and share rewards have no
 * client path that makes them: a run sets them on a TopicRec (topped, voteOptions, shareReward).
 * Error codes: 150101 not logged in (CommunityServer), 150102 empty topic, 150103 no such topic
 * (deleted), 150104 no such reply, 150105 not the author, 150106 voted already.
 */
package com.elmetia.standin;

import com.elmetia.standin.CommunityServer.ApiError;
import com.elmetia.standin.CommunityServer.Call;
import com.elmetia.standin.CommunityServer.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicServerPaths {

    public static class ReplyRec {
        public long id;
        public long topicId;
        public String creator;
        public String content;
        public long createTime;
        public List<String> images = new ArrayList<String>();
        public Set<String> likes = new HashSet<String>();
    }

    public static class TopicRec {
        public long id;
        public String creator;
        public int category;
        public String content;
        public long createTime;
        public boolean topped;
        public boolean locked;
        public boolean deleted;
        public List<String> images = new ArrayList<String>();
        public List<ReplyRec> replies = new ArrayList<ReplyRec>();
        public Set<String> likes = new HashSet<String>();
        /** user -> when (seconds) the user last liked the topic. */
        public Map<String, Long> likedAt = new HashMap<String, Long>();
        public Set<String> favorites = new HashSet<String>();
        /** Vote options ({desc, icon_url}); null: the topic has no vote (style 1 when it has). */
        public JSONArray voteOptions;
        /** 1: one option, 2: several. */
        public int voteType = 1;
        /** Seconds the vote stays open. */
        public int voteDuration;
        /** user -> the 1-based option ids voted. */
        public Map<String, List<Integer>> votes = new HashMap<String, List<Integer>>();
        /** {icon_url, duration, contents: [{type_id, value, name, icon_url}]}; null: no reward. */
        public JSONObject shareReward;
    }

    /** user id -> profile ({user_id, nickname, head_url, ...}); creators are looked up here. */
    public Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    public final List<TopicRec> topics = new ArrayList<TopicRec>();
    /** {type, type_id, rtype, user} for every report. */
    public final List<JSONObject> reports = new ArrayList<JSONObject>();
    /** keyword -> times searched. */
    public final Map<String, Integer> searches = new LinkedHashMap<String, Integer>();
    /** "user topic" -> the reward message id a share got. */
    public final Map<String, String> shareRewards = new HashMap<String, String>();
    /** Where a share's reward goes as a message, to be claimed through game/rewards/request (null: kept here only). */
    public MsgboxServerPaths msgbox;

    private final CommunityServer server;
    private long nextId = 1;

    private TopicServerPaths(CommunityServer server) {
        this.server = server;
    }

    public static TopicServerPaths addTo(CommunityServer server) {
        final TopicServerPaths t = new TopicServerPaths(server);
        t.add("game/topic/create", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                if (call.param("content") == null || call.param("content").trim().length() == 0) {
                    if (!call.files.containsKey("images0")) {
                        throw new ApiError(150102, "The topic is empty");
                    }
                }
                TopicRec topic = t.addTopic(user, intParam(call, "category"), call.param("content"));
                t.addImages(call, topic.images);
                return t.topicJson(topic, topic.creator);
            }
        });
        t.add("game/topic/list", new Handler() {
            public Object handle(Call call) throws Exception {
                int category = intParam(call, "category");
                boolean excludeTopped = "1".equals(call.param("exclude_topped"));
                List<TopicRec> list = new ArrayList<TopicRec>();
                for (TopicRec topic : t.live()) {
                    if ((category == 0 || topic.category == category) && !(excludeTopped && topic.topped)) {
                        list.add(topic);
                    }
                }
                return t.page(call, list, "topics", true);
            }
        });
        t.add("game/topic/list/topped", new Handler() {
            public Object handle(Call call) throws Exception {
                int category = intParam(call, "category");
                List<TopicRec> list = new ArrayList<TopicRec>();
                for (TopicRec topic : t.live()) {
                    if (topic.topped && (category == 0 || topic.category == category)) {
                        list.add(topic);
                    }
                }
                return t.page(call, list, "topics", false);
            }
        });
        t.add("game/topic/search", new Handler() {
            public Object handle(Call call) throws Exception {
                String keyword = required(call, "keyword").trim();
                Integer count = t.searches.get(keyword);
                t.searches.put(keyword, count == null ? 1 : count + 1);
                int category = intParam(call, "category");
                List<TopicRec> list = new ArrayList<TopicRec>();
                for (TopicRec topic : t.live()) {
                    if ((category == 0 || topic.category == category) && topic.content.toLowerCase().contains(keyword.toLowerCase())) {
                        list.add(topic);
                    }
                }
                return t.page(call, list, "topics", true);
            }
        });
        t.add("game/topic/summaries", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.userId();
                JSONArray summaries = new JSONArray();
                for (String id : required(call, "topic_ids").split(",")) {
                    TopicRec topic = t.findTopic(id.trim(), false);
                    if (topic == null) {
                        continue;
                    }
                    JSONArray replies = new JSONArray();
                    int from = Math.max(0, topic.replies.size() - 3);
                    for (int i = from; i < topic.replies.size(); i++) {
                        replies.put(t.replyJson(topic.replies.get(i), user));
                    }
                    summaries.put(new JSONObject().put("topic_id", topic.id).put("is_liked", flag(topic.likes, user))
                            .put("is_favorited", flag(topic.favorites, user)).put("replies", replies));
                }
                return new JSONObject().put("summaries", summaries);
            }
        });
        t.add("game/topic/detail", new Handler() {
            public Object handle(Call call) throws Exception {
                return t.topicJson(t.findTopic(call.param("topic_id"), true), call.userId());
            }
        });
        t.add("game/topic/delete", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                TopicRec topic = t.findTopic(call.param("topic_id"), true);
                if (!user.equals(topic.creator)) {
                    throw new ApiError(150105, "Not the author");
                }
                topic.deleted = true;
                return new JSONObject().put("topics", new JSONArray());
            }
        });
        t.add("game/topic/like", t.toggle(true, true));
        t.add("game/topic/like/delete", t.toggle(true, false));
        t.add("game/topic/favorite", t.toggle(false, true));
        t.add("game/topic/favorite/delete", t.toggle(false, false));
        t.add("topic/reply/list", new Handler() {
            public Object handle(Call call) throws Exception {
                TopicRec topic = t.findTopic(call.param("topic_id"), true);
                String user = call.userId();
                long time = longParam(call, "time");
                List<ReplyRec> list = new ArrayList<ReplyRec>();
                for (ReplyRec reply : topic.replies) {
                    if (time <= 0 || reply.createTime <= time) {
                        list.add(reply);
                    }
                }
                int size = Math.max(1, intParam(call, "pagesize"));
                int from = Math.min(list.size(), intParam(call, "pageindex") * size);
                JSONArray replies = new JSONArray();
                for (ReplyRec reply : list.subList(from, Math.min(list.size(), from + size))) {
                    replies.put(t.replyJson(reply, user));
                }
                return new JSONObject().put("topic_id", String.valueOf(topic.id)).put("replies", replies)
                        .put("total", list.size()).put("time", time > 0 ? time : now());
            }
        });
        t.add("topic/reply/create", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                TopicRec topic = t.findTopic(call.param("topic_id"), true);
                ReplyRec reply = t.addReply(topic, user, call.param("content"));
                t.addImages(call, reply.images);
                return new JSONObject().put("topic_id", String.valueOf(topic.id))
                        .put("replies", new JSONArray().put(t.replyJson(reply, user))).put("total", topic.replies.size());
            }
        });
        t.add("topic/reply/delete", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                TopicRec topic = t.findTopic(call.param("topic_id"), true);
                ReplyRec reply = t.findReply(topic, call.param("reply_id"));
                if (!user.equals(reply.creator) && !user.equals(topic.creator)) {
                    throw new ApiError(150105, "Not the author");
                }
                topic.replies.remove(reply);
                return null;
            }
        });
        Handler likeReply = new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                ReplyRec reply = t.findReply(t.findTopic(call.param("topic_id"), true), call.param("reply_id"));
                if (call.path.endsWith("delete")) {
                    reply.likes.remove(user);
                } else {
                    reply.likes.add(user);
                }
                return null;
            }
        };
        t.add("topic/reply/like", likeReply);
        t.add("topic/reply/like/delete", likeReply);
        t.add("topic/vote", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                TopicRec topic = t.findTopic(call.param("topic_id"), true);
                if (topic.voteOptions == null) {
                    throw new ApiError(800001, "No vote");
                }
                if (topic.votes.containsKey(user)) {
                    throw new ApiError(150106, "Already voted");
                }
                List<Integer> ids = new ArrayList<Integer>();
                for (String id : required(call, "ids").split(",")) {
                    int n = Integer.parseInt(id.trim());
                    if (n < 1 || n > topic.voteOptions.length()) {
                        throw new ApiError(800001, "No option " + n);
                    }
                    ids.add(n);
                }
                if (ids.size() > 1 && topic.voteType != 2) {
                    throw new ApiError(800001, "One option only");
                }
                topic.votes.put(user, ids);
                return t.voteJson(topic, user);
            }
        });
        t.add("message/report/create", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                String type = required(call, "type");
                TopicRec topic = null;
                if (type.equals("1")) {
                    topic = t.findTopic(call.param("type_id"), true);
                } else if (type.equals("3")) {
                    for (TopicRec each : t.live()) {
                        for (ReplyRec reply : each.replies) {
                            if (String.valueOf(reply.id).equals(call.param("type_id"))) {
                                topic = each;
                            }
                        }
                    }
                    if (topic == null) {
                        throw new ApiError(150104, "No such reply");
                    }
                }
                t.reports.add(new JSONObject().put("type", type).put("type_id", call.param("type_id"))
                        .put("rtype", call.param("rtype")).put("user", user));
                return null;
            }
        });
        // The topics a user takes part in (posted or replied to), newest first, each with its last reply.
        t.add("user/topicfollow/list", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = required(call, "user_id");
                List<TopicRec> list = new ArrayList<TopicRec>();
                for (TopicRec topic : t.live()) {
                    boolean replied = false;
                    for (ReplyRec reply : topic.replies) {
                        replied |= user.equals(reply.creator);
                    }
                    if (replied || user.equals(topic.creator)) {
                        list.add(topic);
                    }
                }
                return t.page(call, list, "topics", false);
            }
        });
        t.add("game/user/list", new Handler() {
            public Object handle(Call call) throws Exception {
                List<JSONObject> list = new ArrayList<JSONObject>(t.users.values());
                int size = Math.max(1, intParam(call, "pagesize"));
                int from = Math.min(list.size(), intParam(call, "pageindex") * size);
                JSONArray users = new JSONArray();
                for (JSONObject user : list.subList(from, Math.min(list.size(), from + size))) {
                    users.put(t.userJson(user.optString("user_id")));
                }
                return new JSONObject().put("users", users).put("total", list.size()).put("time", now());
            }
        });
        // Users whose topics got likes, most liked first.
        t.add("game/user/popularlist", new Handler() {
            public Object handle(Call call) throws Exception {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (String id : t.users.keySet()) {
                    JSONObject user = t.userJson(id);
                    if (user.optInt("be_liked_count") > 0) {
                        list.add(user);
                    }
                }
                Collections.sort(list, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return b.optInt("be_liked_count") - a.optInt("be_liked_count");
                    }
                });
                return new JSONObject().put("users", new JSONArray(list)).put("total", list.size());
            }
        });
        t.add("game/keyword/hots", new Handler() {
            public Object handle(Call call) throws Exception {
                List<String> keywords = new ArrayList<String>(t.searches.keySet());
                Collections.sort(keywords, new Comparator<String>() {
                    public int compare(String a, String b) {
                        return t.searches.get(b) - t.searches.get(a);
                    }
                });
                JSONArray hots = new JSONArray();
                for (String keyword : keywords.subList(0, Math.min(keywords.size(), Math.max(0, intParam(call, "count"))))) {
                    hots.put(new JSONObject().put("type", "keyword").put("keyword", keyword));
                }
                return new JSONObject().put("hots", hots);
            }
        });
        t.add("game/keyword/tips", new Handler() {
            public Object handle(Call call) throws Exception {
                String keyword = required(call, "keyword").trim().toLowerCase();
                JSONArray tips = new JSONArray();
                for (String searched : t.searches.keySet()) {
                    if (tips.length() < intParam(call, "count") && searched.toLowerCase().contains(keyword)) {
                        tips.put(searched);
                    }
                }
                return new JSONObject().put("tips", tips);
            }
        });
        // A share of a topic with a share reward gets the reward, as one message per user and topic
        // (the same message for every later report of that share).
        t.add("game/share/shared", new Handler() {
            public Object handle(Call call) throws Exception {
                TopicRec topic = t.findTopic(call.param("topic_id"), true);
                JSONObject answer = new JSONObject().put("has_reward", 0);
                if (topic.shareReward != null) {
                    String key = call.userId() + " " + topic.id;
                    String msgId = t.shareRewards.get(key);
                    if (msgId == null) {
                        if (t.msgbox == null) {
                            msgId = "share" + t.nextId++;
                        } else {
                            synchronized (t.msgbox) {
                                msgId = t.msgbox.addMessage("reward", "Share reward", topic.content).getString("msg_id");
                                t.msgbox.rewards.put(msgId, topic.shareReward.optJSONArray("contents"));
                            }
                        }
                        t.shareRewards.put(key, msgId);
                    }
                    answer.put("has_reward", 1).put("reward", new JSONObject().put("msg_id", msgId)
                            .put("contents", topic.shareReward.optJSONArray("contents")));
                }
                return answer;
            }
        });
        return t;
    }

    /** A new topic, as game/topic/create makes it. */
    public synchronized TopicRec addTopic(String creator, int category, String content) {
        TopicRec topic = new TopicRec();
        topic.id = nextId++;
        topic.creator = creator;
        topic.category = category;
        topic.content = content == null ? "" : content;
        topic.createTime = now();
        topics.add(topic);
        return topic;
    }

    /** A new reply, as topic/reply/create makes it. */
    public synchronized ReplyRec addReply(TopicRec topic, String creator, String content) {
        ReplyRec reply = new ReplyRec();
        reply.id = nextId++;
        reply.topicId = topic.id;
        reply.creator = creator;
        reply.content = content == null ? "" : content;
        reply.createTime = now();
        topic.replies.add(reply);
        return reply;
    }

    /** Every handler runs under this object's lock, so the state needs no other guard. */
    private void add(String path, final Handler handler) {
        server.addPath(path, new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (TopicServerPaths.this) {
                    return handler.handle(call);
                }
            }
        });
    }

    private Handler toggle(final boolean like, final boolean on) {
        return new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                TopicRec topic = findTopic(call.param("topic_id"), true);
                Set<String> set = like ? topic.likes : topic.favorites;
                if (on) {
                    set.add(user);
                    if (like) {
                        topic.likedAt.put(user, System.currentTimeMillis() / 1000);
                    }
                } else {
                    set.remove(user);
                }
                return new JSONObject().put("topics", new JSONArray().put(topicJson(topic, user)));
            }
        };
    }

    /** Live topics, newest first. */
    private List<TopicRec> live() {
        List<TopicRec> list = new ArrayList<TopicRec>();
        for (int i = topics.size() - 1; i >= 0; i--) {
            if (!topics.get(i).deleted) {
                list.add(topics.get(i));
            }
        }
        return list;
    }

    /** One page (pageindex, pagesize) of topics made before `time` (the first page's time). */
    private JSONObject page(Call call, List<TopicRec> list, String key, boolean typed) throws Exception {
        long time = longParam(call, "time");
        List<TopicRec> shown = new ArrayList<TopicRec>();
        for (TopicRec topic : list) {
            if (time <= 0 || topic.createTime <= time) {
                shown.add(topic);
            }
        }
        int size = call.param("pagesize") == null ? 15 : Math.max(1, intParam(call, "pagesize"));
        int from = Math.min(shown.size(), intParam(call, "pageindex") * size);
        JSONArray items = new JSONArray();
        for (TopicRec topic : shown.subList(from, Math.min(shown.size(), from + size))) {
            JSONObject json = topicJson(topic, call.userId());
            if (typed) {
                json.put("type", "topic");
            }
            if (!topic.replies.isEmpty()) {
                json.put("last_reply", replyJson(topic.replies.get(topic.replies.size() - 1), call.userId()));
            }
            items.put(json);
        }
        return new JSONObject().put(key, items).put("total", shown.size()).put("time", time > 0 ? time : now());
    }

    private TopicRec findTopic(String id, boolean required) {
        for (TopicRec topic : topics) {
            if (!topic.deleted && String.valueOf(topic.id).equals(id)) {
                return topic;
            }
        }
        if (required) {
            throw new ApiError(150103, "The topic has been deleted");
        }
        return null;
    }

    private ReplyRec findReply(TopicRec topic, String id) {
        for (ReplyRec reply : topic.replies) {
            if (String.valueOf(reply.id).equals(id)) {
                return reply;
            }
        }
        throw new ApiError(150104, "The reply has been deleted");
    }

    private void addImages(Call call, List<String> urls) {
        for (int i = 0; call.files.containsKey("images" + i); i++) {
            urls.add(server.addFile(call.files.get("images" + i)));
        }
    }

    private JSONObject topicJson(TopicRec topic, String user) throws Exception {
        JSONObject json = new JSONObject().put("topic_id", topic.id).put("creator", userJson(topic.creator))
                .put("content", topic.content).put("create_time", topic.createTime).put("modify_time", topic.createTime)
                .put("topped", topic.topped ? 1 : 0).put("locked", topic.locked ? 1 : 0)
                .put("images", images(topic.images)).put("reply_count", topic.replies.size())
                .put("like_count", topic.likes.size()).put("favorite_count", topic.favorites.size())
                .put("is_liked", flag(topic.likes, user)).put("is_favorited", flag(topic.favorites, user))
                .put("share_url", server.getBaseUrl() + "topic/" + topic.id);
        if (topic.shareReward != null) {
            json.put("share_reward", topic.shareReward);
        }
        if (topic.voteOptions != null) {
            json.put("vote_data", voteJson(topic, user)).put("style_value", topic.votes.size()).put("style", 1)
                    .put("style_opts", new JSONObject().put("duration", topic.voteDuration));
        }
        return json;
    }

    private JSONObject voteJson(TopicRec topic, String user) throws Exception {
        List<Integer> mine = topic.votes.get(user);
        JSONArray counters = new JSONArray();
        for (int i = 1; i <= topic.voteOptions.length(); i++) {
            int count = 0;
            for (List<Integer> ids : topic.votes.values()) {
                count += ids.contains(i) ? 1 : 0;
            }
            counters.put(new JSONObject().put("count", count).put("select", mine != null && mine.contains(i) ? 1 : 0));
        }
        return new JSONObject().put("topic_id", topic.id).put("total", topic.votes.size()).put("type", topic.voteType)
                .put("voted", mine != null ? 1 : 0).put("counters", counters).put("options", topic.voteOptions);
    }

    private JSONObject replyJson(ReplyRec reply, String user) throws Exception {
        return new JSONObject().put("reply_id", reply.id).put("topic_id", reply.topicId).put("content", reply.content)
                .put("creator", userJson(reply.creator)).put("create_time", reply.createTime)
                .put("like_count", reply.likes.size()).put("is_liked", flag(reply.likes, user))
                .put("images", images(reply.images));
    }

    /** The profile kept in `users` (or just the id), with the counts the forum knows. */
    private JSONObject userJson(String id) throws Exception {
        JSONObject profile = users.get(id);
        return withCounts(profile == null ? new JSONObject().put("user_id", id) : profile);
    }

    /** A copy of a user's profile with the counts the forum knows for that user. */
    public synchronized JSONObject withCounts(JSONObject profile) throws Exception {
        String id = profile.getString("user_id");
        int topicCount = 0, replyCount = 0, liked = 0, favorites = 0;
        for (TopicRec topic : live()) {
            if (id.equals(topic.creator)) {
                topicCount++;
                liked += topic.likes.size();
            }
            favorites += topic.favorites.contains(id) ? 1 : 0;
            for (ReplyRec reply : topic.replies) {
                replyCount += id.equals(reply.creator) ? 1 : 0;
            }
        }
        return new JSONObject(profile.toString()).put("topic_count", topicCount).put("reply_count", replyCount)
                .put("be_liked_count", liked).put("favorite_count", favorites);
    }

    private static JSONArray images(List<String> urls) throws Exception {
        JSONArray array = new JSONArray();
        for (String url : urls) {
            array.put(new JSONObject().put("url", url));
        }
        return array;
    }

    private static int flag(Set<String> set, String user) {
        return user != null && set.contains(user) ? 1 : 0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int intParam(Call call, String name) {
        try {
            return Integer.parseInt(call.param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long longParam(Call call, String name) {
        try {
            return Long.parseLong(call.param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String required(Call call, String name) {
        String value = call.param(name);
        if (value == null || value.length() == 0) {
            throw new ApiError(800001, "Missing " + name);
        }
        return value;
    }
}
