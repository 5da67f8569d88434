/*
 * Stand-in for the community server's chat paths (outside code), added to CommunityServer:
 * chat/group/key, chat/group/info, chat/message/send|list|read, chat/media/download,
 * chat/user/info and chat/block/list|add|remove, as com.elmetia.chat.KTChat calls them. Groups,
 * messages, media and block lists live in memory: what one user sends is what the receiver (or
 * the group's members) fetch.
 */
package com.elmetia.standin;

import com.elmetia.standin.CommunityServer.ApiError;
import com.elmetia.standin.CommunityServer.Call;
import com.elmetia.standin.CommunityServer.Handler;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatServerPaths {
    /** game group code -> group key */
    public final Map<String, String> groupKeys = new HashMap<String, String>();
    /** group key -> {group_id, group_name, group_icon, group_info} */
    public final Map<String, JSONObject> groups = new HashMap<String, JSONObject>();
    /** group key -> member user ids (a user joins by asking for the group's info) */
    public final Map<String, Set<String>> members = new HashMap<String, Set<String>>();
    /** Every message sent, in order: message_id, sender_id, receiver_id, receiver_type, type, text, extra, duration, media_id, time. */
    public final List<JSONObject> messages = new ArrayList<JSONObject>();
    /** message id -> users who have read it */
    public final Map<String, Set<String>> readBy = new HashMap<String, Set<String>>();
    /** media id -> the file uploaded with a message */
    public final Map<String, byte[]> media = new HashMap<String, byte[]>();
    /** user id -> the users that user has blocked */
    public final Map<String, Set<String>> blocks = new HashMap<String, Set<String>>();

    private int nextId = 1;

    private ChatServerPaths() {
    }

    public static ChatServerPaths addTo(CommunityServer server) {
        final ChatServerPaths c = new ChatServerPaths();
        // A code asked for the first time gets a new group, named after the code.
        server.addPath("chat/group/key", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONObject keys = new JSONObject();
                synchronized (c) {
                    for (String code : required(call, "group_code").split(",")) {
                        String key = c.groupKeys.get(code);
                        if (key == null) {
                            key = "g" + c.nextId++;
                            c.groupKeys.put(code, key);
                            c.groups.put(key, new JSONObject().put("group_id", key).put("group_name", code)
                                    .put("group_icon", "").put("group_info", ""));
                            c.members.put(key, new HashSet<String>());
                        }
                        keys.put(code, key);
                    }
                }
                return new JSONObject().put("chat_group_key", keys);
            }
        });
        server.addPath("chat/group/info", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                synchronized (c) {
                    JSONObject group = c.groups.get(required(call, "group_id"));
                    if (group == null) {
                        throw new ApiError(404, "No such group");
                    }
                    c.members.get(group.getString("group_id")).add(user);
                    return new JSONObject().put("group", new JSONObject(group.toString()));
                }
            }
        });
        // Blocked by the receiver: 805 (rejected). Not a member of the group: 403.
        server.addPath("chat/message/send", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                String receiver = required(call, "receiver_id");
                boolean group = "2".equals(call.param("receiver_type"));
                synchronized (c) {
                    if (group && (!c.members.containsKey(receiver) || !c.members.get(receiver).contains(user))) {
                        throw new ApiError(403, "Not a member of the group");
                    }
                    if (!group && c.blocked(receiver).contains(user)) {
                        throw new ApiError(805, "Rejected by the receiver");
                    }
                    String id = String.valueOf(c.nextId++);
                    JSONObject message = new JSONObject().put("message_id", id).put("sender_id", user)
                            .put("receiver_id", receiver).put("receiver_type", group ? 2 : 1)
                            .put("type", Integer.parseInt(required(call, "type")))
                            .put("text", call.param("text") == null ? "" : call.param("text"))
                            .put("time", System.currentTimeMillis());
                    if (call.param("extra") != null) {
                        message.put("extra", call.param("extra"));
                    }
                    if (call.files.containsKey("media")) {
                        String mediaId = "m" + id;
                        c.media.put(mediaId, call.files.get("media"));
                        message.put("media_id", mediaId).put("duration", Long.parseLong(call.param("duration") == null ? "0" : call.param("duration")));
                    }
                    c.messages.add(message);
                    return new JSONObject().put("message", message);
                }
            }
        });
        // The caller's messages (sent, received, and those of the groups joined) newer than since.
        server.addPath("chat/message/list", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                long since = Long.parseLong(call.param("since") == null ? "0" : call.param("since"));
                JSONArray list = new JSONArray();
                synchronized (c) {
                    for (JSONObject message : c.messages) {
                        String receiver = message.getString("receiver_id");
                        boolean mine = message.getInt("receiver_type") == 2
                                ? c.members.containsKey(receiver) && c.members.get(receiver).contains(user)
                                : receiver.equals(user) || message.getString("sender_id").equals(user);
                        if (mine && message.getLong("message_id") > since) {
                            Set<String> readers = c.readBy.get(message.getString("message_id"));
                            list.put(new JSONObject(message.toString()).put("read", readers != null && readers.contains(user) ? 1 : 0));
                        }
                    }
                }
                return new JSONObject().put("messages", list);
            }
        });
        server.addPath("chat/message/read", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                synchronized (c) {
                    for (String id : required(call, "message_ids").split(",")) {
                        Set<String> readers = c.readBy.get(id);
                        if (readers == null) {
                            readers = new HashSet<String>();
                            c.readBy.put(id, readers);
                        }
                        readers.add(user);
                    }
                }
                return null;
            }
        });
        server.addPath("chat/media/download", new Handler() {
            public Object handle(Call call) throws Exception {
                call.requireUser();
                String id = required(call, "media_id");
                byte[] data;
                synchronized (c) {
                    data = c.media.get(id);
                }
                if (data == null) {
                    throw new ApiError(404, "No such media");
                }
                return new JSONObject().put("media_id", id).put("content", Base64.getEncoder().encodeToString(data));
            }
        });
        server.addPath("chat/user/info", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                String id = required(call, "user_id");
                synchronized (c) {
                    return new JSONObject().put("user", new JSONObject().put("user_id", id)
                            .put("blocked", c.blocked(user).contains(id) ? 1 : 0));
                }
            }
        });
        server.addPath("chat/block/list", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                JSONArray users = new JSONArray();
                synchronized (c) {
                    for (String id : c.blocked(user)) {
                        users.put(new JSONObject().put("user_id", id));
                    }
                }
                return new JSONObject().put("users", users);
            }
        });
        server.addPath("chat/block/add", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                synchronized (c) {
                    c.blocked(user).add(required(call, "user_id"));
                }
                return null;
            }
        });
        server.addPath("chat/block/remove", new Handler() {
            public Object handle(Call call) throws Exception {
                String user = call.requireUser();
                synchronized (c) {
                    c.blocked(user).remove(required(call, "user_id"));
                }
                return null;
            }
        });
        return c;
    }

    private Set<String> blocked(String user) {
        Set<String> set = blocks.get(user);
        if (set == null) {
            set = new HashSet<String>();
            blocks.put(user, set);
        }
        return set;
    }

    private static String required(Call call, String name) {
        String value = call.param(name);
        if (value == null || value.length() == 0) {
            throw new ApiError(800001, "Missing " + name);
        }
        return value;
    }
}
