/*
 * Connects friend features to the network layer and to notifications. An observer records friend
 * deletions and acceptances as bit flags in pendingFlags. When the window-closed event arrives, it
 * clears the flags and signals the caller's handler once. getFriends and addFriends answer at once
 * with an unavailable error when AppConfig.enabled is false. Otherwise they issue a FriendApi
 * request, turn its result into listener callbacks and report first use.
 */
package com.elmetia.friend;

import android.os.Handler;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.analytics.Analytics;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendshipRequestResult;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.StringIds;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Friend list retrieval, friend requests and tracking of friendship changes
 * made while the ElmeTia window is open.
 *
 */
public class FriendActions {

	/**
	 * Bit set of friendship changes seen since the last window close: 1 for an accepted request, 2
	 * for a deletion, so both together give 3.
	 */
	public static int pendingFlags;

	public static final void addPendingFlag(int flag) {
		pendingFlags |= flag;
	}

	public static final void registerEventObserver(final Handler handler) {
		Observer observer = new Observer() {
			public void update(Observable oba, Object msg) {
				if (msg != null && msg instanceof EventMessage) {
					EventMessage em = (EventMessage) msg;
					if ("elmetia.window.closed".equals(em.name)) {
						// window dismissal notification
						if (pendingFlags != 0) {
							// Flags are reset before signalling, so one close yields one message,
							// and a close with no recorded changes sends nothing.
							pendingFlags = 0;
							if (handler != null) {
								handler.sendEmptyMessage(0);
							}
						}
					} else if ("kt.friend.delete"
							.equals(em.name)) {
						FriendActions.addPendingFlag(2);
					} else if ("kt.friend.accepted"
							.equals(em.name)) {
						FriendActions.addPendingFlag(1);
					}
				}
			}
		};

		NotificationCenter.addObserver(observer, "elmetia.window.closed");
		NotificationCenter.addObserver(observer,
						"kt.friend.delete");
		NotificationCenter.addObserver(observer,
						"kt.friend.accepted");
	}

	/**
	 * retrieve friends.
	 *
	 *@param listener callback
	 *
	 * */
	public static void getFriends(
			final KTFriendship.OnGetFriendsListener listener) {
		if (!AppConfig.enabled) {
			if (listener != null) {
				listener.onGetFriendsResult(false, null, 0,
						StringUtils.unavailableError());
			}
		} else {
			// The result arrives later through this callback. On success every list item is
			// expected to be a CheckableItem, which is converted to a KTUser in list order.
			FriendApi.listFriends(new KTNetRequestListener() {
				public void onNetRequestComplete(KTNetRequest req,
						boolean success, Object result, Object errorInfo) {

					if (success) {
						FriendListData data = (FriendListData) result;

						ArrayList<KTUser> friends = new ArrayList<KTUser>();
						for (ItemModel im : data.getItems()) {
							friends.add(((CheckableItem) im).toKTUser());
						}
						listener.onGetFriendsResult(success, friends,
								friends.size(), null);
					} else {
						listener.onGetFriendsResult(success, null, 0,
								(KTError) errorInfo);
					}
				}
			});
			// Reported as soon as the request is issued, without waiting for its outcome.
			Analytics.reportFirstUse(AppContext.getContext());
		}
	}

	/**
	 * batch add friends by entering a list of IDs
	 *
	 * @param idList the user IDs to batch
	 * @param listener the callback
	 * */
	public static void addFriends(ArrayList<String> idList,
			final KTFriendship.OnAddFriendsListener listener) {
		if (!AppConfig.enabled) {
			if (listener != null) {
				listener.onAddFriendResult(false, 0,
						StringUtils.unavailableError());
			}
		} else {
			// IDs are joined with commas and the trailing comma removed, so ["12","34"] becomes
			// "12,34" and an empty list gives an empty string.
			String users = "";
			for (String id : idList) {
				users += id + ",";
			}

			if (users.length() > 0) {
				users = users.substring(0, users.length() - 1);
			}
			FriendApi.requestFriendship(users, new KTNetRequestListener() {
				public void onNetRequestComplete(KTNetRequest req,
						boolean success, Object result, Object errorInfo) {

					FriendshipRequestResult data = (FriendshipRequestResult) result;

					// A request that succeeded but added nobody is still reported as a failure.
					// The error comes from errorInfo. If there is none and the result shows zero
					// successes, a localized add-friends-failed message is used. The count falls
					// back to 0 when no result came back.
					if (!success || data.successCount == 0) {
						KTError error = (KTError) errorInfo;
						if (error == null) {
							if (data != null && data.successCount == 0) {
								error = new KTError(
										0,
										AppContext
												.getContext()
												.getResources()
												.getString(
														StringIds.add_friends_failed));
							}
						}

						listener.onAddFriendResult(false,
								data != null ? data.successCount : 0, error);
					} else {
						listener.onAddFriendResult(success,
								data.successCount, null);
					}
				}
			});
			Analytics.reportFirstUse(AppContext.getContext());
		}
	}
}
