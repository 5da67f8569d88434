/*
 * Stand-in for the community server's message-box, reward, redeem-code, home-page and games-store
 * paths (outside code), added to CommunityServer: game/msgbox/{latest, list, read, click, delete,
 * empty}, query/state/messages, game/rewards/request, game/redeem/{check, usage},
 * game/mainpage/content_v_1_3_4, game/store/content, game/message/promotion,
 * game/deeplink/request and game/user/randomlist, as GameApi and RedeemApi call them.
 * Messages, their rewards and topics, redeem codes, featured topics, games and promotions live in
 * memory: a run puts them there (addMessage, rewards, redeemCodes, ...) and what the client reads,
 * deletes, claims or redeems changes what later calls answer. Rewards come signed with the app
 * secret (appSecret; the client checks MD5(secret + time [+ redeem code] + pairs), pairs being
 * "type_id%3Dvalue" joined by "%26"). Error codes: 150301 unknown redeem code, 150302 code already
 * redeemed by the user, 150303 no such message, 150304 no rewards to claim.
 */
package com.elmetia.standin;

import com.elmetia.standin.CommunityServer.ApiError;
import com.elmetia.standin.CommunityServer.Call;
import com.elmetia.standin.CommunityServer.Handler;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgboxServerPaths {
    /** The shared secret rewards are signed with (the app's AppContext.getAppSecret()). */
    public String appSecret = System.getProperty("elmetia.app.secret", "");
    /** The message box, oldest first: msg_id, type, title, content, create_time, status, ... */
    public final List<JSONObject> messages = new ArrayList<JSONObject>();
    /** msg id -> reward items ({type_id, value, name, icon_url}) the message grants once. */
    public final Map<String, JSONArray> rewards = new HashMap<String, JSONArray>();
    /** msg id -> the topic a click on the message opens. */
    public final Map<String, JSONObject> topics = new HashMap<String, JSONObject>();
    /** msg id -> the promotion ({title, description, icon_url, download_url}) of the message. */
    public final Map<String, JSONObject> promotions = new HashMap<String, JSONObject>();
    /** msg ids whose rewards were claimed. */
    public final Set<String> claimed = new HashSet<String>();
    /** redeem code -> reward items. */
    public final Map<String, JSONArray> redeemCodes = new HashMap<String, JSONArray>();
    /** "user code" for every redemption. */
    public final Set<String> redeemed = new HashSet<String>();
    /** user id -> that user's activity counters (query/state/messages). */
    public final Map<String, JSONObject> activity = new HashMap<String, JSONObject>();
    /** The home page's topics (banners first) and the games of the home page and the store. */
    public final List<JSONObject> featuredTopics = new ArrayList<JSONObject>();
    public final List<JSONObject> games = new ArrayList<JSONObject>();

    private final CommunityServer server;
    private int nextId = 1;

    private MsgboxServerPaths(CommunityServer server) {
        this.server = server;
    }

    /** A new unread message at the top of the box; a run may put more fields into it. */
    public synchronized JSONObject addMessage(String type, String title, String content) throws Exception {
        JSONObject message = new JSONObject().put("msg_id", String.valueOf(nextId++)).put("type", type)
                .put("title", title).put("content", content).put("create_time", System.currentTimeMillis() / 1000)
                .put("status", "0").put("alert_level", 0).put("clicked", 0);
        messages.add(message);
        return message;
    }

    /** MD5(secret + text + pairs) in lower-case hex, as GameRewardsPagination checks it. */
    public String sign(String text, JSONArray items) throws Exception {
        StringBuilder pairs = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            pairs.append(i == 0 ? "" : "%26").append(item.optInt("type_id")).append("%3D").append(item.optInt("value"));
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest((appSecret + text + pairs).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static MsgboxServerPaths addTo(CommunityServer server) {
        final MsgboxServerPaths m = new MsgboxServerPaths(server);
        // Messages newer than last_msg_id, newest first.
        server.addPath("game/msgbox/latest", new Handler() {
            public Object handle(Call call) throws Exception {
                long last = longParam(call, "last_msg_id");
                JSONArray list = new JSONArray();
                String newest = "0";
                synchronized (m) {
                    for (int i = m.messages.size() - 1; i >= 0; i--) {
                        JSONObject message = m.messages.get(i);
                        if (Long.parseLong(message.getString("msg_id")) > last) {
                            list.put(message);
                            if ("0".equals(newest)) {
                                newest = message.getString("msg_id");
                            }
                        }
                    }
                }
                return new JSONObject().put("contents", list).put("last_msg_id", newest);
            }
        });
        // Newest first; last_msg_id 0 is the first page, else the page after that id.
        server.addPath("game/msgbox/list", new Handler() {
            public Object handle(Call call) throws Exception {
                long after = longParam(call, "last_msg_id");
                int size = (int) longParam(call, "pagesize");
                JSONArray list = new JSONArray();
                String cursor = "0";
                synchronized (m) {
                    for (int i = m.messages.size() - 1; i >= 0 && list.length() < size; i--) {
                        JSONObject message = m.messages.get(i);
                        if (after == 0 || Long.parseLong(message.getString("msg_id")) < after) {
                            list.put(message);
                            cursor = message.getString("msg_id");
                        }
                    }
                    return new JSONObject().put("contents", list).put("total", m.messages.size())
                            .put("next_cursor", Long.parseLong(cursor)).put("next_cursor_str", cursor);
                }
            }
        });
        server.addPath("game/msgbox/read", new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (m) {
                    for (String id : required(call, "msg_ids").split(",")) {
                        JSONObject message = m.find(id.trim());
                        if (message != null && "0".equals(message.getString("status"))) {
                            message.put("status", "1");
                        }
                    }
                }
                return new JSONObject().put("contents", new JSONArray());
            }
        });
        // Marks the message clicked; answers the topic it opens (an empty object when none).
        server.addPath("game/msgbox/click", new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (m) {
                    String id = required(call, "msg_id");
                    m.get(id).put("clicked", 1);
                    JSONObject topic = m.topics.get(id);
                    return topic == null ? new JSONObject() : topic;
                }
            }
        });
        server.addPath("game/msgbox/delete", new Handler() {
            public Object handle(Call call) throws Exception {
                call.requireUser();
                synchronized (m) {
                    m.messages.remove(m.get(required(call, "msg_id")));
                }
                return null;
            }
        });
        server.addPath("game/msgbox/empty", new Handler() {
            public Object handle(Call call) throws Exception {
                call.requireUser();
                synchronized (m) {
                    m.messages.clear();
                }
                return null;
            }
        });
        server.addPath("query/state/messages", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                synchronized (m) {
                    JSONObject counts = m.activity.get(user);
                    JSONObject answer = counts == null ? new JSONObject() : new JSONObject(counts.toString());
                    return answer.put("time", System.currentTimeMillis() / 1000);
                }
            }
        });
        // A message's rewards, once; signed over the answer's time.
        server.addPath("game/rewards/request", new Handler() {
            public Object handle(Call call) throws Exception {
                call.requireUser();
                synchronized (m) {
                    String id = required(call, "msg_id");
                    JSONObject message = m.get(id);
                    JSONArray items = m.rewards.get(id);
                    if (items == null || m.claimed.contains(id)) {
                        throw new ApiError(150304, "No rewards to claim");
                    }
                    m.claimed.add(id);
                    message.put("status", "2");
                    String time = String.valueOf(System.currentTimeMillis() / 1000);
                    return new JSONObject().put("msg_id", id).put("contents", items).put("time", Long.parseLong(time))
                            .put("signature", m.sign(time, items));
                }
            }
        });
        server.addPath("game/redeem/check", new Handler() {
            public Object handle(Call call) throws Exception {
                String code = required(call, "redeem_code");
                synchronized (m) {
                    return new JSONObject().put("redeem_code", code).put("contents", m.codeRewards(code));
                }
            }
        });
        // Signed over the client's time and the code.
        server.addPath("game/redeem/usage", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                String code = required(call, "redeem_code");
                String time = required(call, "time");
                synchronized (m) {
                    JSONArray items = m.codeRewards(code);
                    if (!m.redeemed.add(user + " " + code)) {
                        throw new ApiError(150302, "Redeem code already used");
                    }
                    return new JSONObject().put("redeem_code", code).put("contents", items)
                            .put("signature", m.sign(time + code, items));
                }
            }
        });
        // Up to 5 featured topics as banners, the featured topics with images, and the games.
        server.addPath("game/mainpage/content_v_1_3_4", new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (m) {
                    JSONArray banners = new JSONArray();
                    JSONArray images = new JSONArray();
                    for (JSONObject topic : m.featuredTopics) {
                        if (banners.length() < 5) {
                            banners.put(topic);
                        }
                        JSONArray topicImages = topic.optJSONArray("images");
                        if (topicImages != null && topicImages.length() > 0) {
                            images.put(topic);
                        }
                    }
                    return new JSONObject().put("topics", banners).put("topic_images", images)
                            .put("games", new JSONArray(m.games));
                }
            }
        });
        server.addPath("game/store/content", new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (m) {
                    return new JSONObject().put("games", new JSONArray(m.games)).put("total", m.games.size());
                }
            }
        });
        server.addPath("game/message/promotion", new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (m) {
                    String id = required(call, "msg_id");
                    m.get(id);
                    JSONObject promotion = m.promotions.get(id);
                    return promotion == null ? new JSONObject() : promotion;
                }
            }
        });
        // A deeplink message's link: its download_url.
        server.addPath("game/deeplink/request", new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (m) {
                    JSONObject message = m.get(required(call, "msg_id"));
                    return new JSONObject().put("contents", new JSONObject().put("msg_id", Integer.parseInt(message.getString("msg_id")))
                            .put("link_schems", message.optString("download_url")));
                }
            }
        });
        // Users who have logged in, in random order.
        server.addPath("game/user/randomlist", new Handler() {
            public Object handle(Call call) throws Exception {
                List<String> ids = new ArrayList<String>(new LinkedHashSet<String>(m.server.tokens.values()));
                Collections.shuffle(ids);
                int count = (int) longParam(call, "count");
                JSONArray users = new JSONArray();
                for (int i = 0; i < ids.size() && i < count; i++) {
                    users.put(new JSONObject().put("user_id", ids.get(i)));
                }
                return new JSONObject().put("users", users).put("total", users.length());
            }
        });
        return m;
    }

    private JSONArray codeRewards(String code) {
        JSONArray items = redeemCodes.get(code);
        if (items == null) {
            throw new ApiError(150301, "Invalid redeem code");
        }
        return items;
    }

    private JSONObject find(String id) throws Exception {
        for (JSONObject message : messages) {
            if (message.getString("msg_id").equals(id)) {
                return message;
            }
        }
        return null;
    }

    private JSONObject get(String id) throws Exception {
        JSONObject message = find(id);
        if (message == null) {
            throw new ApiError(150303, "No such message");
        }
        return message;
    }

    private static String required(Call call, String name) {
        String value = call.param(name);
        if (value == null || value.length() == 0) {
            throw new ApiError(800001, "Missing " + name);
        }
        return value;
    }

    private static long longParam(Call call, String name) {
        try {
            return Long.parseLong(required(call, name));
        } catch (NumberFormatException e) {
            throw new ApiError(800001, "Bad " + name);
        }
    }
}
