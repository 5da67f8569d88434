/*
 * Turns an exit system message into a ChatEvent that carries its user_id. isTargetEvent parses the
 * message again and checks that id.
 */
package com.elmetia.chat;

import android.text.TextUtils;

import com.elmetia.chat.event.ChatEvent;

import org.json.JSONObject;

/**
 * Reads "exit" system messages (see ChatMessageUtils for the format).
 */
public class ChatEventUtils {

	public static Object parseEvent(KTChatMessage message) {
		JSONObject json = ChatMessageUtils.payload(message, "exit");
		if (json == null) {
			return null;
		}
		ChatEvent event = new ChatEvent();
		// A missing user_id becomes an empty string, so isTargetEvent then returns false.
		event.userId = json.optString("user_id");
		return event;
	}

	/** Whether the exit concerns one user (the session's target) rather than everyone. */
	public static boolean isTargetEvent(KTChatMessage message) {
		Object event = parseEvent(message);
		return event != null && !TextUtils.isEmpty(((ChatEvent) event).userId);
	}
}
