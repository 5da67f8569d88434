/*
 * Holds one analytics event: an action name, a timestamp in whole seconds and a JSON params
 * object. Tagging builds it when an event is submitted, writes it with toJson to the cache file
 * and rebuilds it with parseJson when loading.
 */
package com.elmetia.tagging;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 数据统计事件实体
 */
public class TaggingEvent {
	String action;
	long timestamp;
	JSONObject params;

	/**
	 * 构造方法
	 */
	TaggingEvent() {

	}

	TaggingEvent(String action, JSONObject params) {
		this.action = action;
		// Stored in whole seconds, e.g. 12,345 ms gives 12.
		this.timestamp = System.currentTimeMillis() / 1000;
		this.params = params;
	}

	JSONObject toJson() {
		JSONObject event = null;
		try {
			event = new JSONObject();
			event.put("timestamp", timestamp);
			event.put("action", action);
			event.put("params", params);
		} catch (Exception e) {
			event = null;
		}
		return event;
	}

	/**
	 * An empty string or unparsable JSON leaves every field unchanged.
	 */
	void parseJson(String data) {
		if (TextUtils.isEmpty(data)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(data);
			timestamp = json.optLong("timestamp");
			params = json.optJSONObject("params");
			action = json.optString("action");
		} catch (Exception e) {
		}
	}
}
