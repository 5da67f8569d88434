/*
 * A notice message keyed by msgId. fromJSON reads it from the object that JsonUtils.findObject
 * locates, and toJson writes the same keys back out, including the private clicked count. read and
 * priority stay local and are not written out.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;
import com.lanvotec.util.JsonUtils;

import org.json.JSONObject;

public class NoticeItem implements Identifiable, ItemModel {
    
    public String msgId;
    
    public String type;
    
    public long createTime;
    
    public String title;
    
    public String content;
    
    public String downloadUrl;
    
    public String iconUrl;
    
    public int alertLevel;
    
    public String status;
    
    public String buttonTitle;
    
    public boolean read = false;
    
    /**
     * A default that neither fromJSON nor toJson changes.
     */
    public int priority = 2;
    
    private int clicked;
    
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // Putting a null string drops that key. fromJSON then reads "", so a null title comes
            // back as an empty string.
            obj.put("msg_id", msgId);
            obj.put("type", type);
            obj.put("create_time", createTime);
            obj.put("title", title);
            obj.put("content", content);
            obj.put("download_url", downloadUrl);
            obj.put("icon_url", iconUrl);
            obj.put("alert_level", alertLevel);
            obj.put("status", status);
            obj.put("button_title", buttonTitle);
            obj.put("clicked", clicked);
        } catch (Exception e) {
        }
        return obj;
    }

    @Override
    public void fromJSON(JSONObject json, String payload) {
        // The located object replaces json; if none is found, all fields are left unchanged.
        json = JsonUtils.findObject(payload, json);
        if (json != null) {
            msgId = json.optString("msg_id");
            type = json.optString("type");
            createTime = json.optLong("create_time");
            title = json.optString("title");
            content = json.optString("content");
            downloadUrl = json.optString("download_url");
            iconUrl = json.optString("icon_url");
            alertLevel = json.optInt("alert_level");
            status = json.optString("status");
            clicked = json.optInt("clicked");
            buttonTitle = json.optString("button_title");
        }
    }

    @Override
    public String getKey() {
        return msgId;
    }
}
