package com.elmetia.core;

import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.pagination.GameInformPagination;

/**
 * Result of the "new messages" query: remembers the last message id, sets the messages badge
 * (status flag 1) and posts "kt.newmsgstatus.changed".
 */
public class MessageNotifier {
	private static MessageNotifier instance;

	public static synchronized MessageNotifier getInstance() {
		if (instance == null) {
			instance = new MessageNotifier();
		}
		return instance;
	}

	public void onQueryComplete(boolean succeed, Object data, Object userData) {
		if (!succeed || !(data instanceof GameInformPagination)) {
			return;
		}
		GameInformPagination page = (GameInformPagination) data;
		if (!TextUtils.isEmpty(page.lastMsgId)) {
			PreferenceUtil.putString(AppContext.getContext(), "kt_query_last_msgid", page.lastMsgId);
		}
		StatusFlags.setFlag(1, page.getItems() != null && !page.getItems().isEmpty());
		NotificationCenter.postNotification("kt.newmsgstatus.changed");
	}
}
