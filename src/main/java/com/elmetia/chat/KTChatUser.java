/*
 * Public fields are set directly, and the three KTChatTarget methods return userId, nickname and
 * headUrl, each null until assigned; isBlocked starts false.
 */
package com.elmetia.chat;

/**
 * A chat user, by SDK user id, with the profile fields the chat shows.
 */
public class KTChatUser extends KTChatTarget {
	public String userId;
	public String nickname;
	public String headUrl;
	/** Whether the logged-in user has blocked this user. */
	public boolean isBlocked;

	@Override
	public String getId() {
		return userId;
	}

	@Override
	public String displayName() {
		return nickname;
	}

	@Override
	public String avatar() {
		return headUrl;
	}
}
