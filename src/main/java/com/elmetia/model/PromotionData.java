/*
 * Parses a promotion: icon, title, description, download link and a list of screenshot URLs.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionData implements Identifiable, ItemModel
{
    
    public String iconUrl;
    
    public String title;

    public String description;

    public String downloadUrl;

    public ArrayList<String> screenshots;

    @Override
    public void fromJSON(JSONObject json, String payload)
    {
        if (json != null)
        {
            this.iconUrl = json.optString("icon_url");
            this.title = json.optString("title");
            this.description = json.optString("description");
            this.downloadUrl = json.optString("download_url");
            
            JSONArray screenshotArray = json.optJSONArray("screenshots");
            int cnt = screenshotArray == null ? 0 : screenshotArray.length();
            // Left null when json is null. A missing array gives an empty list.
            screenshots = new ArrayList<String>();
            for (int i = 0 ; i < cnt; ++i) {
                // Each element must be an object, because data is used without a check. A missing
                // "url" adds "".
                JSONObject data = screenshotArray.optJSONObject(i);
                String url = data.optString("url");
                screenshots.add(url);
            }
        }
    }

    @Override
    public String getKey()
    {
        return null;
    }

}
