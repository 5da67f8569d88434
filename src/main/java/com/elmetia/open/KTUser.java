package com.elmetia.open;

/**
 * 社区用户（登录用户、好友、排行榜中的玩家）
 */
public class KTUser {

	private String userId;
	private String gameUserId;
	private String nickname;
	private String headerUrl;
	private int gender;
	private String city;
	private boolean needPresentNickname;
	private String score;
	private String scoreTag;
	private long originScore;
	private long rank;

	public String getNickname() {
		return nickname;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setNeedPresentNickname(boolean needPresentNickname) {
		this.needPresentNickname = needPresentNickname;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setScoreTag(String scoreTag) {
		this.scoreTag = scoreTag;
	}

	public void setOriginScore(long originScore) {
		this.originScore = originScore;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}
}
