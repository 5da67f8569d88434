/*
 * Static helpers that the other chat classes call. They check a message's sender against the SDK
 * login user and keep a lazily loaded, expiring map of listened voice clips, stored as one JSON
 * string in preferences. They hold the id of the session on screen, which KTChat.receive consults,
 * and copy SDK profiles into chat users. They also drive the chat tab's badge flag from KTChat's
 * unread count. syncUserInfo reports through a Handler rather than returning the users, so callers
 * wait for what 3 or 4.
 */
package com.elmetia.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.StatusFlags;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Chat helpers for the pages: who sent a message, the voice clips already listened to, the
 * profile data of chat users, the open session and the chat tab's unread badge.
 */
public class ChatHelper {
	private static final String LISTENED_KEY = "kt_chat_listened_voice";
	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
	 */
	private static final long LISTENED_DAYS_MILLIS = 7L * 24 * 60 * 60 * 1000;
	/** StatusFlags bit of the chat tab's badge (CommunityPanel, tab 1005). */
	private static final int CHAT_BADGE_FLAG = 256;

	/**
	 * Loaded once on first use and then kept. Callers change this same object, and
	 * saveListenedMessages writes nothing while it is still null.
	 */
	private static JSONObject listened;
	static String activeSessionId;

	public static boolean isSentByMe(KTChatMessage message) {
		CheckableItem user = LoginManager.getLoginUser();
		// False when nobody is logged in or the message has no sender, so no message counts as
		// one's own while logged out.
		return user != null && message.sender != null && TextUtils.equals(user.userId, message.sender.getId());
	}

	/**
	 * messageId -> message time of the received voice clips played; the callers add and remove
	 * entries in place. Kept in the preferences (saved by the chat engine on play and delete);
	 * entries older than 7 days are dropped when loaded.
	 */
	public static synchronized JSONObject getListenedMessages() {
		if (listened == null) {
			listened = new JSONObject();
			Context context = AppContext.getContext();
			// Without a context nothing is read and the map starts empty.
			String saved = context == null ? null : PreferenceUtil.getString(context, null, LISTENED_KEY, null);
			// If the saved text cannot be parsed, the fresh empty map stays in place.
			try {
				if (saved != null) {
					listened = new JSONObject(saved);
				}
			} catch (Exception e) {
			}
			long now = System.currentTimeMillis();
			for (Iterator<?> it = listened.keys(); it.hasNext();) {
				// Example: an entry stamped eight days ago gives a difference above 604,800,000
				// and is removed. A value that is not a number reads as 0 and is removed as well.
				if (now - listened.optLong((String) it.next()) >= LISTENED_DAYS_MILLIS) {
					it.remove();
				}
			}
		}
		return listened;
	}

	static synchronized void saveListenedMessages() {
		Context context = AppContext.getContext();
		if (listened != null && context != null) {
			PreferenceUtil.putString(context, LISTENED_KEY, listened.toString());
		}
	}

	/** The session shown on screen (its target id), or null; its group gets no listener call. */
	public static void setActiveSessionId(String id) {
		activeSessionId = id;
	}

	/** Copies an SDK user's id, nickname and avatar into a chat user. */
	public static void syncUser(CheckableItem item, KTChatUser user) {
		if (item == null || user == null) {
			return;
		}
		user.userId = item.userId;
		user.nickname = item.nickname;
		user.headUrl = item.headUrl;
	}

	/**
	 * Fills the nickname and avatar of the chat users among targets from their SDK profiles. The
	 * handler gets what 3 when done, or what 4 with the KTError. Returns the request tag (0 when
	 * nothing had to be asked).
	 */
	public static int syncUserInfo(final ArrayList<KTChatTarget> targets, final Handler handler) {
		ArrayList<String> ids = new ArrayList<String>();
		for (KTChatTarget target : targets) {
			// Duplicate ids collapse so each user is asked for once; group targets are skipped.
			if (target instanceof KTChatUser && !ids.contains(target.getId())) {
				ids.add(target.getId());
			}
		}
		if (ids.isEmpty()) {
			// With no user targets the handler hears success at once and no request is made, hence
			// tag 0.
			handler.sendEmptyMessage(3);
			return 0;
		}
		return AccountApi.getProfilesByIds(ids, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (!success) {
					handler.sendMessage(Message.obtain(handler, 4, error));
					return;
				}
				// Every target is matched against every returned profile by id. Targets with no
				// returned profile keep their old fields.
				ArrayList<ItemModel> users = ((FriendListData) result).getItems();
				for (KTChatTarget target : targets) {
					for (int i = 0; users != null && i < users.size(); i++) {
						CheckableItem item = (CheckableItem) users.get(i);
						if (target instanceof KTChatUser && TextUtils.equals(item.userId, target.getId())) {
							syncUser(item, (KTChatUser) target);
						}
					}
				}
				handler.sendEmptyMessage(3);
			}
		});
	}

	/** Shows the chat tab's badge while any session has unread messages. */
	public static void notifySessionsChanged(Context context) {
		StatusFlags.setFlag(CHAT_BADGE_FLAG, KTChat.totalUnreadCount() > 0);
	}
}
