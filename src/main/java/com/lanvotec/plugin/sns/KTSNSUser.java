/*
 * An immutable snapshot with every field set by its constructor; any String may be null, and
 * gender is whatever number the plugin passes, 0 when built from a KTSNSAccount.
 */
package com.lanvotec.plugin.sns;

/**
 * A user of an SNS as a plugin reports it (signed-in user, friend).
 */
public class KTSNSUser {

	private final String snsType;
	private final String userId;
	private final String nickname;
	private final int gender;
	private final String city;
	private final String avatarUrl;
	private final String largeAvatarUrl;

	public KTSNSUser(String snsType, String userId, String nickname, int gender, String city, String avatarUrl, String largeAvatarUrl) {
		this.snsType = snsType;
		this.userId = userId;
		this.nickname = nickname;
		this.gender = gender;
		this.city = city;
		this.avatarUrl = avatarUrl;
		this.largeAvatarUrl = largeAvatarUrl;
	}

	public String getSnsType() {
		return snsType;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public int getGender() {
		return gender;
	}

	public String getCity() {
		return city;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getLargeAvatarUrl() {
		return largeAvatarUrl;
	}
}
