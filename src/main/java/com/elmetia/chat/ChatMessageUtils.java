/*
 * Parses system message text as JSON and wraps the user_id of share and join messages in a
 * ChatShare or a TargetInfo. ChatEventUtils uses payload for exit messages too.
 */
package com.elmetia.chat;

import com.elmetia.chat.share.ChatShare;
import com.elmetia.chat.target.TargetInfo;

import org.json.JSONObject;

/**
 * Reads system messages (type 4), whose text is a JSON object {"kind": "share"|"join"|"exit",
 * "user_id": "..."}.
 */
public class ChatMessageUtils {

	/** The message's payload when it is a system message of that kind, else null. */
	static JSONObject payload(KTChatMessage message, String kind) {
		if (message == null || message.type != 4 || message.text == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(message.text);
			// A payload of another kind yields null, so each parser accepts only its own kind.
			return kind.equals(json.optString("kind")) ? json : null;
		} catch (Exception e) {
			// Text that is not a JSON object also yields null instead of throwing.
			return null;
		}
	}

	public static Object parseShare(KTChatMessage message) {
		JSONObject json = payload(message, "share");
		if (json == null) {
			return null;
		}
		ChatShare share = new ChatShare();
		share.targetId = json.optString("user_id");
		return share;
	}

	public static Object findTarget(KTChatMessage message) {
		JSONObject json = payload(message, "join");
		if (json == null) {
			return null;
		}
		TargetInfo target = new TargetInfo();
		target.userId = json.optString("user_id");
		return target;
	}
}
