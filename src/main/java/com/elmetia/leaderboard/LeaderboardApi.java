/*
 * Static entry points that fetch leaderboard pages and submit scores, each handing off to one
 * LeaderboardRequests builder and adapting its asynchronous result for a caller-supplied listener.
 * On success the result is cast to FriendLeaderboardPagination, which matches the success object
 * every builder sets, and is converted with toPaginator. On failure the error is cast to KTError
 * and passed on with a null paginator. Six of the seven methods record first use in Analytics
 * before sending, while reportScore records it only after a successful submit.
 */
package com.elmetia.leaderboard;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.pagination.FriendLeaderboardPagination;
import com.elmetia.leaderboard.request.LeaderboardRequests;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.tools.StringUtils;

public class LeaderboardApi {
    public static void getLeaderboard(String leaderboardId, int startIndex, int count, final KTLeaderboard.OnGetLeaderboardListener listener) {
        Analytics.reportFirstUse(AppContext.getContext());
        // Always null here, so requestUsersList leaves out the type parameter.
        String byname = null;
        // Stays null for a signed-out user, and in that case no user_id is sent.
        String userId = null;
        if (LoginManager.isLoggedIn()) {
            userId = LoginManager.getLoginUser().userId;
        }
        // startIndex and count go out as the cursor and count parameters, as strings: 0 and 20
        // become "0" and "20".
        LeaderboardRequests.requestUsersList(userId, leaderboardId, byname, startIndex, count, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest sender, boolean success, Object result, Object error) {
                if (success) {
                    if (listener != null) {
                        FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) result;
                        listener.onGetLeaderboardResult(success, leaderboardId,pagination.toPaginator(), null);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetLeaderboardResult(success, leaderboardId,null, (KTError) error);
                    }
                }
            }
        });
    }

	
	public static final void getLeaderboardPage(String leaderboardId, int startIndex, int count, final KTLeaderboard.OnGetLeaderboardListener listener) {
		Analytics.reportFirstUse(AppContext.getContext());
		// requestUsersLastPage adds the signed-in user's id itself, so none is passed from here.
		LeaderboardRequests.requestUsersLastPage(leaderboardId, startIndex, count, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object object, Object error) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination paginator = (FriendLeaderboardPagination) object;
						listener.onGetLeaderboardResult(success, leaderboardId, paginator.toPaginator(), null);
					}
				} else if (listener != null) {
					listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError) error);
				}
			}
		});
	}

	public static final void getFriendsLeaderboard(String leaderboardId, int startIndex, int count, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		// The early answer needs a listener; with a null listener and AppConfig not ready,
		// execution continues and the request is still sent.
		if (!AppConfig.ready && listener != null) {
			listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, StringUtils.unavailableError());
			return;
		}
		Analytics.reportFirstUse(AppContext.getContext());
		LeaderboardRequests.requestFriendsLastPage(leaderboardId, startIndex, count, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object object, Object error) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) object;
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, pagination.toPaginator(), null);
					}
				} else if (listener != null) {
					listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError) error);
				}
			}
		});
	}

	public static void getFriendsLeaderboardPage(String leaderboardId, int pageIndex, int pageSize, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		if (!AppConfig.ready && listener != null) {
			listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, StringUtils.unavailableError());
			return;
		}
		Analytics.reportFirstUse(AppContext.getContext());
		String type = null;
		// pageIndex and pageSize are turned into strings and sent as the cursor and count of the
		// friends list: page 2 with size 10 sends cursor "2" and count "10".
		LeaderboardRequests.requestFriendsList(leaderboardId, type, pageIndex + "", pageSize + "", new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object object,  Object error) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) object;
						KTLeaderboardPaginator paginator = pagination.toPaginator();
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, paginator, null);
					}
				} else if (listener != null) {
					listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError) error);
				}
			}
		});
	}

	@Deprecated
	public static final void getGameLeaderboard(String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetGameLeaderboardListener listener) {
		Analytics.reportFirstUse(AppContext.getContext());
		// Callers must be signed in, because the user id is read straight from the login user with
		// no isLoggedIn check.
		String userId = LoginManager.getLoginUser().userId;
		// The cursor value is sent as the pageindex parameter and count as pagesize.
		LeaderboardRequests.requestUsersPage(userId, leaderboardId, cursor, count, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object object,  Object error) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) object;
						listener.onGetGameLeaderboardResult(success, leaderboardId, pagination.toPaginator(), null);
					}
				} else if (listener != null) {
					listener.onGetGameLeaderboardResult(success, leaderboardId, null, (KTError) error);
				}
			}
		});
	}	
	
	public static void getGameLeaderboardPage(String leaderboardId, int pageIndex, int pageSize,final KTLeaderboard.OnGetGameLeaderboardListener listener) {
		Analytics.reportFirstUse(AppContext.getContext());
		// This builder sends pageindex and pagesize as strings and adds user_id itself when a user
		// is signed in; the null type is left out.
		LeaderboardRequests.requestUsersListPaged(leaderboardId, null, pageIndex + "", pageSize + "", new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object object,  Object error) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) object;
						KTLeaderboardPaginator gameLeaderboard = pagination.toPaginator();
						// The literal true and false here equal success in each branch.
						listener.onGetGameLeaderboardResult(true, leaderboardId, gameLeaderboard, null);
					}
				} else if (listener != null) {
					listener.onGetGameLeaderboardResult(false, leaderboardId, null, (KTError) error);
				}
			}
		});
	}

	public static void reportScore(final String leaderboardId, final long score,final String scoreTag, final KTLeaderboard.OnReportScoreListener listener) {
		// The long score is sent as its decimal string, so 1500 becomes "1500".
		LeaderboardRequests.submitScore(leaderboardId, String.valueOf(score), scoreTag,new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object object,Object error) {
				// The listener is called in both branches without a null check, so it must be
				// non-null; score and scoreTag are echoed back exactly as given.
				if (success) {
					Analytics.reportFirstUse(AppContext.getContext());
					listener.onReportScoreResult(success, leaderboardId, score, scoreTag,null);
				} else {
					listener.onReportScoreResult(success, leaderboardId, score, scoreTag,(KTError) error);
				}
			}
		});
	}	
}
