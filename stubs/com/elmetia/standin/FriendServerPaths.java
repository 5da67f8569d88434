/*
 * Stand-in for the community server's friend paths (outside code), added to CommunityServer:
 * friendlist/* (friends, requests, search, SNS matches, the friends' activity feed),
 * game/user/nearby_list, game/user/lively_list, game/location/upload, account/addressbook/upload,
 * user/game/list and chat/user/active as FriendApi calls them. Users are AccountPaths' accounts;
 * friendships, pending requests, locations, games and the activity feed live in memory, so a
 * request that is sent shows up in the target's requests, and accepting, denying or removing
 * changes what the lists return.
 */
package com.elmetia.standin;

import com.elmetia.standin.CommunityServer.ApiError;
import com.elmetia.standin.CommunityServer.Call;
import com.elmetia.standin.CommunityServer.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendServerPaths {
    /** user id -> that user's friends (kept both ways). */
    public final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    /** Pending requests, oldest first: request_id, source_user_id, target_user_id, time (seconds). */
    public final List<JSONObject> requests = new ArrayList<JSONObject>();
    /** user id -> {longitude, latitude}, as a run puts it or game/location/upload sends it. */
    public final Map<String, double[]> locations = new HashMap<String, double[]>();
    /** The friends' activity feed, newest first: each as FriendAction reads it (type, create_time, actor, topic, reply). */
    public final List<JSONObject> actions = new ArrayList<JSONObject>();
    /** user id -> the games listed on that user's profile. */
    public final Map<String, JSONArray> games = new HashMap<String, JSONArray>();
    /** Every address book uploaded, as sent. */
    public final List<JSONArray> addressBooks = new ArrayList<JSONArray>();

    private final AccountPaths accounts;
    private int nextId = 1;

    private FriendServerPaths(AccountPaths accounts) {
        this.accounts = accounts;
    }

    public static FriendServerPaths addTo(CommunityServer server, AccountPaths accounts) {
        final FriendServerPaths f = new FriendServerPaths(accounts);
        f.add(server, "friendlist/friends/list_by", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                String target = call.param("target_user_id");
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (String id : f.friendsOf(target == null || target.length() == 0 ? me : target)) {
                    list.add(f.user(id, me));
                }
                return f.page("users", list, 0, list.size());
            }
        });
        // Ids already friends, already asked, unknown or the caller's own are skipped.
        f.add(server, "friendlist/friendships/request", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                int count = 0;
                for (String target : required(call, "target_user_id").split(",")) {
                    if (!target.equals(me) && f.accounts.users.containsKey(target) && f.status(me, target) == 0) {
                        f.requests.add(new JSONObject().put("request_id", String.valueOf(f.nextId++)).put("source_user_id", me)
                                .put("target_user_id", target).put("time", System.currentTimeMillis() / 1000));
                        count++;
                    }
                }
                return new JSONObject().put("success_count", count);
            }
        });
        // Status 0: none, 1: friends, 2: a request is pending between the two.
        f.add(server, "friendlist/friendships/show", new Handler() {
            public Object handle(Call call) throws Exception {
                call.requireUser();
                return new JSONObject().put("status", f.status(required(call, "source_user_id"), required(call, "target_user_id")));
            }
        });
        f.add(server, "friendlist/friendships/remove", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                String target = required(call, "target_user_id");
                f.friendsOf(me).remove(target);
                f.friendsOf(target).remove(me);
                return null;
            }
        });
        f.add(server, "friendlist/friendship_requests/list", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject request : f.requestsTo(me)) {
                    list.add(f.request(request, me));
                }
                return f.page("requests", list, intParam(call, "cursor", 0), intParam(call, "count", 20));
            }
        });
        // The newest request to the caller after time, with the number of such requests.
        f.add(server, "friendlist/friendship_requests/check", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                long time = Long.parseLong(call.param("time") == null ? "0" : call.param("time"));
                JSONObject newest = new JSONObject();
                int count = 0;
                for (JSONObject request : f.requestsTo(me)) {
                    if (request.getLong("time") > time) {
                        newest = f.request(request, me);
                        count++;
                    }
                }
                return newest.put("request_count", count);
            }
        });
        f.add(server, "friendlist/friendships/accept", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                JSONObject request = f.takeRequest(required(call, "request_id"), me);
                String source = request.getString("source_user_id");
                f.friendsOf(me).add(source);
                f.friendsOf(source).add(me);
                return new JSONObject().put("request_id", request.getString("request_id")).put("target_user_id", source)
                        .put("target_chat_active", 0);
            }
        });
        f.add(server, "friendlist/friendships/deny", new Handler() {
            public Object handle(Call call) throws Exception {
                f.takeRequest(required(call, "request_id"), call.requireUser());
                return f.page("actions", new ArrayList<JSONObject>(), 0, 0);
            }
        });
        f.add(server, "friendlist/friendships/denyall", new Handler() {
            public Object handle(Call call) throws Exception {
                f.requests.removeAll(f.requestsTo(call.requireUser()));
                return f.page("actions", new ArrayList<JSONObject>(), 0, 0);
            }
        });
        // Users the caller may add: not the caller, not a friend, none asked yet.
        f.add(server, "friendlist/user/specify", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (String id : f.userIds()) {
                    if (!id.equals(me) && f.status(me, id) == 0) {
                        list.add(f.user(id, me));
                    }
                }
                return f.page("users", list, 0, intParam(call, "count", 20));
            }
        });
        // Matches the user id, or the keyword inside the nickname or user name (case ignored).
        f.add(server, "friendlist/user/search", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                String keyword = required(call, "keyword").toLowerCase();
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (String id : f.userIds()) {
                    JSONObject user = f.accounts.users.get(id);
                    if (!id.equals(me) && (id.equals(keyword) || user.optString("nickname").toLowerCase().contains(keyword)
                            || user.optString("username").toLowerCase().contains(keyword))) {
                        list.add(f.user(id, me));
                    }
                }
                return f.page("users", list, intParam(call, "cursor", 0), intParam(call, "count", 20));
            }
        });
        // The users whose account carries one of the ids for the SNS type.
        f.add(server, "friendlist/sns_friends/list_by", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                String sns = required(call, "snstype");
                List<String> ids = Arrays.asList(required(call, "ids").split(","));
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (String id : f.userIds()) {
                    JSONObject snsList = f.accounts.users.get(id).optJSONObject("sns_list");
                    if (!id.equals(me) && snsList != null && ids.contains(snsList.optString(sns))) {
                        list.add(f.user(id, me));
                    }
                }
                return f.page("users", list, 0, list.size());
            }
        });
        // Entries whose actor is one of the caller's friends.
        f.add(server, "friendlist/action/list", new Handler() {
            public Object handle(Call call) throws Exception {
                Set<String> mine = f.friendsOf(call.requireUser());
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject action : f.actions) {
                    if (mine.contains(action.getJSONObject("actor").getString("user_id"))) {
                        list.add(action);
                    }
                }
                return f.page("actions", list, intParam(call, "cursor", 0), intParam(call, "count", 30));
            }
        });
        // No login token comes with this call: users with a location, nearest first, distance in metres.
        f.add(server, "game/user/nearby_list", new Handler() {
            public Object handle(Call call) throws Exception {
                final double lon = Double.parseDouble(required(call, "longitude"));
                final double lat = Double.parseDouble(required(call, "latitude"));
                TreeMap<Double, String> byDistance = new TreeMap<Double, String>();
                for (Map.Entry<String, double[]> e : f.locations.entrySet()) {
                    double d = distance(lon, lat, e.getValue()[0], e.getValue()[1]);
                    while (byDistance.containsKey(d)) {
                        d += 1e-9;
                    }
                    byDistance.put(d, e.getKey());
                }
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (Map.Entry<Double, String> e : byDistance.entrySet()) {
                    list.add(f.user(e.getValue(), null).put("distance", Math.round(e.getKey())));
                }
                return f.page("users", list, 0, intParam(call, "count", 20));
            }
        });
        f.add(server, "game/location/upload", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.userId();
                if (me != null) {
                    f.locations.put(me, new double[] {Double.parseDouble(required(call, "longitude")),
                            Double.parseDouble(required(call, "latitude"))});
                }
                return null;
            }
        });
        // Every user, in id order.
        f.add(server, "game/user/lively_list", new Handler() {
            public Object handle(Call call) throws Exception {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (String id : f.userIds()) {
                    list.add(f.user(id, call.userId()));
                }
                return f.page("users", list, 0, intParam(call, "count", 20));
            }
        });
        f.add(server, "user/game/list", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONArray list = f.games.get(required(call, "user_id"));
                return new JSONObject().put("games", list == null ? new JSONArray() : list).put("total", list == null ? 0 : list.length());
            }
        });
        f.add(server, "chat/user/active", new Handler() {
            public Object handle(Call call) throws Exception {
                return new JSONObject();
            }
        });
        // The address book's numbers that belong to users; no login token comes with this call.
        f.add(server, "account/addressbook/upload", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONArray book;
                try {
                    book = new JSONArray(required(call, "addressbook"));
                } catch (org.json.JSONException e) {
                    throw new ApiError(160002, "Bad address book");
                }
                f.addressBooks.add(book);
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (int i = 0; i < book.length(); i++) {
                    JSONObject entry = book.getJSONObject(i);
                    for (String id : f.userIds()) {
                        JSONObject user = f.accounts.users.get(id);
                        if (entry.optString("phone_number").equals(user.optString("phone_number"))
                                && entry.optString("phone_regioncode").equals(user.optString("phone_regioncode"))) {
                            list.add(new JSONObject().put("user_id", id).put("nickname", user.optString("nickname"))
                                    .put("phone_number", user.optString("phone_number"))
                                    .put("phone_regioncode", user.optString("phone_regioncode")).put("is_friend", 0));
                        }
                    }
                }
                return f.page("users", list, 0, list.size());
            }
        });
        return f;
    }

    /** Handlers run under this object's lock and then AccountPaths', so the maps need no other guard. */
    private void add(CommunityServer server, String path, final Handler handler) {
        server.addPath(path, new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (FriendServerPaths.this) {
                    synchronized (accounts) {
                        return handler.handle(call);
                    }
                }
            }
        });
    }

    public synchronized Set<String> friendsOf(String user) {
        Set<String> set = friends.get(user);
        if (set == null) {
            set = new HashSet<String>();
            friends.put(user, set);
        }
        return set;
    }

    /** 1: friends, 2: a request is pending between the two, 0: neither. */
    private int status(String a, String b) throws Exception {
        if (friendsOf(a).contains(b)) {
            return 1;
        }
        for (JSONObject request : requests) {
            String source = request.getString("source_user_id");
            String target = request.getString("target_user_id");
            if ((source.equals(a) && target.equals(b)) || (source.equals(b) && target.equals(a))) {
                return 2;
            }
        }
        return 0;
    }

    private List<JSONObject> requestsTo(String user) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject request : requests) {
            if (request.getString("target_user_id").equals(user)) {
                list.add(request);
            }
        }
        return list;
    }

    /** Removes and returns the caller's pending request; 160001 when there is none by that id. */
    private JSONObject takeRequest(String requestId, String user) throws Exception {
        for (JSONObject request : requestsTo(user)) {
            if (request.getString("request_id").equals(requestId)) {
                requests.remove(request);
                return request;
            }
        }
        throw new ApiError(160001, "No such friend request");
    }

    /** A request as FriendRequestItem reads it: the requesting user under "user". */
    private JSONObject request(JSONObject request, String me) throws Exception {
        return new JSONObject().put("request_id", request.getString("request_id")).put("time", request.getLong("time"))
                .put("create_at", String.valueOf(request.getLong("time")))
                .put("user", user(request.getString("source_user_id"), me));
    }

    /** A copy of the account as lists answer it, with is_friend as seen by me (0 when me is null). */
    private JSONObject user(String id, String me) throws Exception {
        JSONObject account = accounts.users.get(id);
        if (account == null) {
            throw new ApiError(160003, "No such user: " + id);
        }
        return new JSONObject(account.toString()).put("is_friend", me != null && friendsOf(me).contains(id) ? 1 : 0);
    }

    private List<String> userIds() {
        List<String> ids = new ArrayList<String>(accounts.users.keySet());
        java.util.Collections.sort(ids, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
            }
        });
        return ids;
    }

    /**
     * count items of list from cursor under key, with total, the count asked (require_count), the
     * cursors and the time, as FriendListData and FriendsActionPagination read them.
     */
    private JSONObject page(String key, List<JSONObject> list, int cursor, int count) throws Exception {
        JSONArray items = new JSONArray();
        int end = Math.min(list.size(), cursor + Math.max(count, 0));
        for (int i = Math.max(cursor, 0); i < end; i++) {
            items.put(list.get(i));
        }
        return new JSONObject().put(key, items).put("total", list.size()).put("require_count", count).put("previous_cursor", cursor)
                .put("next_cursor", end < list.size() ? end : 0).put("time", System.currentTimeMillis() / 1000);
    }

    private static String required(Call call, String name) {
        String value = call.param(name);
        if (value == null || value.length() == 0) {
            throw new ApiError(160000, "Missing " + name);
        }
        return value;
    }

    private static int intParam(Call call, String name, int otherwise) {
        String value = call.param(name);
        return value == null || value.length() == 0 ? otherwise : Integer.parseInt(value);
    }

    /** Metres between two points (haversine). */
    private static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
