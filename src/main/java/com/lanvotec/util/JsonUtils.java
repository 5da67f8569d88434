package com.lanvotec.util;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * JSON helpers for the response models.
 */
public class JsonUtils {

	/**
	 * The object under key inside json, or json itself when the key is empty or does not name an
	 * object there; null only when json is null.
	 */
	public static JSONObject findObject(String key, JSONObject json) {
		if (json == null || TextUtils.isEmpty(key)) {
			return json;
		}
		JSONObject found = json.optJSONObject(key);
		return found != null ? found : json;
	}
}
