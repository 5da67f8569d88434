package com.elmetia.chat.share;

/**
 * A system message (type 4, kind "share"): something was shared with a user.
 */
public class ChatShare {
	/** The user it was shared with. */
	public String targetId;
}
