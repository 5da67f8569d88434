/*
 * A mutable user record with a getter and setter per field and no checks, so any field a source
 * does not fill keeps its default of null, 0 or false.
 */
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
	/**
	 * score is text while originScore is a long; the two are set separately and nothing here keeps
	 * them consistent.
	 */
	private String score;
	private String scoreTag;
	private long originScore;
	/**
	 * rank is a long here, while KTLeaderboardPaginator keeps the player's own rank as an int.
	 */
	private long rank;

	public String getUserId() {
		return userId;
	}

	public String getGameUserId() {
		return gameUserId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public int getGender() {
		return gender;
	}

	public String getCity() {
		return city;
	}

	/**
	 * The boolean getter uses the is prefix, unlike the other getters.
	 */
	public boolean isNeedPresentNickname() {
		return needPresentNickname;
	}

	public String getScore() {
		return score;
	}

	public String getScoreTag() {
		return scoreTag;
	}

	public long getOriginScore() {
		return originScore;
	}

	public long getRank() {
		return rank;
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
