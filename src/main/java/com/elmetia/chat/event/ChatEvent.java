package com.elmetia.chat.event;

/**
 * A system message (type 4, kind "exit"): a user, or everyone, left the chat.
 */
public class ChatEvent {
	/** Who left; empty when everyone left. */
	public String userId;
}
