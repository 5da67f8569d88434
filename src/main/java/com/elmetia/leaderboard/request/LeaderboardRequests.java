/*
 * Each builder creates a KTNetRequest for one endpoint path resolved through ApiUrls, adds its
 * parameters, attaches the same FriendLeaderboardPagination parser and hands the request to
 * NetRequests.send. The users/list/last and users/list paths each have two builders, which differ
 * in parameter names (cursor and count versus pageindex and pagesize) and in where the user id
 * comes from. Builders that read the login user themselves add user_id only when LoginManager
 * reports a signed-in user.
 */
package com.elmetia.leaderboard.request;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.pagination.FriendLeaderboardPagination;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Ranking;
import com.elmetia.net.request.NetRequests;

/**
 * Builds leaderboard requests, sends them, and returns whatever NetRequests.send returns.
 * Every request parses its success body from the "leaderboards" key into Ranking items.
 */
public class LeaderboardRequests {

	@Deprecated
	public static int requestUsersPage(String userId, String leaderboardId, int pageIndex, int pageSize, KTNetRequestListener listener) {
		// The caller's user id is added even when it is null, unlike requestUsersList, which skips
		// a null id.
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("leaderboard/users/list/last"), false, listener);
		request.addParameter("user_id", userId);
		request.addParameter("leaderboard_id", leaderboardId);
		// Sent under pageindex and pagesize, while requestUsersLastPage uses cursor and count on
		// the same path.
		request.addParameter("pageindex", pageIndex);
		request.addParameter("pagesize", pageSize);
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", Ranking.class));
		return NetRequests.send(request);

	}

	

	public static int requestFriendsLastPage(String leaderboardId, int cursor,	int count, KTNetRequestListener listener) {
		// The boolean passed to NetRequests.create is true for the friends and submit calls and false
		// for the users-list calls.
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("leaderboard/friends/list/last"), true, listener);
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getLoginUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		// The ints are passed to addParameter as they are, while requestUsersList converts them to
		// strings first.
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", Ranking.class));
		return NetRequests.send(request);
	}

	public static int requestUsersList(String userId, String leaderboardId,String type, int cursor, int count,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("leaderboard/users/list"), false, listener);
		if (userId != null) {
			request.addParameter("user_id", userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		// A null type leaves the parameter out.
		if (type != null) {
			request.addParameter("type", type);
		}
		// Concatenating with an empty string turns the ints into text, so cursor 40 becomes "40".
		request.addParameter("cursor", cursor + "");
		request.addParameter("count", count + "");
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", Ranking.class));
		return NetRequests.send(request);

	}

	public static int submitScore(String leaderboardId, String scores,	String scoreTag, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("leaderboard/score/submit"), true, listener);
		request.addParameter("leaderboard_id", leaderboardId);
		// scores already arrives as a string; LeaderboardApi.reportScore converts its long with
		// String.valueOf.
		request.addParameter("scores", scores);
		request.addParameter("score_tag", scoreTag);
		// Only this builder sets the HTTP method, here to code 1; the others keep whatever
		// NetRequests.create sets up.
		request.setHttpMethod(1);
		// The submit reply is parsed with the same leaderboards parser as the list calls.
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", Ranking.class));
		return NetRequests.send(request);
	}

	
	public static int requestFriendsList(String leaderboardId,String type, String cursor, String count,KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("leaderboard/friends/list"), true, listener);
		if(LoginManager.isLoggedIn()){
			request.addParameter("user_id",LoginManager.getLoginUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		if (type != null) {
			request.addParameter("type", type);
		}
		// cursor and count are already strings here; LeaderboardApi.getFriendsLeaderboardPage
		// fills them from a page index and a page size.
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", Ranking.class));
		return NetRequests.send(request);
	}
	
	public static int requestUsersLastPage(String leaderboardId, int cursor, int count, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("leaderboard/users/list/last"), false, listener);
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getLoginUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", Ranking.class));
		return NetRequests.send(request);
	}
	
	@Deprecated
	public static int requestUsersListPaged(String leaderboardId,String type, String cursor, String count,KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("leaderboard/users/list"), false, listener);
		if(LoginManager.isLoggedIn()){
			request.addParameter("user_id", LoginManager.getLoginUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		if (type != null) {
			request.addParameter("type", type);
		}
		// The string arguments named cursor and count go out as pageindex and pagesize.
		request.addParameter("pageindex", cursor);
		request.addParameter("pagesize", count);
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", Ranking.class));
		return NetRequests.send(request);
	}
}
