/*
 * Serves as a namespace for the leaderboard callbacks; each gets a success flag, the leaderboard
 * id and a KTError, and the three reading callbacks also get a KTLeaderboardPaginator.
 */
package com.elmetia.open;

/**
 * 排行榜相关接口（LeaderboardApi）的回调监听者
 */
public class KTLeaderboard {

	/**
	 * 获取排行榜的结果的回调监听者
	 */
	public interface OnGetLeaderboardListener {
		public void onGetLeaderboardResult(boolean succeeded, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	/**
	 * 获取游戏排行榜（按页）的结果的回调监听者
	 */
	public interface OnGetGameLeaderboardListener {
		public void onGetGameLeaderboardResult(boolean succeeded, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	/**
	 * 获取好友排行榜的结果的回调监听者
	 */
	public interface OnGetFriendsLeaderboardListener {
		public void onGetFriendsLeaderboardResult(boolean succeeded, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	/**
	 * 提交分数的结果的回调监听者
	 */
	public interface OnReportScoreListener {
		/**
		 * The score arrives as a long with its tag, while a paginator keeps the player's score as
		 * text beside a long original score.
		 */
		public void onReportScoreResult(boolean succeeded, String leaderboardId, long score, String scoreTag, KTError error);
	}
}
