/*
 * Maps game group codes to listeners and, once fetched, chat group keys back to codes, with both
 * maps guarded by one lock on listeners. add registers at once, then fetches the key
 * asynchronously and calls requestGroupInfo with it. KTChat.receive calls notify with a group key,
 * which is translated through both maps to reach the listener.
 */
package com.elmetia.chat;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.chat.group.GroupKeyFetcher;
import com.elmetia.core.AppContext;
import com.elmetia.open.KTChat.OnGroupMessageChangedListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The game's group-message listeners, one per game group code. Adding one resolves the code to
 * its chat group key and joins that group (through its group info), so the chat engine receives
 * the group's messages and tells the listener about each new one.
 */
public class ChatListeners {
	/** eventType given to the listener: a new message arrived in the group. */
	public static final int EVENT_NEW_MESSAGE = 1;

	/** game group code -> listener */
	private static final HashMap<String, OnGroupMessageChangedListener> listeners = new HashMap<String, OnGroupMessageChangedListener>();
	/** chat group key -> game group code */
	private static final HashMap<String, String> codes = new HashMap<String, String>();

	public static void add(OnGroupMessageChangedListener listener, final String groupCode) {
		synchronized (listeners) {
			// A second add for the same code replaces the earlier listener.
			listeners.put(groupCode, listener);
		}
		GroupKeyFetcher.fetchGroupKey(groupCode, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
				JSONObject keys = success ? ((JSONObject) data).optJSONObject("chat_group_key") : null;
				// The response must hold chat_group_key as an object keyed by game code. A failed
				// request or a missing entry leaves the code without a key, so notify never
				// reaches this listener.
				String key = keys == null ? null : keys.optString(groupCode);
				if (!TextUtils.isEmpty(key)) {
					synchronized (listeners) {
						codes.put(key, groupCode);
					}
					KTChat.requestGroupInfo(AppContext.getContext(), key, true);
				}
			}
		});
	}

	public static void remove(String groupCode) {
		synchronized (listeners) {
			// The key-to-code entry stays, so notify still finds the code but gets no listener and
			// does nothing.
			listeners.remove(groupCode);
		}
	}

	static void notify(String groupKey, int eventType) {
		OnGroupMessageChangedListener listener;
		String code;
		synchronized (listeners) {
			code = codes.get(groupKey);
			listener = code == null ? null : listeners.get(code);
		}
		// The listener is called outside the lock.
		if (listener != null) {
			listener.onGroupMessageChanged(code, eventType);
		}
	}
}
