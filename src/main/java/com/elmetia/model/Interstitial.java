/*
 * An interstitial message keyed by its id. fromJSON first locates the object for payload inside
 * the response through JsonUtils.findObject, then reads the "intersitial" entry within it.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;
import com.lanvotec.util.JsonUtils;

import org.json.JSONObject;

public class Interstitial implements Identifiable, ItemModel {

    public String interstitialId;

    public int action;

    public long startTime;

    public long endTime;

    public long showDelay;

    public int showLimit;

    public long expireTime;

    public String title;

    public String content;

    public String actionValue;

    public String iconUrl;

    public String buttonTitle;

    public int maxShows;

    public int stopOnClick;

    public int priority;

    public String extraInfo;

    /**
     * Not set by fromJSON; it stays false until other code marks the message.
     */
    public boolean shown = false;

    @Override
    public void fromJSON(JSONObject json, String payload) {
        JSONObject items = JsonUtils.findObject(payload, json);
        if (items != null) {
            // The key spelling "intersitial" must match the server's JSON exactly.
            JSONObject intersJson = items.optJSONObject("intersitial");
            if (intersJson != null) {
                interstitialId = intersJson.optString("intersitial_id");
                action = intersJson.optInt("action");
                // The three time values are scaled by 1000; for example, a start_time of 60
                // becomes 60000.
                startTime = intersJson.optLong("start_time") * 1000;
                title = intersJson.optString("title");
                content = intersJson.optString("content");
                actionValue = intersJson.optString("action_value");
                iconUrl = intersJson.optString("icon_url");
                buttonTitle = intersJson.optString("button_title");
                endTime = intersJson.optLong("end_time") * 1000;
                showDelay = intersJson.optLong("show_delay") * 1000;
                showLimit = intersJson.optInt("show_limit");

                JSONObject stopSettings = intersJson.optJSONObject("show_options");
                // stopOnClick keeps its prior value when "show_options" is absent. expireTime,
                // maxShows, priority and extraInfo are never set here.
                if (stopSettings != null) {
                    stopOnClick = stopSettings.optInt("stop_on_click");
                }
            }
        }
    }

    @Override
    public String getKey() {
        return interstitialId;
    }

}
