/*
 * Stand-in for the community server's account paths (outside code), added to CommunityServer:
 * user/account/*, user/profile/by_ids, service/sms/verifycode and game/user/modify_profile.
 * Accounts live in memory; passwords are kept as the client sends them. No SMS or e-mail leaves
 * the process: the code each phone would have been texted is kept in smsCodes, and the addresses a
 * reset mail would have gone to in resetMails, so a run can read them.
 */
package com.elmetia.standin;

import com.elmetia.standin.CommunityServer.ApiError;
import com.elmetia.standin.CommunityServer.Call;
import com.elmetia.standin.CommunityServer.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountPaths {
    /** user id -> the user as the server answers it (no token, no password). */
    public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** user id -> password, as sent. */
    public final Map<String, String> passwords = new HashMap<String, String>();
    /** "regioncode phone" -> the last code texted to that phone. */
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    public final List<String> resetMails = new ArrayList<String>();
    /** user id -> the avatar bytes last uploaded. */
    public final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    public String privacyPolicy = "";

    /** select_token -> {platform_login_code, right index}. */
    private final Map<String, Object[]> selections = new HashMap<String, Object[]>();
    private final Random random = new Random();
    private final CommunityServer server;
    private int nextId = 1;

    private AccountPaths(CommunityServer server) {
        this.server = server;
    }

    public static AccountPaths addTo(CommunityServer server) {
        final AccountPaths a = new AccountPaths(server);
        a.add("user/account/login_by_phone", new Handler() {
            public Object handle(Call call) throws Exception {
                return a.login(a.find("phone", call.param("phone_regioncode") + " " + call.param("phone_number")), call);
            }
        });
        a.add("user/account/login_by_nickname", new Handler() {
            public Object handle(Call call) throws Exception {
                return a.login(a.find("username", call.param("username")), call);
            }
        });
        a.add("user/account/register_by_phone", new Handler() {
            public Object handle(Call call) throws Exception {
                String phone = a.checkCode(call);
                a.unused("phone", phone);
                JSONObject user = a.create(call.param("password"));
                user.put("phone_regioncode", call.param("phone_regioncode")).put("phone_number", call.param("phone_number"));
                return a.answer(user, true);
            }
        });
        a.add("user/account/register_by_nickname", new Handler() {
            public Object handle(Call call) throws Exception {
                a.unused("username", call.param("username"));
                JSONObject user = a.create(call.param("password"));
                user.put("username", call.param("username")).put("nickname", call.param("username")).put("require_nickname", 0);
                return a.answer(user, true);
            }
        });
        // A first SNS login registers the SNS user.
        Handler bySns = new Handler() {
            public Object handle(Call call) throws Exception {
                JSONObject user = a.find("sns", call.param("snstype") + " " + call.param("sns_user_id"));
                boolean created = user == null;
                if (created) {
                    user = a.createSns(call.param("snstype"), call.param("sns_user_id"));
                }
                return a.answer(user, created);
            }
        };
        a.add("user/account/login_by_sns", bySns);
        a.add("user/account/login_register_by_sns", bySns);
        a.add("user/account/register_by_sns", new Handler() {
            public Object handle(Call call) throws Exception {
                a.unused("sns", call.param("snstype") + " " + call.param("sns_user_id"));
                JSONObject user = a.createSns(call.param("snstype"), call.param("sns_user_id"));
                user.put("nickname", call.param("nickname")).put("require_nickname", 0);
                return a.answer(user, true);
            }
        });
        // A game user the server has not seen gets a guest account.
        a.add("user/account/login_by_game", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONObject user = a.find("login_user_id", call.param("login_user_id"));
                boolean created = user == null;
                if (created) {
                    user = a.create(null);
                    user.put("login_user_id", call.param("login_user_id")).put("nickname", "guest" + user.getString("user_id"));
                }
                return a.answer(user, created);
            }
        });
        // The security question: the account's own entry among eight, at a random place.
        a.add("user/account/login_by_platform_game_query", new Handler() {
            public Object handle(Call call) throws Exception {
                String code = call.param("platform_login_code");
                JSONObject user = a.find("platform_login_code", code);
                if (user == null) {
                    throw new ApiError(150109, "This account is no longer available");
                }
                int right = a.random.nextInt(8);
                JSONArray games = new JSONArray();
                Iterator<JSONObject> others = a.users.values().iterator();
                for (int i = 0; i < 8; i++) {
                    JSONObject shown = i == right ? user : null;
                    while (shown == null && others.hasNext()) {
                        JSONObject other = others.next();
                        shown = other == user ? null : other;
                    }
                    games.put(new JSONObject().put("id", shown == null ? "p" + i : shown.getString("user_id"))
                            .put("name", shown == null ? "player" + i : shown.optString("nickname"))
                            .put("icon_url", shown == null ? "" : shown.optString("head_url")));
                }
                String token = UUID.randomUUID().toString();
                a.selections.put(token, new Object[] { code, right });
                return new JSONObject().put("select_token", token).put("games", games);
            }
        });
        a.add("user/account/login_by_platform_game_access", new Handler() {
            public Object handle(Call call) throws Exception {
                Object[] selection = a.selections.get(call.param("select_token"));
                if (selection == null || !selection[0].equals(call.param("platform_login_code"))) {
                    throw new ApiError(150109, "This account is no longer available");
                }
                if (!selection[1].toString().equals(call.param("select_index"))) {
                    throw new ApiError(150110, "Wrong answer");
                }
                a.selections.remove(call.param("select_token"));
                return a.answer(a.find("platform_login_code", (String) selection[0]), false);
            }
        });
        a.add("user/account/bind_phone", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONObject user = a.users.get(call.requireUser());
                String phone = a.checkCode(call);
                a.unused("phone", phone);
                user.put("phone_regioncode", call.param("phone_regioncode")).put("phone_number", call.param("phone_number"));
                a.setPassword(user, call.param("password"));
                return a.answer(user, false);
            }
        });
        a.add("user/account/forgetpwd", new Handler() {
            public Object handle(Call call) throws Exception {
                String email = call.param("email");
                if (a.find("email", email) == null) {
                    throw new ApiError(150207, "No account uses this e-mail address");
                }
                a.resetMails.add(email);
                return new JSONObject().put("email", email);
            }
        });
        a.add("user/account/resetpwd", new Handler() {
            public Object handle(Call call) throws Exception {
                String id = call.requireUser();
                if (!String.valueOf(call.param("password")).equals(a.passwords.get(id))) {
                    throw new ApiError(150202, "Wrong password");
                }
                a.setPassword(a.users.get(id), call.param("newpassword"));
                return null;
            }
        });
        a.add("user/account/resetpwd_by_sms_verifycode", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONObject user = a.find("phone", a.checkCode(call));
                if (user == null) {
                    throw new ApiError(150201, "No such account");
                }
                a.setPassword(user, call.param("newpassword"));
                return null;
            }
        });
        a.add("user/account/modifyprofile", new Handler() {
            public Object handle(Call call) throws Exception {
                String id = call.requireUser();
                JSONObject user = a.users.get(id);
                user.put("city", call.param("city")).put("email", call.param("email"))
                        .put("gender", Integer.parseInt(call.param("gender"))).put("nickname", call.param("platform_nickname"))
                        .put("require_nickname", 0);
                if (call.param("password") != null) {
                    a.setPassword(user, call.param("password"));
                }
                byte[] head = call.files.get("headdata");
                if (head != null) {
                    a.avatars.put(id, head);
                    user.put("head_url", a.server.addFile(head));
                }
                return a.answer(user, false);
            }
        });
        a.add("game/user/modify_profile", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONObject user = a.users.get(call.requireUser());
                user.put("nickname", call.param("nickname")).put("require_nickname", 0);
                return a.answer(user, false);
            }
        });
        a.add("user/account/profile", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONObject user = a.users.get(call.param("user_id"));
                if (user == null) {
                    throw new ApiError(150201, "No such account");
                }
                return a.server.topics == null ? user : a.server.topics.withCounts(user);
            }
        });
        a.add("user/profile/by_ids", new Handler() {
            public Object handle(Call call) throws Exception {
                JSONArray found = new JSONArray();
                for (String id : call.param("ids").split(",")) {
                    if (a.users.containsKey(id)) {
                        found.put(a.users.get(id));
                    }
                }
                return new JSONObject().put("users", found);
            }
        });
        a.add("user/account/privacypolicy", new Handler() {
            public Object handle(Call call) throws Exception {
                return new JSONObject().put("content", a.privacyPolicy);
            }
        });
        // Keeps the code instead of texting it.
        a.add("service/sms/verifycode", new Handler() {
            public Object handle(Call call) throws Exception {
                String code = String.valueOf(100000 + a.random.nextInt(900000));
                a.smsCodes.put(call.param("phone_regioncode") + " " + call.param("phone_number"), code);
                return null;
            }
        });
        return a;
    }

    /** Every handler runs under this object's lock, so the maps need no other guard. */
    private void add(String path, final Handler handler) {
        server.addPath(path, new Handler() {
            public Object handle(Call call) throws Exception {
                synchronized (AccountPaths.this) {
                    return handler.handle(call);
                }
            }
        });
    }

    private Object login(JSONObject user, Call call) throws Exception {
        if (user == null) {
            throw new ApiError(150201, "No such account");
        }
        if (!String.valueOf(call.param("password")).equals(passwords.get(user.getString("user_id")))) {
            throw new ApiError(150202, "Wrong password");
        }
        return answer(user, false);
    }

    /** The user with a fresh login token; new_registered marks the answer that created it. */
    private JSONObject answer(JSONObject user, boolean created) throws Exception {
        return new JSONObject(user.toString()).put("user_token", server.issueToken(user.getString("user_id")))
                .put("new_registered", created ? 1 : 0);
    }

    private JSONObject create(String password) throws Exception {
        String id = String.valueOf(nextId++);
        JSONObject user = new JSONObject().put("user_id", id).put("nickname", "").put("require_nickname", 1)
                .put("platform_login_code", UUID.randomUUID().toString()).put("sns_list", new JSONObject());
        users.put(id, user);
        setPassword(user, password);
        return user;
    }

    private JSONObject createSns(String snsType, String snsUserId) throws Exception {
        JSONObject user = create(null);
        user.put("sns_type", snsType);
        user.getJSONObject("sns_list").put(snsType, snsUserId);
        return user;
    }

    private void setPassword(JSONObject user, String password) throws Exception {
        if (password != null) {
            passwords.put(user.getString("user_id"), password);
        }
        user.put("password", passwords.containsKey(user.getString("user_id")) ? 1 : 0);
    }

    /**
     * The user a key names: "phone" ("regioncode number"), "sns" ("type id"), or a field of the user.
     */
    private JSONObject find(String key, String value) {
        for (JSONObject user : users.values()) {
            String v;
            if (key.equals("phone")) {
                v = user.optString("phone_regioncode") + " " + user.optString("phone_number");
            } else if (key.equals("sns")) {
                String type = value.substring(0, value.indexOf(' '));
                v = type + " " + user.optJSONObject("sns_list").optString(type);
            } else {
                v = user.optString(key);
            }
            if (v.equals(value)) {
                return user;
            }
        }
        return null;
    }

    private void unused(String key, String value) {
        if (find(key, value) != null) {
            throw new ApiError(150206, "Already registered");
        }
    }

    /** Checks and uses up the code texted to the call's phone; returns "regioncode number". */
    private String checkCode(Call call) {
        String phone = call.param("phone_regioncode") + " " + call.param("phone_number");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(call.param("verifycode"))) {
            throw new ApiError(150203, "Wrong verification code");
        }
        smsCodes.remove(phone);
        return phone;
    }
}
