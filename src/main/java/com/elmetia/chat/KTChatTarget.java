/*
 * Lets chat code treat users and groups alike: each subclass answers id, name and avatar from its
 * own fields.
 */
package com.elmetia.chat;

/**
 * Whom a chat session is with: a user (one-to-one) or a group.
 */
public abstract class KTChatTarget {

	/** The user id or group id; sessions and rows are keyed by it. */
	public abstract String getId();

	/**
	 * For a KTChatGroup this is null until setGroupName has run.
	 */
	public abstract String displayName();

	/** Avatar or group icon URL, or null. */
	public abstract String avatar();
}
