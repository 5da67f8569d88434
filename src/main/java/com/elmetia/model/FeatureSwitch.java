/*
 * Holds the app's server-provided base configuration in static fields. parse reads a JSON string
 * into flags, app info, feature switches, topic categories, report types and third-party keys,
 * then posts "kt.bi.updated". save stores the raw JSON Base64-encoded in preferences, or only the
 * individual keys when no raw JSON exists. load restores the raw JSON through parse, or falls back
 * to those keys. Readers check isAvailable, isSwitchOn and the public fields after parsing.
 */
package com.elmetia.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.model.Identifiable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureSwitch {

    /**
     * Stays true unless the server sends "enabled":"off".
     */
    private static boolean enabled = true;

    /**
     * Keyed by switch tag: 0 is cp_icon, 1 is cp_moregame and 2 is cp_usergame. Tags never parsed
     * read as off.
     */
    private static Hashtable<Integer, Boolean> switches = new Hashtable<Integer, Boolean>();

    /**
     * The last string that parsed as a JSON object; save persists it as a whole.
     */
    public static String rawJson;

    public static int appType;

    public static int gameId;

    public static int gameGroupId;

    public static String appName;

    public static String appIconUrl;

    public static String appDownloadUrl;

    public static String serverSign;

    public static String analyticsKeyForKt;

    public static String analyticsKeyForGame;

    public static ArrayList<TopicCategory> topicCategories = new ArrayList<TopicCategory>();

    public static ArrayList<ReportType> reportTypes = new ArrayList<FeatureSwitch.ReportType>();

    public static JSONObject dataStats;

    public static boolean ready;

    public static int badgeState;

    private static boolean restricted;

    private static boolean allowed = true;

    private static boolean parsed;

    public static synchronized void save(Context context) {
        SharedPreferences.Editor ed = PreferenceUtil.getEditor(context);
        // When raw JSON exists, only that blob is written, because load rebuilds every field from
        // it.
        if (!TextUtils.isEmpty(rawJson)) {
            try {
                ed.putString("kt_app_baseinfo", Base64.encodeToString(rawJson.getBytes("utf-8"), Base64.DEFAULT));
            } catch (Exception e) {

            }
        }
        else {
            // Written only when no raw JSON exists, so load's fallback path can still find the
            // analytics and chat keys.
            if (!TextUtils.isEmpty(analyticsKeyForGame)) {
                ed.putString("kt_analytics_appkey_for_game", analyticsKeyForGame);
            }
            if (!TextUtils.isEmpty(analyticsKeyForKt)) {
                ed.putString("kt_analytics_appkey_for_kt", analyticsKeyForKt);
            }
            if (!TextUtils.isEmpty(chatKeyForGame)) {
                ed.putString("kt_chat_appkey_for_game", chatKeyForGame);
            }
            else 
            {
                // An empty chat key deletes any older stored value, so load then reads null.
                ed.remove("kt_chat_appkey_for_game");
            }
        }
        PreferenceUtil.commit(ed);
    }

    public static void parse(String jsonStr) {
        // Empty input is only logged here; the JSON parser below then throws, and the catch
        // handles it.
        if (TextUtils.isEmpty(jsonStr)) {
            KTLog.d("KTBaseInfo", "Parse KT base info failed! empty string");
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Set only after the string parses as an object, so malformed input never replaces the
            // JSON that save would store.
            rawJson = jsonStr;
            KTLog.v("KTBaseInfo","-----base info: " + json);

            String status = json.optString("enabled");
            // Only the exact value "off" disables. A missing key yields "", which leaves the
            // feature enabled.
            enabled = !"off".equals(status);

            serverSign = json.optString("s_s");
            badgeState = json.optInt("badge_state");
            restricted = json.optBoolean("restricted");
            allowed = json.optBoolean("allowed", true);
            chatKeyForGame = json.optString("chat_app_key");
            // parse data stats

            if(json.has("data_stats"))
            {
            	// A present but non-object "data_stats" sets this to null. The current enabled
            	// flag is copied into a valid object.
            	dataStats = json.optJSONObject("data_stats");
            	if (dataStats != null) {
            	    dataStats.put("enabled", enabled);
            	}
            }
            // parse app info

            JSONObject appInfo = json.optJSONObject("app_info");
            if (appInfo != null) {
                appType = appInfo.optInt("app_type");
                gameId = appInfo.optInt("game_id");
                gameGroupId = appInfo.optInt("game_groupid");
                appName = appInfo.optString("app_name");
                appIconUrl = appInfo.optString("app_icon_url");
                appDownloadUrl = appInfo.optString("app_download_url");
            }

            // parse switches
            JSONObject swi = json.optJSONObject("switches");
            if (swi != null && switches != null) {
                // Only the exact string "on" turns a switch on; any other value or a missing key
                // stores false.
                switches.put(0, parseSwitchValue(swi.optString("cp_icon")));
                switches.put(1, parseSwitchValue(swi.optString("cp_moregame")));
                switches.put(2, parseSwitchValue(swi.optString("cp_usergame")));
            }

            // parse topic categories config
            JSONObject topicConf = json.optJSONObject("topic_config");
            if (topicConf != null) {
                JSONArray topicCatsJson = topicConf.optJSONArray("category_list");
                if (topicCatsJson != null) {
                    // The list is cleared only when a new category array arrives. A non-object
                    // element makes getJSONObject throw, which ends the parse and leaves the list
                    // partly filled.
                    topicCategories.clear();
                    int N = topicCatsJson.length();
                    for (int i = 0; i < N; ++i) {
                        TopicCategory cat = new TopicCategory();
                        cat.loadFromJson(topicCatsJson.getJSONObject(i));
                        topicCategories.add(cat);
                    }
                }
            }

            // parse report types
            JSONArray topicReportTypes = json.optJSONArray("report_types");
            if (topicReportTypes != null) {
                // Same rule as the categories: the list is replaced only when "report_types" is
                // present.
                reportTypes.clear();
                int N = topicReportTypes.length();
                for (int i = 0; i < N; ++i) {
                    ReportType type = new ReportType();
                    type.loadFromJson(topicReportTypes.getJSONObject(i));
                    reportTypes.add(type);
                }
            }

            // parse thirdparty keys
            JSONObject thirdparty = json.optJSONObject("thirdparty_keys");
            if (thirdparty != null) {
                analyticsKeyForKt = thirdparty.optString("analytics_elmetia");
                analyticsKeyForGame = thirdparty.optString("analytics_game");
            }
            // Reached only when no step above threw, so isAvailable stays false after a failed
            // first parse.
            parsed = true;
        } catch (Exception e) {
        	KTLog.e("KTBaseInfo", "Parse KT base info failed!", e);
        }
        // Posted whether or not parsing succeeded, so listeners must check isAvailable or
        // isParsed.
        NotificationCenter.postNotification(new EventMessage("kt.bi.updated"));
    }

    public static final boolean isAvailable() {
        // Requires both a successful parse and a server state other than "off".
        return enabled && parsed;
    }

    /**
     * False only when the server said "off".
     */
    public static boolean isRestricted() {
        // Holds the last parsed "restricted" flag, which defaults to false when the key is
        // missing.
        return restricted;
    }

    public static boolean isAllowed() {
        return allowed;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static boolean parseSwitchValue(String value) {
        return "on".equals(value);
    }

    public static boolean isSwitchOn(int tag) {
        Boolean stat = switches.get(tag);
        // A tag that was never set, such as 7, reads as false.
        return stat != null ? stat.booleanValue() : false;
    }

    public static synchronized void load(Context context) {
        SharedPreferences spf = PreferenceUtil.getPreferences(context);

        String rawContent = spf.getString("kt_app_baseinfo", null);
        if (!TextUtils.isEmpty(rawContent)) {
            byte[] bytes = Base64.decode(rawContent, Base64.DEFAULT);
            try {
                // A stored blob restores all fields through parse, and the return skips the
                // per-key fallback below.
                parse(new String(bytes, "utf-8"));
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Used only when no blob is stored. These keys match what save writes when rawJson is
        // empty.
        analyticsKeyForKt = spf.getString("kt_analytics_appkey_for_kt", null);
        analyticsKeyForGame = spf.getString("kt_analytics_appkey_for_game", null);
        chatKeyForGame = spf.getString("kt_chat_appkey_for_game", null);
    }

    public static class TopicCategory {

        public int id;

        public String name;

        public void loadFromJson(JSONObject json) {
            if (json != null) {
                id = json.optInt("id");
                name = json.optString("name");
            }
        }
    }

    /**
     * A report reason keyed by its "rtype" value. parse fills it through loadFromJson; fromJSON
     * does nothing.
     */
    public static class ReportType implements Identifiable, ItemModel {

        public String type; // rtype

        public String name;
        
        public boolean selected;

        @Override
        public String getKey() {
            return type;  // rtype
        }
        
        public void loadFromJson(JSONObject json) {
            if (json != null) {
                type = json.optString("rtype");
                name = json.optString("name");
            }
        }

        @Override
        public void fromJSON(JSONObject json, String payload) {
        }
    }
    
	/**
	 * Filled by parse from "chat_app_key" and by load's fallback path.
	 */
	public static String chatKeyForGame;

	public static boolean isParsed() {
		return parsed;
	}
	
}
