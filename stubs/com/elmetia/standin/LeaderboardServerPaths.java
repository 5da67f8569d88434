/*
 * Stand-in for the community server's leaderboard and interstitial paths (outside code), added to
 * CommunityServer: leaderboard/score/submit, leaderboard/users/list[/last] and
 * leaderboard/friends/list[/last] as LeaderboardRequests calls them, and game/intersitial/query,
 * /show and /click (spelled so) as InterstitialApi calls them. Each user's best score per
 * leaderboard lives in memory and comes back ranked, highest first (earlier first on a tie), for
 * all users or among the caller and the caller's friends. Friends are whatever the server's
 * friendlist/friends/list_by path answers for the caller, and names and avatars what
 * user/profile/by_ids answers (only user ids when those paths are not there). The stand-in keeps
 * one period, so a "/last" list is the same list. Interstitials have no client path that makes
 * them: a run puts one per point into `interstitials` (the "intersitial" object the query
 * answers); shows and clicks are kept as {intersitial_id, point}.
 */
package com.elmetia.standin;

import com.elmetia.standin.CommunityServer.ApiError;
import com.elmetia.standin.CommunityServer.Call;
import com.elmetia.standin.CommunityServer.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardServerPaths {

    public static class Score {
        public String userId;
        public long score;
        public String text;
        public String tag;
        public long time;
    }

    /** leaderboard id -> user id -> that user's best score. */
    public final Map<String, Map<String, Score>> boards = new HashMap<String, Map<String, Score>>();
    /** point -> the interstitial served there. */
    public final Map<String, JSONObject> interstitials = new HashMap<String, JSONObject>();
    public final List<JSONObject> shows = new ArrayList<JSONObject>();
    public final List<JSONObject> clicks = new ArrayList<JSONObject>();

    private final CommunityServer server;
    private long submits;

    private LeaderboardServerPaths(CommunityServer server) {
        this.server = server;
    }

    public static LeaderboardServerPaths addTo(CommunityServer server) {
        final LeaderboardServerPaths l = new LeaderboardServerPaths(server);
        l.add("leaderboard/score/submit", new Handler() {
            public Object handle(Call call) throws Exception {
                String me = call.requireUser();
                String board = required(call, "leaderboard_id");
                Score score = new Score();
                score.userId = me;
                score.text = required(call, "scores");
                try {
                    score.score = Long.parseLong(score.text);
                } catch (NumberFormatException e) {
                    throw new ApiError(170001, "Bad score: " + score.text);
                }
                score.tag = call.param("score_tag");
                score.time = l.submits++;
                Map<String, Score> scores = l.board(board);
                Score best = scores.get(me);
                if (best == null || score.score > best.score) {
                    scores.put(me, score);
                }
                return l.page(call, board, l.ranked(board, null), false);
            }
        });
        Handler users = new Handler() {
            public Object handle(Call call) throws Exception {
                String board = required(call, "leaderboard_id");
                return l.page(call, board, l.ranked(board, null), false);
            }
        };
        l.add("leaderboard/users/list", users);
        l.add("leaderboard/users/list/last", users);
        Handler friends = new Handler() {
            public Object handle(Call call) throws Exception {
                String board = required(call, "leaderboard_id");
                List<String> circle = l.friendsOf(call);
                circle.add(call.requireUser());
                return l.page(call, board, l.ranked(board, circle), true);
            }
        };
        l.add("leaderboard/friends/list", friends);
        l.add("leaderboard/friends/list/last", friends);
        l.add("game/intersitial/query", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONObject interstitial = l.interstitials.get(required(call, "point"));
                return interstitial == null ? null : new JSONObject().put("intersitial", interstitial);
            }
        });
        l.add("game/intersitial/show", new Handler() {
            public Object handle(Call call) throws Exception {
                l.shows.add(l.served(call));
                return null;
            }
        });
        l.add("game/intersitial/click", new Handler() {
            public Object handle(Call call) throws Exception {
                l.clicks.add(l.served(call));
                return null;
            }
        });
        return l;
    }

    /** Every handler runs under this object's lock, so the maps need no other guard. */
    private void add(String path, final Handler handler) {
        server.addPath(path, new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (LeaderboardServerPaths.this) {
                    return handler.handle(call);
                }
            }
        });
    }

    private Map<String, Score> board(String id) {
        Map<String, Score> scores = boards.get(id);
        if (scores == null) {
            scores = new HashMap<String, Score>();
            boards.put(id, scores);
        }
        return scores;
    }

    /** The board's scores, best first; only those of users in circle when it is not null. */
    private List<Score> ranked(String board, List<String> circle) {
        List<Score> list = new ArrayList<Score>();
        for (Score score : board(board).values()) {
            if (circle == null || circle.contains(score.userId)) {
                list.add(score);
            }
        }
        Collections.sort(list, new Comparator<Score>() {
            public int compare(Score a, Score b) {
                return a.score != b.score ? (a.score > b.score ? -1 : 1) : (a.time < b.time ? -1 : a.time > b.time ? 1 : 0);
            }
        });
        return list;
    }

    /**
     * count entries from cursor (or pageindex/pagesize) under "leaderboards", with the caller's
     * place (user_id, else the token's user); the next cursor is "0" after the last page.
     */
    private JSONObject page(Call call, String board, List<Score> list, boolean friends) throws Exception {
        int cursor = intParam(call, "cursor", intParam(call, "pageindex", 0));
        int count = intParam(call, "count", intParam(call, "pagesize", 20));
        int end = Math.min(list.size(), cursor + Math.max(count, 0));
        List<String> ids = new ArrayList<String>();
        for (int i = Math.max(cursor, 0); i < end; i++) {
            ids.add(list.get(i).userId);
        }
        Map<String, JSONObject> profiles = profiles(call, ids);
        JSONArray items = new JSONArray();
        for (int i = Math.max(cursor, 0); i < end; i++) {
            Score score = list.get(i);
            JSONObject profile = profiles.get(score.userId);
            // Places among friends go under friend_rank, in the whole board under rank.
            JSONObject item = new JSONObject().put("user_id", score.userId).put(friends ? "friend_rank" : "rank", String.valueOf(i + 1))
                    .put("score", score.text).put("score_tag", score.tag).put("origin_score", score.score);
            if (profile != null) {
                item.put("nick_name", profile.optString("nickname")).put("head_url", profile.optString("head_url"))
                        .put("login_user_id", profile.optString("login_user_id")).put("gender", profile.optInt("gender"))
                        .put("city", profile.optString("city"));
            }
            items.put(item);
        }
        JSONObject page = new JSONObject().put("leaderboard_id", board).put("leaderboards", items).put("total", list.size())
                .put("previous_cursor_str", String.valueOf(Math.max(cursor, 0)))
                .put("next_cursor_str", String.valueOf(end < list.size() ? end : 0)).put("my_rank", 0);
        String me = call.param("user_id") != null ? call.param("user_id") : call.userId();
        for (int i = 0; i < list.size(); i++) {
            Score score = list.get(i);
            if (score.userId.equals(me)) {
                page.put("my_rank", i + 1).put("my_score", score.text).put("my_score_tag", score.tag)
                        .put("my_origin_score", score.score);
            }
        }
        return page;
    }

    /** The caller's friends as friendlist/friends/list_by answers them (none without that path). */
    private List<String> friendsOf(Call call) throws Exception {
        List<String> ids = new ArrayList<String>();
        Handler list = server.paths.get("friendlist/friends/list_by");
        if (list != null) {
            Call ask = server.new Call("GET", "friendlist/friends/list_by");
            ask.params.put("user_token", call.param("user_token"));
            JSONArray users = ((JSONObject) list.handle(ask)).optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                ids.add(users.getJSONObject(i).getString("user_id"));
            }
        }
        return ids;
    }

    /** user id -> the user as user/profile/by_ids answers it (empty without that path). */
    private Map<String, JSONObject> profiles(Call call, List<String> ids) throws Exception {
        Map<String, JSONObject> found = new HashMap<String, JSONObject>();
        Handler byIds = server.paths.get("user/profile/by_ids");
        if (byIds != null && !ids.isEmpty()) {
            Call ask = server.new Call("GET", "user/profile/by_ids");
            StringBuilder list = new StringBuilder();
            for (String id : ids) {
                list.append(list.length() == 0 ? "" : ",").append(id);
            }
            ask.params.put("ids", list.toString());
            JSONArray users = ((JSONObject) byIds.handle(ask)).optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                found.put(users.getJSONObject(i).getString("user_id"), users.getJSONObject(i));
            }
        }
        return found;
    }

    /** A show or click of a served interstitial; 170002 for an id the server never served. */
    private JSONObject served(Call call) throws Exception {
        String id = required(call, "intersitial_id");
        for (JSONObject interstitial : interstitials.values()) {
            if (id.equals(interstitial.optString("intersitial_id"))) {
                return new JSONObject().put("intersitial_id", id).put("point", call.param("point"));
            }
        }
        throw new ApiError(170002, "No such interstitial: " + id);
    }

    private static String required(Call call, String name) {
        String value = call.param(name);
        if (value == null || value.length() == 0) {
            throw new ApiError(170000, "Missing " + name);
        }
        return value;
    }

    private static int intParam(Call call, String name, int otherwise) {
        String value = call.param(name);
        return value == null || value.length() == 0 ? otherwise : Integer.parseInt(value);
    }
}
