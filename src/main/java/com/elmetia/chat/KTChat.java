/*
 * Keeps a per-target store of chat sessions, which every other method reads and changes under the
 * sessions lock; a polling loop and sends feed it. checkLogin ties the engine to the SDK login. A
 * new user starts the poll chain, and a change of user first ends playback, recording and polling
 * and empties the store and the cursor. Each server call returns through a listener that updates
 * the store or the message object and then reports through post, so callers learn results only by
 * observing notifications. Recording and playback each keep one active object in static fields,
 * cleared before it is stopped, so repeated stops do nothing.
 */
package com.elmetia.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.net.request.NetRequests;
import com.elmetia.open.KTError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat engine. The chat user is the SDK's logged-in user (chat login follows the SDK login).
 * Messages go through the community server's chat/* paths; new ones are fetched every few
 * seconds while logged in. A local store keeps the sessions (one per user or group) and their
 * messages, so the last message and unread counts are read at once. Voice is recorded with
 * MediaRecorder and played with MediaPlayer. Results come as kt.chat.* notifications, posted on
 * the main thread.
 */
public class KTChat {
	private static final String TAG = "KTChat";
	/** Messages handed out per load (and per pull for older ones). */
	private static final int PAGE_SIZE = 20;
	/**
	 * The next poll is queued only after a poll's response arrives, so the gap is five seconds
	 * plus the request time.
	 */
	private static final long POLL_MILLIS = 5000;
	/** Recordings shorter than this are not kept ("too short"). */
	private static final long MIN_TALK_MILLIS = 1000;

	/**
	 * Every notification and every poll runs through this main-thread handler, in posting order.
	 */
	private static final Handler main = new Handler(Looper.getMainLooper());
	/** target id -> session, in order of creation */
	private static final LinkedHashMap<String, Session> sessions = new LinkedHashMap<String, Session>();
	/**
	 * A new object is made for each login. Fetch callbacks compare it by identity to drop
	 * responses meant for an earlier user.
	 */
	private static KTChatUser loginUser;
	/** Id of the newest server message fetched. */
	private static long cursor;
	/**
	 * Source of the local record ids r1, r2, and so on; it is not reset on logout.
	 */
	private static int nextRecordId = 1;

	/**
	 * recorder, talkMessage and talkStart are set together only after a recording starts, and
	 * cleared together in finishTalk. A non-null recorder means a recording is in progress.
	 */
	private static MediaRecorder recorder;
	private static KTChatMessage talkMessage;
	private static long talkStart;
	/**
	 * player and playing follow the same rule for playback: set after start, cleared in stopPlay.
	 */
	private static MediaPlayer player;
	private static KTChatMessage playing;

	private static class Session {
		KTChatTarget target;
		ArrayList<KTChatMessage> messages = new ArrayList<KTChatMessage>();
		/** How many of the newest messages the open conversation shows; 0 when not open. */
		int shown;
	}

	private static final Observer loginObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			checkLogin();
		}
	};

	private static final Runnable poll = new Runnable() {
		@Override
		public void run() {
			fetchMessages(false);
		}
	};

	static {
		// Registered when the class is first loaded. From then on every login status change runs
		// checkLogin.
		NotificationCenter.addObserver(loginObserver, "kt.loginstatus.changed");
	}

	public static boolean isAvailable(Context context) {
		return AppConfig.chatEnabled;
	}

	/** 1 when the chat user is logged in (the SDK user is), else 0. */
	public static int loginStatus(Context context) {
		// checkLogin runs first, so a login change not yet announced is applied before the status
		// is read.
		checkLogin();
		return loginUser != null ? 1 : 0;
	}

	public static KTChatUser currentLoginUser(Context context) {
		checkLogin();
		return loginUser;
	}

	// Follows the SDK login: a new user logs in to chat (and fetching starts), a logout clears the
	// store.
	private static synchronized void checkLogin() {
		CheckableItem user = LoginManager.getLoginUser();
		String id = user == null ? null : user.userId;
		// The same id as before (including both null) means nothing to do. Example: switching from
		// user A to user B runs the logout part for A, posting logout, then the login part for B.
		if (TextUtils.equals(id, loginUser == null ? null : loginUser.userId)) {
			return;
		}
		if (loginUser != null) {
			// The old user's playback, recording and queued poll end before the store is emptied.
			// A fetch still in flight is dropped by its identity check.
			stopPlay(null);
			finishTalk(false);
			main.removeCallbacks(poll);
			sessions.clear();
			cursor = 0;
			loginUser = null;
			post("kt.chat.user.logout.success", null, 0);
		}
		if (id != null) {
			loginUser = new KTChatUser();
			ChatHelper.syncUser(user, loginUser);
			post("kt.chat.user.login.success", loginUser, 0);
			// The first fetch runs at once; each polling fetch then queues the next.
			main.post(poll);
		}
	}

	// ---- sessions ----

	/** Fetches new messages, then posts kt.chat.sessionlist.get.success with the sessions, newest first. */
	public static void requestSessionList(Context context) {
		checkLogin();
		if (loginUser == null) {
			post("kt.chat.sessionlist.get.failed", null, 0);
		} else {
			// A one-off fetch that stores what arrived, posts the session list and queues no
			// further poll.
			fetchMessages(true);
		}
	}

	public static KTChatMessage lastMessage(Context context, KTChatTarget target) {
		synchronized (sessions) {
			Session s = sessions.get(target.getId());
			// Newest by insertion order: sends are appended when made, and fetched messages in
			// server order.
			return s == null || s.messages.isEmpty() ? null : s.messages.get(s.messages.size() - 1);
		}
	}

	public static int unreadMessageCount(Context context, KTChatTarget target) {
		synchronized (sessions) {
			Session s = sessions.get(target.getId());
			int count = 0;
			for (int i = 0; s != null && i < s.messages.size(); i++) {
				// Status codes as this class sets them: 1 unread received, 2 read, 3 sending, 4
				// sent or own, 5 send failed.
				if (s.messages.get(i).status == 1) {
					count++;
				}
			}
			return count;
		}
	}

	static int totalUnreadCount() {
		int count = 0;
		synchronized (sessions) {
			for (Session s : sessions.values()) {
				// unreadMessageCount takes the same lock again. Java monitors are reentrant, so
				// this does not block.
				count += unreadMessageCount(null, s.target);
			}
		}
		return count;
	}

	/** Removes the session with its messages (deleteMessages: the session's messages go with it either way). */
	public static void deleteSession(Context context, KTChatTarget target, boolean deleteMessages) {
		Session s;
		synchronized (sessions) {
			// Only the removal runs under the lock; the files are deleted afterwards.
			s = sessions.remove(target.getId());
		}
		for (int i = 0; s != null && i < s.messages.size(); i++) {
			deleteLocalFile(s.messages.get(i));
		}
	}

	/** The conversation with target was closed: its next load starts again from the newest page. */
	public static void deactivateSession(Context context, KTChatTarget target) {
		synchronized (sessions) {
			Session s = target == null ? null : sessions.get(target.getId());
			if (s != null) {
				s.shown = 0;
			}
		}
	}

	// ---- messages ----

	/**
	 * Posts kt.chat.messages.load.success with the messages the conversation shows, oldest first:
	 * the newest page at first, then (older) one more page each time. The batch always holds what
	 * was handed out before plus the messages sent or received since.
	 */
	public static void requestMessages(Context context, KTChatTarget target, boolean older) {
		ArrayList<KTChatMessage> batch = new ArrayList<KTChatMessage>();
		synchronized (sessions) {
			Session s = target == null ? null : sessions.get(target.getId());
			if (s != null) {
				int total = s.messages.size();
				// Example with 45 messages: the first call sets shown to 20 and returns indices 25
				// to 44. Calls with older raise shown to 40, then to 45 (capped), which returns
				// all. A call without older keeps shown, and because add grows shown with each new
				// message, the window keeps its start.
				if (s.shown == 0 || older) {
					s.shown = Math.min(total, s.shown + PAGE_SIZE);
				}
				// An unknown or null target still posts an empty batch.
				batch.addAll(s.messages.subList(total - s.shown, total));
			}
		}
		post("kt.chat.messages.load.success", batch, 0);
	}

	/**
	 * Stores the message (with a new recordId unless it is already stored) and sends it; posts
	 * kt.chat.message.send.success, or .send.failed with the error code as the event's code.
	 */
	public static void sendMessage(Context context, final KTChatMessage message) {
		checkLogin();
		if (message.sender == null) {
			// Falls back to the chat login user, which is null while logged out.
			message.sender = loginUser;
		}
		message.status = 3;
		// A time the caller set is kept.
		if (message.time <= 0) {
			message.time = System.currentTimeMillis();
		}
		// receiver must be set: the session is keyed by its id and made if it is new.
		Session s = session(message.receiver);
		synchronized (sessions) {
			// A retried message already in the store keeps its place and its record id. A message
			// that has an id but is not stored is added under that id.
			if (message.recordId == null || !s.messages.contains(message)) {
				if (message.recordId == null) {
					message.recordId = "r" + (nextRecordId++);
				}
				add(s, message);
			}
		}
		// The message is stored before the login check, so a send while logged out still appears
		// in the conversation, marked failed.
		if (loginUser == null) {
			failSend(message, new KTError(-1, "Not logged in to chat"));
			return;
		}
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("chat/message/send"), true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (!success) {
					failSend(message, (KTError) error);
					return;
				}
				JSONObject sent = ((JSONObject) result).optJSONObject("message");
				message.messageId = sent.optString("message_id");
				// The server's time replaces the local one when the response has it.
				message.time = sent.optLong("time", message.time);
				if (message.media != null) {
					message.media.mediaId = sent.optString("media_id", null);
				}
				message.status = 4;
				post("kt.chat.message.send.success", message, 0);
			}
		});
		request.setHttpMethod(1);
		request.addParameter("receiver_id", message.receiver.getId());
		// 1 for users, 2 for groups. receive tells groups apart by the same value.
		request.addParameter("receiver_type", message.receiver instanceof KTChatGroup ? 2 : 1);
		request.addParameter("type", message.type);
		request.addParameter("text", message.text == null ? "" : message.text);
		if (message.getExtra() != null) {
			// The extra bytes become text with the platform charset; receive turns the text back
			// with getBytes, which uses the same charset.
			request.addParameter("extra", new String(message.getExtra()));
		}
		if (message.media != null) {
			request.addParameter("duration", message.media.duration);
			try {
				// The whole media file goes into the request. A read failure fails the send before
				// any request is made.
				request.addFile("media", readFile(message.media.path));
			} catch (IOException e) {
				failSend(message, new KTError(-1, "Cannot read " + message.media.path));
				return;
			}
		}
		NetRequests.send(request);
	}

	private static void failSend(KTChatMessage message, KTError error) {
		message.status = 5;
		post("kt.chat.message.send.failed", message, error.code);
	}

	/** Removes the message from the store, with its file when the chat made it. */
	public static void deleteMessage(Context context, KTChatMessage message) {
		if (message == null) {
			return;
		}
		synchronized (sessions) {
			for (Session s : sessions.values()) {
				int index = s.messages.indexOf(message);
				if (index >= 0) {
					s.messages.remove(index);
					// The window shrinks only when the removed message was inside it. Example: 30
					// messages with shown 20 cover indices 10 to 29. Removing index 15 leaves 29
					// messages, and 15 >= 29 + 1 - 20 = 10, so shown becomes 19. Removing index 5
					// keeps shown at 20. With shown 0 the test never passes.
					if (index >= s.messages.size() + 1 - s.shown) {
						s.shown--;
					}
				}
			}
		}
		deleteLocalFile(message);
		// The listened map is loaded here if needed so the entry can be dropped. It is saved only
		// when an entry was actually removed.
		if (message.messageId != null && ChatHelper.getListenedMessages().remove(message.messageId) != null) {
			ChatHelper.saveListenedMessages();
		}
	}

	/** Fetches the file of a received voice or image message to media.path; posts kt.chat.messages.download.success/failed. */
	public static void downloadMessage(Context context, final KTChatMessage message) {
		// Without media or a media id there is nothing to fetch, so failure is posted at once.
		if (message.media == null || message.media.mediaId == null) {
			post("kt.chat.messages.download.failed", message, 0);
			return;
		}
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("chat/media/download"), true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				try {
					if (!success) {
						throw new IOException(String.valueOf(error));
					}
					// The response carries the file as Base64 text in content, which overwrites
					// media.path in full.
					byte[] data = Base64.decode(((JSONObject) result).optString("content"), Base64.DEFAULT);
					FileOutputStream out = new FileOutputStream(message.media.path);
					out.write(data);
					out.close();
					message.media.status = KTChatMedia.STATUS_DOWNLOADED;
					post("kt.chat.messages.download.success", message, 0);
				} catch (IOException e) {
					KTLog.d(TAG, "download failed", e);
					post("kt.chat.messages.download.failed", message, 0);
				}
			}
		});
		request.addParameter("media_id", message.media.mediaId);
		NetRequests.send(request);
	}

	public static void markMessagesAsRead(Context context, KTChatTarget target) {
		ArrayList<KTChatMessage> unread = new ArrayList<KTChatMessage>();
		synchronized (sessions) {
			Session s = sessions.get(target.getId());
			for (int i = 0; s != null && i < s.messages.size(); i++) {
				if (s.messages.get(i).status == 1) {
					unread.add(s.messages.get(i));
				}
			}
		}
		markRead(unread);
	}

	/** Marks one message read; posts kt.chat.message.markasread.success. */
	public static void markMessageAsRead(Context context, KTChatMessage message) {
		ArrayList<KTChatMessage> unread = new ArrayList<KTChatMessage>();
		if (message.status == 1) {
			unread.add(message);
		}
		markRead(unread);
		// Success is posted even when the message was already read and nothing changed.
		post("kt.chat.message.markasread.success", message, 0);
	}

	// Marks the messages read here and on the server (so a later fetch knows).
	private static void markRead(ArrayList<KTChatMessage> messages) {
		StringBuilder ids = new StringBuilder();
		for (KTChatMessage message : messages) {
			// The local status changes for every message, but only messages with a server id are
			// sent to the server. Example: ids 12 and 15 give message_ids "12,15".
			message.status = 2;
			if (message.messageId != null) {
				ids.append(ids.length() > 0 ? "," : "").append(message.messageId);
			}
		}
		if (ids.length() > 0) {
			KTNetRequest request = NetRequests.create(ApiUrls.resolve("chat/message/read"), true, null);
			request.setHttpMethod(1);
			request.addParameter("message_ids", ids.toString());
			NetRequests.send(request);
		}
		if (!messages.isEmpty()) {
			// The badge is refreshed only when some message changed.
			ChatHelper.notifySessionsChanged(AppContext.getContext());
		}
	}

	// Fetches the messages newer than the cursor into the store. Each new message from someone
	// else is posted as kt.chat.message.receive_success, then kt.chat.messages.get.success once.
	// The next fetch is planned after each one while logged in.
	private static void fetchMessages(final boolean sessionList) {
		// The user is captured so the callback can tell whether the login changed meanwhile.
		final KTChatUser user = loginUser;
		if (user == null) {
			return;
		}
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("chat/message/list"), true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (user != loginUser) {
					// Returning here also ends this poll chain; a new login starts its own.
					return;
				}
				if (success) {
					// Only messages from others count, so one's own messages sent elsewhere never
					// trigger the badge refresh or get.success.
					if (receive(((JSONObject) result).optJSONArray("messages")) > 0) {
						ChatHelper.notifySessionsChanged(AppContext.getContext());
						post("kt.chat.messages.get.success", null, 0);
					}
					if (sessionList) {
						post("kt.chat.sessionlist.get.success", sessionTargets(), 0);
					}
				} else {
					post("kt.chat.messages.get.failed", error, 0);
					if (sessionList) {
						post("kt.chat.sessionlist.get.failed", error, 0);
					}
				}
				// Only the polling fetch queues the next one. Removing first keeps at most one
				// poll queued.
				if (!sessionList) {
					main.removeCallbacks(poll);
					main.postDelayed(poll, POLL_MILLIS);
				}
			}
		});
		request.addParameter("since", String.valueOf(cursor));
		NetRequests.send(request);
	}

	private static int receive(JSONArray messages) {
		int received = 0;
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject json = messages.optJSONObject(i);
			long id = json.optLong("message_id");
			// Messages are taken in list order and the cursor moves to each accepted id, so the
			// list must come in ascending id order. An id not above the cursor is skipped as
			// already seen.
			if (id <= cursor) {
				continue;
			}
			cursor = id;
			String senderId = json.optString("sender_id");
			boolean mine = senderId.equals(loginUser.userId);
			// Own messages sent from this device already hold this id from the send response, so
			// they are not stored twice. Own messages sent elsewhere are added.
			if (mine && findByMessageId(String.valueOf(id)) != null) {
				continue;
			}
			KTChatMessage message = new KTChatMessage();
			message.messageId = String.valueOf(id);
			message.recordId = "r" + (nextRecordId++);
			message.type = json.optInt("type");
			message.text = json.optString("text");
			message.time = json.optLong("time");
			String extra = json.optString("extra", null);
			message.setExtra(extra == null ? null : extra.getBytes());
			// Own messages count as sent. Others are read or unread according to the server's read
			// flag.
			message.status = mine ? 4 : json.optInt("read") == 1 ? 2 : 1;
			Session s;
			// receiver_type 2 puts the message in the group's session. Other senders in the group
			// are built with their id only.
			if (json.optInt("receiver_type") == 2) {
				s = session(new KTChatGroup(json.optString("receiver_id")));
				message.receiver = s.target;
				if (mine) {
					message.sender = loginUser;
				} else {
					KTChatUser sender = new KTChatUser();
					sender.userId = senderId;
					message.sender = sender;
				}
			} else {
				KTChatUser other = new KTChatUser();
				// A direct session is keyed by the other user. Example: with login u1, a message
				// from u2 to u1 goes to session u2; its sender is the session's target and its
				// receiver the login user.
				other.userId = mine ? json.optString("receiver_id") : senderId;
				s = session(other);
				// The session's existing target object is reused, so profile data filled into it
				// shows on every message of that session.
				message.sender = mine ? loginUser : s.target;
				message.receiver = mine ? s.target : loginUser;
			}
			String mediaId = json.optString("media_id", null);
			if (mediaId != null) {
				message.media = new KTChatMedia();
				message.media.mediaId = mediaId;
				message.media.duration = json.optLong("duration");
				// The path depends only on the media id, so a file already downloaded for that id
				// is found and marked downloaded.
				message.media.path = new File(chatDir(), "media_" + mediaId).getPath();
				message.media.largeImagePath = message.media.path;
				message.media.status = new File(message.media.path).exists() ? KTChatMedia.STATUS_DOWNLOADED
						: KTChatMedia.STATUS_DOWNLOAD_DEFAULT;
			}
			synchronized (sessions) {
				add(s, message);
			}
			if (!mine) {
				received++;
				post("kt.chat.message.receive_success", message, 0);
				// Group listeners are not told about the group currently on screen.
				if (s.target instanceof KTChatGroup && !s.target.getId().equals(ChatHelper.activeSessionId)) {
					ChatListeners.notify(s.target.getId(), ChatListeners.EVENT_NEW_MESSAGE);
				}
			}
		}
		return received;
	}

	private static KTChatMessage findByMessageId(String messageId) {
		synchronized (sessions) {
			for (Session s : sessions.values()) {
				for (KTChatMessage message : s.messages) {
					if (messageId.equals(message.messageId)) {
						return message;
					}
				}
			}
		}
		return null;
	}

	// The session with that target, made (with that target object) when there is none.
	private static Session session(KTChatTarget target) {
		synchronized (sessions) {
			// An existing session keeps its first target object and the one passed in is dropped.
			// requestGroupInfo relies on this to get the shared group.
			Session s = sessions.get(target.getId());
			if (s == null) {
				s = new Session();
				s.target = target;
				sessions.put(target.getId(), s);
			}
			return s;
		}
	}

	private static void add(Session s, KTChatMessage message) {
		s.messages.add(message);
		// An open conversation's window grows by one so the new message is included. Callers hold
		// the sessions lock.
		if (s.shown > 0) {
			s.shown++;
		}
	}

	private static ArrayList<KTChatTarget> sessionTargets() {
		ArrayList<Session> list = new ArrayList<Session>();
		synchronized (sessions) {
			for (Session s : sessions.values()) {
				// Sessions without messages, such as those made by requestGroupInfo, are left out.
				if (!s.messages.isEmpty()) {
					list.add(s);
				}
			}
		}
		Collections.sort(list, new Comparator<Session>() {
			@Override
			public int compare(Session a, Session b) {
				long ta = a.messages.get(a.messages.size() - 1).time;
				long tb = b.messages.get(b.messages.size() - 1).time;
				// Sorted by last message time, newest first. Example: last times 100 and 200 give
				// 1 for (100, 200), so the 200 session comes first.
				return ta < tb ? 1 : ta > tb ? -1 : 0;
			}
		});
		ArrayList<KTChatTarget> targets = new ArrayList<KTChatTarget>();
		for (Session s : list) {
			targets.add(s.target);
		}
		return targets;
	}

	// ---- users and groups ----

	/** Asks whether the user is blocked; posts kt.chat.userinfo.get.success with the user (isBlocked set). */
	public static void requestUserInfo(Context context, final KTChatUser user) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("chat/user/info"), true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (success) {
					// blocked equal to 1 means blocked; any other value, or a missing field, means
					// not blocked.
					user.isBlocked = ((JSONObject) result).optJSONObject("user").optInt("blocked") == 1;
					post("kt.chat.userinfo.get.success", user, 0);
				} else {
					post("kt.chat.userinfo.get.failed", user, 0);
				}
			}
		});
		request.addParameter("user_id", user.userId);
		NetRequests.send(request);
	}

	public static void blockUser(Context context, KTChatUser user) {
		setBlocked(user, true, "chat/block/add", "kt.chat.user.block");
	}

	public static void unblockUser(Context context, KTChatUser user) {
		setBlocked(user, false, "chat/block/remove", "kt.chat.user.unblock");
	}

	private static void setBlocked(final KTChatUser user, final boolean blocked, String path, final String event) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve(path), true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (success) {
					user.isBlocked = blocked;
				}
				// The event name is built from the base, for example kt.chat.user.block.success. A
				// failure carries the KTError code.
				post(event + (success ? ".success" : ".failed"), user, success ? 0 : ((KTError) error).code);
			}
		});
		request.setHttpMethod(1);
		request.addParameter("user_id", user.userId);
		NetRequests.send(request);
	}

	/** Posts kt.chat.blocklist.get.success with the blocked users (ids only; ChatUserLoader fills them in). */
	public static void requestBlockedList(Context context) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("chat/block/list"), true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (!success) {
					post("kt.chat.blocklist.get.failed", error, 0);
					return;
				}
				List<KTChatTarget> users = new ArrayList<KTChatTarget>();
				JSONArray array = ((JSONObject) result).optJSONArray("users");
				for (int i = 0; array != null && i < array.length(); i++) {
					KTChatUser user = new KTChatUser();
					user.userId = array.optJSONObject(i).optString("user_id");
					user.isBlocked = true;
					users.add(user);
				}
				post("kt.chat.blocklist.get.success", users, 0);
			}
		});
		NetRequests.send(request);
	}

	/**
	 * Gets the group's name, icon and description (joining the group, whose messages then come in);
	 * posts kt.chat.groupinfo.request.success/failed with the group (getId() == groupKey). With
	 * refresh false, a group already known is posted as it is.
	 */
	public static void requestGroupInfo(Context context, String groupKey, boolean refresh) {
		// session returns the stored group if one exists, so the info is written into the same
		// object that received messages point to. An unknown key gets an empty session.
		final KTChatGroup group = (KTChatGroup) session(new KTChatGroup(groupKey)).target;
		// Without refresh, a group whose name is already set is answered from memory and no
		// request is made.
		if (!refresh && group.getGroupName() != null) {
			post("kt.chat.groupinfo.request.success", group, 0);
			return;
		}
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("chat/group/info"), true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				JSONObject json = success ? ((JSONObject) result).optJSONObject("group") : null;
				if (json == null) {
					post("kt.chat.groupinfo.request.failed", group, 0);
					return;
				}
				group.setGroupName(json.optString("group_name"));
				group.setGroupIconPath(json.optString("group_icon", null));
				group.setGroupInfo(json.optString("group_info"));
				post("kt.chat.groupinfo.request.success", group, 0);
			}
		});
		request.addParameter("group_id", groupKey);
		NetRequests.send(request);
	}

	// ---- voice ----

	/**
	 * Starts recording a voice message to target (format 0: AMR narrow band, the only one); with
	 * autoStop the recording ends at maxMillis. Posts kt.chat.talk.started (data: the message), or
	 * kt.chat.talk.start.failed.
	 */
	public static void startTalk(Context context, KTChatTarget target, int format, boolean autoStop, int maxMillis) {
		// Any playback and any recording in progress end first. The earlier recording reports
		// stopped or failed as usual.
		stopPlay(context);
		finishTalk(false);
		KTChatMessage message = new KTChatMessage();
		message.type = 1;
		message.sender = loginUser;
		message.receiver = target;
		message.media = new KTChatMedia();
		// Each recording gets its own file in the chat folder, named by the current time.
		message.media.path = new File(chatDir(), "voice_" + System.currentTimeMillis() + ".amr").getPath();
		message.media.status = KTChatMedia.STATUS_DOWNLOADED;
		MediaRecorder r = new MediaRecorder();
		try {
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			r.setOutputFile(message.media.path);
			if (autoStop) {
				r.setMaxDuration(maxMillis);
				r.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						// A callback from a recorder that has since been replaced is ignored.
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mr == recorder) {
							finishTalk(true);
						}
					}
				});
			}
			r.prepare();
			r.start();
		} catch (Exception e) {
			// A setup failure releases the recorder and deletes the partial file. The talk fields
			// stay untouched, so no recording counts as active.
			KTLog.d(TAG, "start talk failed", e);
			r.release();
			new File(message.media.path).delete();
			post("kt.chat.talk.start.failed", message, 0);
			return;
		}
		recorder = r;
		talkMessage = message;
		// elapsedRealtime is monotonic, so wall-clock changes do not affect the duration.
		talkStart = SystemClock.elapsedRealtime();
		post("kt.chat.talk.started", message, 0);
	}

	/** Ends the recording: kt.chat.talk.stopped with the message (media.duration set), or kt.chat.talk.stop.failed. */
	public static void stopTalk(Context context) {
		finishTalk(false);
	}

	// A recording under MIN_TALK_MILLIS is reported as failed (the page deletes it); one that hit
	// the limit as kt.chat.talk.stop.time.over.
	private static void finishTalk(boolean timeOver) {
		MediaRecorder r = recorder;
		KTChatMessage message = talkMessage;
		if (r == null) {
			return;
		}
		// The fields are cleared before stopping, so a second call, such as a max-duration
		// callback after stopTalk, returns at the null check.
		recorder = null;
		talkMessage = null;
		message.media.duration = SystemClock.elapsedRealtime() - talkStart;
		boolean stopped = true;
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
			// example right after start.
			r.stop();
		} catch (RuntimeException e) {
			stopped = false;
		}
		r.release();
		// Example: 800 ms is under the 1000 ms minimum and fails; 1500 ms stops normally.
		if (!stopped || message.media.duration < MIN_TALK_MILLIS) {
			post("kt.chat.talk.stop.failed", message, 0);
		} else {
			post(timeOver ? "kt.chat.talk.stop.time.over" : "kt.chat.talk.stopped", message, 0);
		}
	}

	/** The input level of the recording, 0 to 100. */
	public static int talkingPower(Context context) {
		MediaRecorder r = recorder;
		try {
			// getMaxAmplitude gives the peak since the previous call, up to 32767. Example: 16384
			// × 100 / 32767 = 50 with integer division.
			return r == null ? 0 : r.getMaxAmplitude() * 100 / 32767;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Plays the voice message's file (any thread; playback runs on the main thread), stopping the
	 * one playing. Posts kt.chat.message.play.started, then .play.stopped when it ends; or
	 * .play.failed.
	 */
	public static void playMessage(Context context, final KTChatMessage message) {
		// Saved on the calling thread before playback is queued, so entries the caller just added
		// persist.
		ChatHelper.saveListenedMessages();
		main.post(new Runnable() {
			@Override
			public void run() {
				// Stopping first posts play.stopped for the clip that was playing.
				stopPlay(null);
				final MediaPlayer p = new MediaPlayer();
				try {
					p.setDataSource(message.media.path);
					p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Completion of a player that was already replaced is ignored.
							if (mp == player) {
								stopPlay(null);
							}
						}
					});
					p.prepare();
					p.start();
				} catch (Exception e) {
					KTLog.d(TAG, "play failed", e);
					p.release();
					post("kt.chat.message.play.failed", message, 0);
					return;
				}
				player = p;
				playing = message;
				post("kt.chat.message.play.started", message, 0);
			}
		});
	}

	public static void stopPlay(Context context) {
		MediaPlayer p = player;
		KTChatMessage message = playing;
		if (p == null) {
			return;
		}
		player = null;
		playing = null;
		message.isPlaying = false;
		try {
			// stop can throw in a bad player state. release runs in either case.
			p.stop();
			post("kt.chat.message.play.stopped", message, 0);
		} catch (RuntimeException e) {
			post("kt.chat.message.play.stop.failed", message, 0);
		}
		p.release();
	}

	// ---- files and events ----

	private static File chatDir() {
		// Lives in the app's cache directory, which can be cleared. receive rechecks file
		// existence each time it builds a message.
		File dir = new File(AppContext.getContext().getCacheDir(), "elmetia_chat");
		dir.mkdirs();
		return dir;
	}

	// Deletes the message's file if it lies in the chat's own folder (recordings and downloads).
	private static void deleteLocalFile(KTChatMessage message) {
		// Only files whose parent is this folder are deleted, so files from elsewhere are kept.
		if (message.media != null && message.media.path != null
				&& new File(message.media.path).getParentFile().equals(chatDir())) {
			new File(message.media.path).delete();
		}
	}

	private static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		// The buffer is sized from the file length up front. Reading stops early if the stream
		// ends first.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	private static void post(final String name, final Object data, final int code) {
		// Every notification goes through the main handler, so observers run on the main thread in
		// posting order.
		main.post(new Runnable() {
			@Override
			public void run() {
				EventMessage message = new EventMessage(name);
				message.data = data;
				message.code = code;
				NotificationCenter.postNotification(message);
			}
		});
	}
}
