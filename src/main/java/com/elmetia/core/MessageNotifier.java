/*
 * Polls the server for messages newer than a stored id and spreads the result through the app.
 * query starts the request with the id kept in preferences, the listener passes the outcome to
 * onQueryComplete, and that method moves the stored id forward, raises the badge and notifies
 * listeners. The stored id is the only state carried between polls, so each poll continues where
 * the last successful one ended.
 */
package com.elmetia.core;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.core.api.GameApi;
import com.elmetia.notice.NoticeStack;
import com.elmetia.pagination.GameInformPagination;

/**
 * Result of the "new messages" query: remembers the last message id, sets the messages badge
 * (status flag 1), hands the new messages to the notice stack and posts "kt.newmsgstatus.changed".
 */
public class MessageNotifier {
	private static MessageNotifier instance;

	public static synchronized MessageNotifier getInstance() {
		if (instance == null) {
			instance = new MessageNotifier();
		}
		return instance;
	}

	/**
	 * Runs the "new messages" query from the last message id remembered.
	 */
	public void query() {
		// The default "0" is what the very first poll sends, before any id has been stored.
		GameApi.getLatestMessages(PreferenceUtil.getPreferences(AppContext.getContext()).getString("kt_query_last_msgid", "0"),
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object data, Object error) {
						onQueryComplete(succeed, data, error);
					}
				});
	}

	public void onQueryComplete(boolean succeed, Object data, Object userData) {
		// A failed poll or an unexpected result changes nothing, so the next poll retries from the
		// same stored id.
		if (!succeed || !(data instanceof GameInformPagination)) {
			return;
		}
		GameInformPagination page = (GameInformPagination) data;
		// An empty or missing id leaves the old one in place rather than sending the next poll
		// back to "0".
		if (!TextUtils.isEmpty(page.lastMsgId)) {
			PreferenceUtil.putString(AppContext.getContext(), "kt_query_last_msgid", page.lastMsgId);
		}
		if (page.getItems() != null && !page.getItems().isEmpty()) {
			StatusFlags.setFlag(1, true);
		}
		NoticeStack.getInstance().pushNotices(page.getItems());
		// Listeners may get this event twice in one poll: once from StatusFlags.setFlag with code
		// 1 when the badge turns on, and once here without a code.
		NotificationCenter.postNotification("kt.newmsgstatus.changed");
	}
}
