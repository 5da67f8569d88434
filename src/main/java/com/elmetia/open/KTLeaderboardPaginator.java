/*
 * A mutable holder for one page of a leaderboard, filled through setters and read through getters.
 * No setter checks or converts its value, and nothing ties the fields to each other, so total,
 * itemCount and the size of users can differ unless whoever fills the page keeps them in step.
 */
package com.elmetia.open;

import java.util.ArrayList;

/**
 * 排行榜的一页：排行榜信息、当前用户的名次和分数、本页的用户（按名次）及翻页游标
 */
public class KTLeaderboardPaginator {

	private String leaderboardId;
	private String leaderboardName;
	private String leaderboardIcon;
	/**
	 * Cursors are plain strings kept as given; they stay null until set.
	 */
	private String previousCursor;
	private String nextCursor;
	private int total;
	private int itemCount;
	/**
	 * Unset numbers stay 0, so a rank of 0 cannot be told apart from one never filled in.
	 */
	private int myRank;
	private String myScore;
	private String myScoreTag;
	/**
	 * myScore is text and myOriginScore a long; they are set separately and never checked against
	 * each other.
	 */
	private long myOriginScore;
	private String periodicalSummaryId;
	private ArrayList<KTUser> users;

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public void setLeaderboardId(String leaderboardId) {
		this.leaderboardId = leaderboardId;
	}

	public String getLeaderboardName() {
		return leaderboardName;
	}

	public void setLeaderboardName(String leaderboardName) {
		this.leaderboardName = leaderboardName;
	}

	public String getLeaderboardIcon() {
		return leaderboardIcon;
	}

	public void setLeaderboardIcon(String leaderboardIcon) {
		this.leaderboardIcon = leaderboardIcon;
	}

	public String getPreviousCursor() {
		return previousCursor;
	}

	public void setPreviousCursor(String previousCursor) {
		this.previousCursor = previousCursor;
	}

	public String getNextCursor() {
		return nextCursor;
	}

	public void setNextCursor(String nextCursor) {
		this.nextCursor = nextCursor;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public int getMyRank() {
		return myRank;
	}

	public void setMyRank(int myRank) {
		this.myRank = myRank;
	}

	public String getMyScore() {
		return myScore;
	}

	public void setMyScore(String myScore) {
		this.myScore = myScore;
	}

	public String getMyScoreTag() {
		return myScoreTag;
	}

	public void setMyScoreTag(String myScoreTag) {
		this.myScoreTag = myScoreTag;
	}

	public long getMyOriginScore() {
		return myOriginScore;
	}

	public void setMyOriginScore(long myOriginScore) {
		this.myOriginScore = myOriginScore;
	}

	public String getPeriodicalSummaryId() {
		return periodicalSummaryId;
	}

	public void setPeriodicalSummaryId(String periodicalSummaryId) {
		this.periodicalSummaryId = periodicalSummaryId;
	}

	public ArrayList<KTUser> getUsers() {
		// Returns the stored list itself, so changes made by the caller show in this page;
		// setUsers keeps the passed reference, null included.
		return users;
	}

	public void setUsers(ArrayList<KTUser> users) {
		this.users = users;
	}
}
