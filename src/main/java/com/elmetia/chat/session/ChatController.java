/*
 * Runs a chat screen for a single user or a group: a message list, text and emoji input, image and
 * camera sending, and hold-to-talk voice recording. The constructor reads chatType and may
 * register chat-library observers straight away. For chatType 2 with a gameCode, that step waits:
 * requestGroupKey fetches a key, KTChat resolves the group, and the groupinfo success notification
 * sets chatTarget and registers the observers then. Recording runs from the talk button's touch
 * listener through beginTalk and startTalking to handler messages in handleMessage, with a Timer
 * counting seconds and a worker thread polling volume. Messages from notifications, sends and
 * history loads become cells through createItem or createItems, and are added to the list by
 * appendItem or appendItems.
 */
package com.elmetia.chat.session;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.avatar.crop.PhotoPickerPage;
import com.elmetia.callback.DataCallback;
import com.elmetia.cell.ChatMessageItem;
import com.elmetia.cell.ChatVoiceItem;
import com.elmetia.chat.ChatHelper;
import com.elmetia.chat.ChatPanel;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.group.GroupKeyFetcher;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.EmojiPage;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.PopupMenuHelper.PopupParams;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.ImageItem;
import com.elmetia.model.RecordIdProvider;
import com.elmetia.model.TextValue;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.likes.UserProfilePage;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.tools.FloatingState;
import com.elmetia.tools.StringUtils;
import com.elmetia.ui.DialogUtils;
import com.elmetia.widget.ChatVolumeView;
import com.elmetia.widget.LoginDialogBuilder;
import com.elmetia.widget.PressFeedbackListener;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuPopup;
import com.elmetia.widget.menu.MenuPopup.Listener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatController extends ListPage implements OnItemActionListener
{

	public static long         lastTimestamp;
	/**
	 * Static, so every instance shares it. beginTalk sets it and resetTalkState clears it.
	 * startTalking's worker loop keeps posting volume updates until it turns false, and
	 * onBackPressed does nothing while it is true.
	 */
	public static boolean      isTalking;

	/**
	 * A talk-button press shorter than this goes to handler case 10 instead of stopping and
	 * sending. A stopped recording must also last longer than this before the talk.stopped branch
	 * posts it for sending.
	 */
	private int                shortPressMillis    = 1000;
	/**
	 * Comes from the constructor's params. The switches branch only on 1 and 2; for any other
	 * value, bindViews hides both the chat layout and the error layout.
	 */
	private int                chatType;
	/**
	 * Set to false when the voice, emoji-toggle or extra button replaces text entry; showTextInput
	 * sets it back to true.
	 */
	private boolean            textInputEnabled    = true;
	/**
	 * The recording cap. It is passed to KTChat.startTalk, bounds the durations the talk.stopped
	 * branch accepts, and caps the seconds counter at 60 (60000 / 1000).
	 */
	long                       maxTalkMillis       = 60 * 1000;

	ListView                   messageList;
	TextView                   sendButton;
	ImageView                  voiceButton;
	EditText                   inputEdit;
	ScrollView                 scrollView;
	ImageView                  imageButton;
	ImageView                  cameraButton;
	RelativeLayout             inputBar;
	LinearLayout               toolPanel;
	FrameLayout                extraPanel;
	LinearLayout               keyboardPanel;
	ImageView                  emojiToggle;
	TextView                   talkButton;
	ImageView                  extraButton;
	ImageView                  keyboardButton;
	ImageView                  extraCloseButton;
	ImageView                  quickButton;
	View                       volumeLayout;

	/**
	 * Set whenever a message is received, sent, marked read or deleted through the resend menu. If
	 * it is true at onDestroy, a session-content-changed notification is posted with chatTarget.
	 */
	private boolean            hasUnread;
	/**
	 * The time of the previous back press in a game chat, used by onBackPressed for the
	 * three-second double-press check.
	 */
	private long               lastToastTime;

	private TimerTask          volumeTask;
	private Timer              volumeTimer;
	private ItemAdapter        messageAdapter;
	private boolean            isPaused            = false;
	/**
	 * Filled in by the voice-tap case of onItemAction with the milliseconds since the previous
	 * tap; pressInterval holds that previous tap's timestamp.
	 */
	private long               lastPlayTime;
	private long               pressInterval;
	/**
	 * The pause taken on a worker thread before each voice message is played.
	 */
	private int                playDelayMillis     = 200;
	/**
	 * The seconds shown during recording. It starts at 1, the timer task adds one on each tick,
	 * and cancelTimers puts it back to 1.
	 */
	int                        talkSeconds         = 1;

	/**
	 * A queue of voice messages tapped for playback. It is created only in
	 * registerMessageListeners, so the play branches rely on that having run.
	 */
	ArrayList<KTChatMessage>   pendingMessages;
	/**
	 * The talk button's background, captured again on every touch event. startTalking darkens it
	 * and touch-up clears the filter.
	 */
	Drawable                   messageBackground;
	/**
	 * A new instance is made on every touch event; startTalking fills it through
	 * setBrightnessMatrix before using it.
	 */
	ColorMatrix                grayMatrix;
	/**
	 * Holds the EmojiPage built in onViewCreated. The extra button puts its view into extraPanel.
	 */
	private LoginDialogBuilder emojiPanel;

	/**
	 * Taken from the talk.stop.time.over notification. Handler case 9 falls back to it when its
	 * message carries no recording.
	 */
	KTChatMessage              lastTalkMessage;
	private long               pressDownTime       = 0;
	private long               pressUpTime         = 0;
	/**
	 * Set by handler case 10 so that a later case 9 carrying a recording object does not send it.
	 */
	private boolean            isCancelled         = false;
	/**
	 * Cleared when the finger slides more than 50 px outside the talk button. sendMessageItem
	 * reads it and then sets it back to true.
	 */
	private boolean            willSend            = true;
	/**
	 * Filled only by a successful requestGroupKey. When it is non-empty, setInputLocked uses
	 * ChatPanel's view, the camera button hides FloatingState, and profile opening from message
	 * avatars is turned off.
	 */
	private String             groupKey;
	private ChatVolumeView     volumeView;
	private KTChatTarget       chatTarget;
	private String             gameCode;
	/**
	 * This flag and targetAvatarLoaded let whichever avatar callback finishes second request the
	 * messages.
	 */
	private boolean            selfAvatarLoaded;
	private boolean            targetAvatarLoaded;
	private KTChatUser         currentUser;
	/**
	 * The camera photo's path, kept until the kt_image_preview_finish notification sends it.
	 */
	private String pendingImagePath;

	public ChatController(Context context, Intent intent, HashMap<String, Object> params)
	{
		// params must hold an Integer under "chatType"; if it is missing, unboxing throws a
		// NullPointerException. Case 1 has a direct target and registers observers at once. Case 2
		// with a gameCode leaves chatTarget null until the group is resolved.
		super(context, intent);
		chatType = (Integer) params.get("chatType");
		switch (chatType) {
			case 1:
				getOptionsCopy().hideTitleBar = true;
				chatTarget = (KTChatTarget) params.get("target");
				registerMessageListeners(context);
				break;
			case 2:
				getOptionsCopy().hideTitleBar = false;
				gameCode = (String) params.get("gameCode");
				if (gameCode == null) {
					chatTarget = (KTChatTarget) params.get("target");
					registerMessageListeners(context);
				}
				break;
		}
	}

	/**
	 * Works only when there is a gameCode. If the user is not logged in, the error view is shown.
	 * On a successful fetch the key is read from chat_group_key[gameCode]. A missing or empty key,
	 * or a chat library that is unavailable or whose loginStatus is not 1, shows the
	 * group_chat_unavailable error. A failed request shows a toast and an error view with no text.
	 */
	private void requestGroupKey()
	{
		if (this.gameCode != null) {
			if (!LoginManager.isLoggedIn()) {
				showErrorView(getContext().getResources().getString(StringIds.group_chat_unavailable));
			} else {
				scheduleLoadingDefault();
				int netRequest = GroupKeyFetcher.fetchGroupKey(gameCode, new KTNetRequestListener()
				{
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseData,
							Object errorInfo)
					{
						if (success) {
							JSONObject response = (JSONObject) responseData;
							JSONObject mapJSON = response.optJSONObject("chat_group_key");
							if (mapJSON != null && mapJSON.has(gameCode)) {
								groupKey = mapJSON.optString(gameCode);
								if (!TextUtils.isEmpty(groupKey)) {
									// The groupinfo observers are registered only here, right
									// before requestGroupInfo, so its success or failure reaches
									// onNotification only on this path.
									if (KTChat.isAvailable(AppContext.getContext()) && KTChat.loginStatus(AppContext.getContext()) == 1) {
										NotificationCenter.addObserver(ChatController.this, "kt.chat.groupinfo.request.success");
										NotificationCenter.addObserver(ChatController.this, "kt.chat.groupinfo.request.failed");
										KTChat.requestGroupInfo(getContext(), groupKey, true);
									} else {
										showErrorView(getContext().getResources().getString(StringIds.group_chat_unavailable));
									}
								} else {
									showErrorView(getContext().getResources().getString(StringIds.group_chat_unavailable));
								}
							} else {
								showErrorView(getContext().getResources().getString(StringIds.group_chat_unavailable));
							}
						} else {
							StringUtils.showToast(StringIds.request_failed);
							showErrorView((String) null);
						}
					}
				});
				addRequestTag(netRequest);
			}
		}
	}

	/**
	 * The reverse of showErrorView. It hides the error layout and shows the chat layout, and is
	 * used once the group has been resolved.
	 */
	private void resetInputPanel()
	{
		cancelLoading();
		showContent();
		View rootView = getContentView();
		rootView.findViewById(IdRes.error_layout).setVisibility(View.GONE);
		rootView.findViewById(IdRes.chat_layout).setVisibility(View.VISIBLE);
		refreshContentView();
	}

	private void bindListeners()
	{
		// Implements hold-to-talk. Down starts recording, move toggles between send and cancel by
		// finger position, and up, cancel or outside ends it. The end is routed by press length to
		// handler case 10 or to stopTalk followed by case 9.
		this.talkButton.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int vWidth = v.getWidth();
				int vHeight = v.getHeight();
				int x = (int) event.getX();
				int y = (int) event.getY();
				messageBackground = v.getBackground();
				// Bounds with a 50 px margin on each side, as {left, right, top, bottom}. For a
				// 200x80 button, a finger at x=260 is past 250, so willSend turns false and the
				// label reads release-to-cancel.
				int[] array = new int[] { -50, vWidth + 50, -50, vHeight + 50, };
				int action = event.getAction();
				grayMatrix = new ColorMatrix();
				switch (action) {
					case MotionEvent.ACTION_DOWN: {
						pressDownTime = System.currentTimeMillis();
						TextView view = (TextView) v;
						view.setText(AppContext.getContext().getResources().getString(StringIds.release_to_send));
						// Sets the label before beginTalk. beginTalk may reset it to hold-to-talk
						// at once if there is no network.
						beginTalk(v);
						// volumeView is non-null only after setInputLocked(false) has found it
						// inside beginTalk.
						if (volumeView != null) {
							volumeView.setState(0);
						}
						break;
					}
					case MotionEvent.ACTION_MOVE:
						if (volumeView != null) {
							if (x < array[0] || x > array[1] || y < array[2] || y > array[3]) {
								volumeView.setState(1);
								talkButton.setText(AppContext.getContext().getResources().getString(StringIds.release_to_cancel));
								willSend = false;
							} else {
								volumeView.setState(0);
								talkButton.setText(AppContext.getContext().getResources().getString(StringIds.release_to_send));
								willSend = true;
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_OUTSIDE: {
						// Removes the darkening that startTalking applied to the background.
						if (messageBackground != null) {
							messageBackground.setColorFilter(null);
						}
						v.invalidate();
						pressUpTime = System.currentTimeMillis();
						// volumeLayout is non-null only while the recording overlay is set up.
						// After resetTalkState nulls it, a release does nothing here. A 600 ms
						// press with shortPressMillis 1000 posts what 10; a 1500 ms press stops
						// recording and posts what 9 with no object, so case 9 uses
						// lastTalkMessage.
						if (volumeLayout != null) {
							if (pressUpTime - pressDownTime < shortPressMillis) {
								Message message = new Message();
								message.what = 10;
								message.obj = messageBackground;
								getHandler().sendMessage(message);
							} else {
								KTChat.stopTalk(getContext());
								getHandler().sendEmptyMessage(9);
							}
						}
						break;
					}
				}

				// Returning true consumes every event, so the button keeps getting move and up
				// events for the whole gesture.
				return true;
			}
		});
		this.inputEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				if (textInputEnabled == false) {

				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Typing while the tool panel is visible switches back to text mode; showTextInput
				// hides that panel.
				if (toolPanel.getVisibility() == View.VISIBLE) {
					showTextInput();
				}

				// An empty input shows the voice button and any text shows the send button, so
				// only one of the two is visible at a time.
				if (inputEdit.getText().toString().length() == 0) {
					sendButton.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.GONE);
				}
			}
		});
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// On gaining focus it reasserts focusability and requests focus both normally and
				// from touch.
				if (hasFocus) {
					inputEdit.setFocusable(true);
					inputEdit.setFocusableInTouchMode(true);
					inputEdit.requestFocus();
					inputEdit.requestFocusFromTouch();
				}
			}
		});

		registerLayoutListener();
	}

	/**
	 * Detects the soft keyboard by comparing the bottom of the visible frame with the screen
	 * height. When they are equal (no keyboard) and the list stacks from the bottom, stacking is
	 * turned off and the last row is selected. When the frame is shorter and the list has at most
	 * five rows or no adapter, the list stacks from the bottom so the few messages stay next to
	 * the input bar.
	 */
	private android.view.ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
		public void onGlobalLayout()
		{
			int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
			Rect outRect = new Rect();
			Window window = ((Activity) getContext()).getWindow();
			View decorView = window.findViewById(android.R.id.content);
			decorView.getWindowVisibleDisplayFrame(outRect);
			int decorViewBottom = outRect.bottom;

			// True only when there is at least one row, so setSelection is never given -1.
			boolean b = messageAdapter != null && messageAdapter.getCount() > 0;
			if (decorViewBottom == screenHeight) {
				if (messageList.isStackFromBottom()) {
					messageList.setStackFromBottom(false);
					if (b) {
						messageList.setSelection(messageAdapter != null ? messageAdapter.getCount() - 1 : 0);
					}
				}
			}
			else {
				if (outRect.height() > 0 && (messageAdapter == null || (messageAdapter != null && messageAdapter.getCount() <= 5))) {
					messageList.setStackFromBottom(true);
				}
			}
		}
	};

	/**
	 * Added to the activity's content view; onDestroy removes the same listener object.
	 */
	private void registerLayoutListener()
	{
		((Activity) getContext()).getWindow().findViewById(android.R.id.content)
				.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
	}

	// 发送文本
	private void sendTextMessage()
	{
		// Content over 500 characters is cut, so a 620-character input sends only the first 500.
		// The sender's nickname and head URL are stored as JSON bytes in the message extra; a
		// JSONException only skips the extra. The message is sent, the input cleared, and the cell
		// appended with a forced scroll.
		setSending(true);
		String content = inputEdit.getText().toString();
		content = content.length() > 500 ? content.substring(0, 500) : content;
		KTChatMessage message = new KTChatMessage();
		message.text = content;
		message.receiver = chatTarget;
		message.sender = currentUser;
		message.type = 3;
		message.status = 3;
		JSONObject senderExt = new JSONObject();
		final CheckableItem loginUser = LoginManager.getLoginUser();
		try {
			senderExt.putOpt("sender_nickname", loginUser.nickname);
			senderExt.putOpt("sender_headurl", loginUser.headUrl);
			message.setExtra(senderExt.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KTChat.sendMessage(getContext(), message);
		inputEdit.setText("");
		BaseCell item = createItem(message);
		appendItem(item, true);
	}

	/**
	 * Undoes the recording UI. setInputLocked(true) hides the overlay, the label goes back to
	 * hold-to-talk, and the timers stop. Nulling volumeLayout and volumeView makes touch-up and
	 * volume updates do nothing until the next beginTalk finds them again.
	 */
	private void resetTalkState()
	{
		setInputLocked(true);
		talkButton.setText(getContext().getResources().getString(StringIds.hold_to_talk));
		cancelTimers();
		isTalking = false;
		volumeLayout = null;
		lastTalkMessage = null;
		isCancelled = false;
		volumeView = null;
	}

	/**
	 * Cancelling the Timer stops further ticks. Resetting talkSeconds to 1 makes the next
	 * recording count from one, and clearing the press times drops the last gesture's timing.
	 */
	private void cancelTimers()
	{
		if (volumeTimer != null) {
			volumeTimer.cancel();
			volumeTimer = null;
		}
		if (volumeTask != null) {
			volumeTask = null;
		}
		talkSeconds = 1;
		pressDownTime = 0;
		pressUpTime = 0;
	}

	/**
	 * isFirst marks a cell that starts a new time group. It is true for the first row, or when the
	 * message is more than 300000 ms (five minutes) after the last row: 10:00:00 and 10:06:00 are
	 * 360000 ms apart, so it is true. A message with time 0 or less in a non-empty list stays
	 * false. My own messages become ChatMessageItem and others ChatVoiceItem; in a single-user
	 * chat the sender and receiver are rewritten to this page's objects.
	 */
	private BaseCell createItem(KTChatMessage message)
	{
		BaseCell retVal;
		boolean isFirst = messageAdapter == null || messageAdapter.getCount() == 0;
		if (!isFirst && message.time > 0) {
			BaseCell weakReference = (BaseCell) messageAdapter.getItem(messageAdapter.getCount() - 1);
			RecordIdProvider cellValue = (RecordIdProvider) weakReference.getItem();
			KTChatMessage preMessage = (KTChatMessage) cellValue.getValue();
			if (preMessage != null) {
				if ((message.time - preMessage.time) > (5 * 60 * 1000)) {
					isFirst = true;
				} else {
					isFirst = false;
				}
			}
		}
		if (ChatHelper.isSentByMe(message)) {
			message.sender = currentUser;
			message.receiver = chatTarget;
			retVal = new ChatMessageItem(this, message, isFirst);
		} else {
			switch (chatType) {
				case 1:
					message.sender = chatTarget;
					message.receiver = currentUser;
					break;
			}
			retVal = new ChatVoiceItem(this, message, isFirst);
		}
		return retVal;
	}

	/**
	 * Uses the same five-minute rule as createItem, but compares each message with the one before
	 * it in the batch, not with rows already shown. A null list gives an empty result.
	 */
	private ArrayList<BaseCell> createItems(ArrayList<KTChatMessage> messages)
	{
		ArrayList<BaseCell> retVal;
		int count = (messages == null ? 0 : messages.size());
		retVal = new ArrayList<BaseCell>();
		for (int i = 0; i < count; i++) {
			KTChatMessage message = messages.get(i);
			boolean firstMsg = (i == 0);
			if (!firstMsg) {
				firstMsg = message.time - messages.get(i - 1).time > 5 * 60 * 1000;
			}
			if (ChatHelper.isSentByMe(message)) {
				message.sender = currentUser;
				message.receiver = chatTarget;
				retVal.add(new ChatMessageItem(this, message, firstMsg));
			} else {
				switch (chatType) {
					case 1:
						message.receiver = currentUser;
						message.sender = chatTarget;
						break;
				}
				retVal.add(new ChatVoiceItem(this, message, firstMsg));
			}
		}
		return retVal;
	}

	/**
	 * Builds a colour matrix that adds the same offset to R, G and B. With brightness 0.3888889,
	 * scale is 1.3888889, lightness is -0.5 * 1.3888889 + 0.5 = -0.1944, and times 255 that is
	 * about -49.6. Each channel therefore drops by about 50, which darkens the image.
	 */
	private void setBrightnessMatrix(ColorMatrix matrix, float brightness)
	{
		float scale = brightness + 1f;
		float lightness = -0.5f * scale + 0.5f;
		lightness *= 255f;
		float[] brightColor = new float[] { 1, 0, 0, 0, lightness, 0, 1, 0, 0, lightness, 0, 0, 1, 0,
				lightness, 0, 0, 0, 1, 0 };
		matrix.set(brightColor);
	}

	// 图片消息的点击事件处理
	private void previewImageMessage(KTChatMessage message, boolean loadIfNecessary)
	{
		// largeImagePath is preferred and path is the fallback; if both are empty nothing happens.
		// If the file is missing, loadIfNecessary starts a download whose success notification
		// calls back here with false, so a second miss cannot start another download.
		String imagePath = message.media.largeImagePath;
		if (TextUtils.isEmpty(imagePath)) {
			imagePath = message.media.path;
		}
		if (!TextUtils.isEmpty(imagePath)) {
			File file = new File(imagePath);
			if (file.exists()) {
				ImageItem sImageItem = new ImageItem();
				sImageItem.description = imagePath;
				Intent intent = new Intent();
				intent.putExtra("image_isPreview", true);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("image_single_url", sImageItem);
				PageUtils.showImageGallery(intent, params, this);
			} else {
				if (loadIfNecessary) {
					scheduleLoadingDefault();
					KTChat.downloadMessage(getContext(), message);
				}
			}
		}
	}

	private void confirmBlockUser(final KTChatTarget target)
	{
		// The target is cast to KTChatUser when confirmed. The result arrives as a block success
		// or failure notification.
		String format = AppContext.getContext().getString(StringIds.block_user_message);
		String message = StringUtils.format(format,
				new Object[] { target.displayName() });
		String title = AppContext.getContext().getString(StringIds.block_user_title);
		DialogUtils.showAlert(getContext(), title, message, StringIds.confirm, StringIds.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				KTChat.blockUser(getContext(), (KTChatUser) target);
			}
		}, true);
	}

	private void applyDialogTitle(DialogOptions options)
	{
		// A missing chatTarget, as in a game chat before the group resolves, gets the generic
		// group title.
		if (chatTarget != null) {
			options.title = chatTarget.displayName();
		} else {
			options.title = AppContext.getContext().getString(StringIds.group_chat_title);
		}
		if (gameCode == null) {
			options.showBackButton = true;
		}
	}

	/**
	 * When forceScroll is true, the list always scrolls to the new row. Otherwise it scrolls only if the
	 * last row was already visible, so reading older messages is not interrupted by incoming ones.
	 */
	private void appendItem(BaseCell item, boolean forceScroll)
	{
		// The scroll decision is taken before the row is added. With 10 rows and last visible
		// position 9 the list scrolls; at position 6 it stays put. The first item creates and
		// attaches the adapter.
		if (messageList != null) {
			boolean scrollToEnd = true;
			if (!forceScroll) {
				scrollToEnd = messageList.getLastVisiblePosition() == (messageAdapter != null ? messageAdapter.getCount() - 1
						: 0);
			}

			if (messageAdapter == null) {
				ArrayList<BaseCell> data = new ArrayList<BaseCell>();
				data.add(item);
				messageAdapter = new ItemAdapter(getContext(), messageList, data);
				messageList.setAdapter(messageAdapter);
				messageAdapter.refresh();
			} else {
				messageAdapter.addItem(item);
				messageAdapter.refresh();
			}
			if (scrollToEnd) {
				messageList.setSelection(messageAdapter.getCount() - 1);
				messageList.smoothScrollToPosition(messageAdapter.getCount() - 1);
			}
		}
	}

	// 选中某个emoji后在输入框中插入它的表情文字
	private void insertEmoji(TextValue value)
	{
		// Hides the keyboard and edits at the selection start. For "delete", one character is
		// removed unless the single character before the cursor does not match the pattern but the
		// two before it fully do; in that case both are removed, so a two-unit emoji goes in one
		// step. At position 0 nothing is deleted.
		KeyboardUtils.hideKeyboard(inputEdit);
		final int selectionPosition = inputEdit.getSelectionStart();
		String str = value.value;
		// 删除Emoji图标
		if ("delete".equals(str)) {
			String content = inputEdit.getText().toString();
			if (selectionPosition > 0) {
				String emojiStr = content.substring(selectionPosition - 1, selectionPosition);
				String lastTwoChars = null;
				if (selectionPosition >= 2) {
					lastTwoChars = content.substring(selectionPosition - 2, selectionPosition);
				}
				Pattern pattern = Pattern
						.compile(
								"[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f",
								Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				Matcher matcher = pattern.matcher(emojiStr);
				if (matcher.find() || lastTwoChars == null || !pattern.matcher(lastTwoChars).matches()) {
					inputEdit.getText().delete(selectionPosition - 1, selectionPosition);
				} else {
					inputEdit.getText().delete(selectionPosition - 2, selectionPosition);
				}
			}
		} else {
			// The "dummy" value and empty values insert nothing.
			if ("dummy".equals(str) || TextUtils.isEmpty(str)) {
				return;
			} else {
				CharSequence emojiText = EmojiHelper.getEmojiText(getContext(), str);
				inputEdit.getText().insert(selectionPosition, emojiText);
			}
		}
	}

	private void showMessageMenu(Object data, final BaseCell cell)
	{
		// The copy item stays only for type 3, the type sendTextMessage sets. The popup is
		// anchored at the centre of the row, using offsets of half the width and minus half the
		// height.
		final KTChatMessage message = (KTChatMessage) data;
		Activity activity = (Activity) AppContext.getContext();
		MenuInflater menuInflater = activity.getMenuInflater();
		ActivityMenu popupMenu = new ActivityMenu(activity);
		menuInflater.inflate(MenuIds.message_menu, popupMenu);
		if (message.type != 3) {
			popupMenu.removeItem(IdRes.menu_copy);
		}
		PopupParams param = new PopupParams();
		param.menu = popupMenu;
		View anchor = PageUtils.findItemView(messageList, cell);
		param.anchor = anchor;
		param.gravity = 1;
		param.offsetX = (anchor.getWidth() / 2);
		param.offsetY = -(anchor.getHeight() / 2);
		param.dismissCallback = (new Listener()
		{
			@Override
			public void onMenuDismissed(MenuPopup dismiss)
			{
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onItemSelected(MenuPopup dismiss, MenuItem item)
			{
				if (item.getItemId() == IdRes.menu_copy) {
					copyText(message.text);
				} else if (item.getItemId() == IdRes.menu_delete) {
					// Playback is stopped before the delete. For messages from others, the id is
					// also dropped from the listened-message record.
					KTChat.stopPlay(getContext());
					KTChat.deleteMessage(getContext(), message);
					if (messageList != null) {
						messageAdapter.removeItem(cell);
						messageAdapter.refresh();
					}
					if (!ChatHelper.isSentByMe(message)) {
						JSONObject listenedMessages = ChatHelper.getListenedMessages();
						String messageId = message.messageId;
						if (listenedMessages.has(messageId)) {
							listenedMessages.remove(messageId);
						}
					}
				}
			}
		});
		showPopupMenu(param);
	}

	/**
	 * When prepend is true, the items are prepended for a history load. Otherwise they are appended.
	 */
	private void appendItems(ArrayList<BaseCell> items, boolean prepend)
	{
		// The check for "last row visible" uses the list as it is before the add. prepend true
		// puts the batch at index 0, which is how history loads go above existing rows. A new
		// adapter selects the last row.
		if (messageList != null) {
			boolean atBottom = true;
			if (messageList.getLastVisiblePosition() == (messageAdapter == null ? 0 : messageAdapter.getCount() - 1)) {
				atBottom = true;
			} else {
				atBottom = false;
			}

			if (messageList != null && atBottom) {
				messageList.setSelection(messageAdapter.getCount() - 1);
				messageList.smoothScrollToPosition(messageAdapter.getCount() - 1);
			}

			if (messageAdapter == null) {
				messageAdapter = new ItemAdapter(getContext(), messageList, items);
				messageList.setAdapter(messageAdapter);
				messageAdapter.refresh();
				messageList.setSelection(messageAdapter.getCount() - 1);
			} else {
				if (prepend) {
					messageAdapter.addItems(items, 0);
				} else {
					messageAdapter.addItems(items);
				}
				messageAdapter.refresh();
			}
		}
	}

	private void refreshMessageItem(KTChatMessage kTChatMessage)
	{
		// Looks up the shown cell by recordId. It sends event 201 with the message, then event 202
		// with the row's view, and does nothing if the message is not in the list.
		if (kTChatMessage != null && messageAdapter != null) {
			String recordId = kTChatMessage.recordId;
			BaseCell cell = messageAdapter.findCell(recordId);
			if (cell != null) {
				cell.handleEvent(201, 0, kTChatMessage);
				cell.handleEvent(202, 0, PageUtils.findItemView(messageList, cell));
			}
		}
	}

	private void playVoiceMessage(final KTChatMessage message, boolean loadIfNecessary)
	{
		// The reverse of the image preview order: path is preferred and largeImagePath is the
		// fallback.
		String path = message.media.path;
		if (TextUtils.isEmpty(path)) {
			path = message.media.largeImagePath;
		}
		if (!TextUtils.isEmpty(path)) {
			File audioFile = new File(path);
			if (audioFile.exists()) {
				// Runs on a pool thread. After playDelayMillis it records messageId with its time
				// in the listened record, but only if the message is under 604800000 ms (seven
				// days) old, then plays. A message eight days old is played but not recorded.
				com.lanvotec.util.ThreadPool.getExecutor().execute(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							Thread.sleep(playDelayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						String messageId = message.messageId;
						JSONObject listenedMessages = ChatHelper.getListenedMessages();
						if (!listenedMessages.has(messageId)) {
							long time = System.currentTimeMillis() - message.time;
							// 超过七天的语音消息不再记录
							if (time < 604800000L) {
								try {
									listenedMessages.put(messageId, message.time);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						KTChat.playMessage(getContext(), message);
					}
				});
			} else {
				// If the file is missing, a download starts, and the download.success branch of
				// onNotification plays the message.
				if (loadIfNecessary) {
					scheduleLoadingDefault();
					KTChat.downloadMessage(getContext(), message);
				}
			}
		}
	}

	private void configureUserDialog(DialogOptions options)
	{
		// Casts chatTarget to KTChatUser, so it is used only for chatType 1. A blocked target's
		// name goes into the blocked-user title format.
		if (((KTChatUser) chatTarget).isBlocked) {
			String displayName = chatTarget.displayName();
			options.title = StringUtils.format(AppContext.getContext()
					.getString(StringIds.blocked_user_title), new Object[] { displayName });
		} else {
			options.title = chatTarget.displayName();
		}
		options.showBackButton = true;
		options.addItem(DrawableIds.more_icon, new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				KeyboardUtils.hideKeyboard(getContentView());
				Activity activity = (Activity) AppContext.getContext();
				MenuInflater menuInflater = activity.getMenuInflater();
				ActivityMenu popupMenu = new ActivityMenu(activity);
				menuInflater.inflate(MenuIds.user_menu, popupMenu);
				// The block item is removed once the target is already blocked.
				if (((KTChatUser) chatTarget).isBlocked) {
					popupMenu.removeItem(IdRes.menu_block);
				}
				PopupParams param = new PopupParams();
				View anchor = getInnerView();
				param.anchor = anchor;
				param.offsetX = anchor.getWidth();
				param.dismissCallback = (new Listener()
				{
					@Override
					public void onMenuDismissed(MenuPopup dismiss)
					{
					}

					@Override
					@SuppressWarnings("deprecation")
					public void onItemSelected(MenuPopup dismiss, MenuItem item)
					{
						KTChat.stopPlay(getContext());
						final int id = item.getItemId();
						if (id == IdRes.menu_profile) {
							final Context context = AppContext.getContext();
							CheckableItem model = new CheckableItem();
							model.userId = chatTarget.getId();
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("model", model);
							UserProfilePage controller = new UserProfilePage(context, null, params);
							// The profile is opened, and the menu shown, only while the page is
							// not destroyed, because the throttled click and the menu callback can
							// run later.
							if (!isDestroyed()) {
								openControllerFrom(context, controller);
							}
						} else if (id == IdRes.menu_block) {
							confirmBlockUser(chatTarget);
						}
					}
				});
				param.menu = popupMenu;
				if (!isDestroyed()) {
					showPopupMenu(param);
				}
			}
		});
	}

	private void sendImages(ArrayList<ImageItem> photoItems)
	{
		// Each picked image that has a description path is sent as its own image message, in list
		// order.
		if (photoItems != null) {
			for (ImageItem imageItem : photoItems) {
				if (imageItem.description != null) {
					sendImageMessage(imageItem.description);
				}
			}
		}
	}

	private void setSending(boolean b)
	{
	}

	private void sendMessageItem(final KTChatMessage message)
	{
		// Called from handler case 9. The cell is appended before the send, then updated with
		// event 8 and refreshed with event 202. When willSend is false, the recording is stopped
		// and deleted instead. In both cases willSend goes back to true for the next gesture.
		if (willSend) {
			BaseCell item = createItem(message);
			appendItem(item, true);
			JSONObject senderExt = new JSONObject();
			final CheckableItem loginUser = LoginManager.getLoginUser();
			try {
				senderExt.putOpt("sender_nickname", loginUser.nickname);
				senderExt.putOpt("sender_headurl", loginUser.headUrl);
				message.setExtra(senderExt.toString().getBytes());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			KTChat.sendMessage(getContext(), message);
			String recordId = message.recordId;
			if (messageAdapter != null) {
				BaseCell cell = messageAdapter.findCell(recordId);
				if (cell != null) {
					cell.handleEvent(8, 0, message);
					cell.handleEvent(202, 0, PageUtils.findItemView(messageList, cell));
				}
			}
		} else {
			KTChat.stopTalk(getContext());
			KTChat.deleteMessage(getContext(), message);
		}
		willSend = true;
	}

	private void showErrorView(String errorMessage)
	{
		// An empty or null message hides the error text, so only the error layout shows.
		cancelLoading();
		showContent();
		View rootView = getContentView();
		rootView.findViewById(IdRes.chat_layout).setVisibility(View.GONE);
		rootView.findViewById(IdRes.error_layout).setVisibility(View.VISIBLE);
		TextView errorView = (TextView) rootView.findViewById(IdRes.error_text);
		if (TextUtils.isEmpty(errorMessage)) {
			errorView.setVisibility(View.GONE);
		} else {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(errorMessage);
		}
	}

// 发送图片
	private void sendImageMessage(String path)
	{
		// Any text in the input is attached as the message text and then cleared. The one path is
		// stored as both path and largeImagePath, so preview and playback lookups both find it.
		setSending(true);
		String content = inputEdit.getText().toString();
		KTChatMessage message = new KTChatMessage();
		message.text = content;
		message.receiver = chatTarget;
		message.sender = currentUser;
		message.type = 2;
		message.status = 3;
		JSONObject senderExt = new JSONObject();
		final CheckableItem loginUser = LoginManager.getLoginUser();
		try {
			senderExt.putOpt("sender_nickname", loginUser.nickname);
			senderExt.putOpt("sender_headurl", loginUser.headUrl);
			message.setExtra(senderExt.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KTChatMedia media = new KTChatMedia();
		media.path = path;
		media.largeImagePath = path;
		message.media = media;
		KTChat.sendMessage(getContext(), message);
		inputEdit.setText("");
		BaseCell item = createItem(message);
		appendItem(item, true);
	}

	private void bindViews(View rootView)
	{
		// Finds every view the click and touch handlers use; bindListeners and onButtonClick
		// depend on these fields being set first.
		messageList = (ListView) rootView.findViewById(IdRes.message_list);
		sendButton = (TextView) rootView.findViewById(IdRes.send_button);
		sendButton.setOnTouchListener(new PressFeedbackListener());
		voiceButton = (ImageView) rootView.findViewById(IdRes.voice_button);
		inputEdit = (EditText) rootView.findViewById(IdRes.input_edit);
		scrollView = (ScrollView) rootView.findViewById(IdRes.input_scroll);
		inputBar = (RelativeLayout) rootView.findViewById(IdRes.input_bar);
		toolPanel = (LinearLayout) rootView.findViewById(IdRes.tool_panel);
		extraPanel = (FrameLayout) rootView.findViewById(IdRes.extra_panel);
		emojiToggle = (ImageView) rootView.findViewById(IdRes.emoji_toggle);
		keyboardPanel = (LinearLayout) rootView.findViewById(IdRes.keyboard_panel);
		talkButton = (TextView) rootView.findViewById(IdRes.talk_button);
		extraButton = (ImageView) rootView.findViewById(IdRes.extra_button);
		imageButton = (ImageView) rootView.findViewById(IdRes.image_button);
		cameraButton = (ImageView) rootView.findViewById(IdRes.camera_button);
		keyboardButton = (ImageView) rootView.findViewById(IdRes.keyboard_button);
		extraCloseButton = (ImageView) rootView.findViewById(IdRes.extra_close_button);
		quickButton = (ImageView) rootView.findViewById(IdRes.quick_button);
		talkButton.setOnTouchListener(new PressFeedbackListener());
		// The camera and image buttons are hidden unless their feature flags are on.
		if (!FeatureFlags.isEnabled(2048L)) {
			cameraButton.setVisibility(View.GONE);
		}
		if (!FeatureFlags.isEnabled(4096L)) {
			imageButton.setVisibility(View.GONE);
		}

		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		float ratio = (float) displayWidth / displayHeight;
		// Matches 3:2 screens in either orientation: for 640x960, 960 / 640 = 1.5. Only in
		// portrait, and only with a group key, does the chat layout get the extra bottom margin.
		if ((ratio == 1.5 || (float) displayHeight / displayWidth == 1.5) && !TextUtils.isEmpty(groupKey)) {
			RelativeLayout linearLayout = (RelativeLayout) rootView.findViewById(IdRes.chat_layout);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
			int orientation = ((Activity) AppContext.getContext()).getResources().getConfiguration().orientation;
			switch (orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					params.bottomMargin = ((Activity) getContext()).getResources()
							.getDimensionPixelSize(DimenIds.chat_bottom_margin);
					break;
			}
		}
		// A game chat starts on the error layout until requestGroupKey and the groupinfo success
		// branch switch it over through resetInputPanel.
		switch (chatType) {
			case 1:
				rootView.findViewById(IdRes.error_layout).setVisibility(View.GONE);
				rootView.findViewById(IdRes.chat_layout).setVisibility(View.VISIBLE);
				break;
			case 2:
				if (gameCode != null) {
					rootView.findViewById(IdRes.error_layout).setVisibility(View.VISIBLE);
					rootView.findViewById(IdRes.chat_layout).setVisibility(View.GONE);
				} else {
					rootView.findViewById(IdRes.error_layout).setVisibility(View.GONE);
					rootView.findViewById(IdRes.chat_layout).setVisibility(View.VISIBLE);
				}
				break;
			default:
				rootView.findViewById(IdRes.error_layout).setVisibility(View.GONE);
				rootView.findViewById(IdRes.chat_layout).setVisibility(View.GONE);
				break;
		}
	}

	private void loadAvatarsAndMessages()
	{
		// Does nothing while chatTarget is null. In a game chat it first does real work when the
		// groupinfo success branch calls it again. It relies on currentUser, which
		// registerMessageListeners sets.
		if (chatTarget != null) {
			scheduleLoadingDefault();
			String currentUserAvatarUrl = null;
			String targetAvatarUrl = null;
			if (!TextUtils.isEmpty(currentUser.avatar())) {
				currentUserAvatarUrl = StringUtils.resizeImageUrl(currentUser.avatar(), ImageConfig.avatarSize, ImageConfig.avatarSize);
			}
			if (!TextUtils.isEmpty(chatTarget.avatar())) {
				targetAvatarUrl = StringUtils.resizeImageUrl(chatTarget.avatar(), ImageConfig.avatarSize, ImageConfig.avatarSize);
			}
			// Messages are requested, and loading is hidden, only after both avatar loads end.
			// Whichever callback finishes second triggers it. A failed load also ends in onLoaded
			// (with no bitmap), so the messages are requested all the same.
			AvatarLoader.loadAvatar(getContext(), currentUserAvatarUrl, new BitmapLoadCallback()
			{
				@Override
				public void onLoadFailed(String url)
				{

				}

				@Override
				public void onLoaded(String url, Bitmap bitmap)
				{
					selfAvatarLoaded = true;
					if (targetAvatarLoaded) {
						KTChat.requestMessages(getContext(), chatTarget, false);
						cancelLoading();
						showContent();
					}
				}
			}, false);
			AvatarLoader.loadAvatar(getContext(), targetAvatarUrl, new BitmapLoadCallback()
			{
				@Override
				public void onLoadFailed(String url)
				{

				}

				@Override
				public void onLoaded(String url, Bitmap bitmap)
				{
					targetAvatarLoaded = true;
					if (selfAvatarLoaded) {
						KTChat.requestMessages(getContext(), chatTarget, false);
						cancelLoading();
						showContent();
					}
				}
			}, false);
		}
	}

	private void registerMessageListeners(Context context)
	{
		// Marks this target as the active session and creates the playback queue. It marks unread
		// messages as read and records hasUnread. It then subscribes to every chat and activity
		// notification that onNotification handles.
		if (chatTarget != null) {
			ChatHelper.setActiveSessionId(chatTarget.getId());
			pendingMessages = new ArrayList<KTChatMessage>();
			if (KTChat.unreadMessageCount(context, chatTarget) > 0) {
				KTChat.markMessagesAsRead(getContext(), chatTarget);
				hasUnread = true;
			}
			currentUser = KTChat.currentLoginUser(getContext());
			ChatHelper.syncUser(LoginManager.getLoginUser(), currentUser);
			NotificationCenter.addObserver(this, "kt.chat.message.receive_success");
			NotificationCenter.addObserver(this, "kt.chat.message.receive_failed");
			NotificationCenter.addObserver(this, "kt.chat.message.send.success");
			NotificationCenter.addObserver(this, "kt.chat.message.send.failed");
			NotificationCenter.addObserver(this, "kt.chat.messages.get.success");
			NotificationCenter.addObserver(this, "kt.chat.messages.get.failed");
			NotificationCenter.addObserver(this, "kt.chat.messages.download.success");
			NotificationCenter.addObserver(this, "kt.chat.messages.download.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.user.block.success");
			NotificationCenter.addObserver(this,
					"kt.chat.user.block.failed");
			NotificationCenter
					.addObserver(this, "kt.chat.userinfo.get.success");
			NotificationCenter
					.addObserver(this, "kt.chat.userinfo.get.failed");
			NotificationCenter.addObserver(this, "kt.chat.messages.load.success");
			NotificationCenter.addObserver(this, "kt.chat.messages.load.failed");
			NotificationCenter.addObserver(this, "kt.chat.user.logout.success");
			NotificationCenter.addObserver(this, "kt.chat.talk.started");
			NotificationCenter.addObserver(this, "kt.chat.talk.stopped");
			NotificationCenter.addObserver(this, "kt.chat.talk.start.failed");
			NotificationCenter.addObserver(this, "kt.chat.talk.stop.failed");
			NotificationCenter.addObserver(this, "kt.chat.message.play.failed");
			NotificationCenter.addObserver(this, "kt.chat.message.play.started");
			NotificationCenter.addObserver(this, "kt.chat.message.play.stopped");
			NotificationCenter.addObserver(this, "kt.chat.message.play.updated");
			NotificationCenter.addObserver(this, "kt.chat.message.play.stop.failed");
			NotificationCenter.addObserver(this, "kt.chat.message.markasread.success");
			NotificationCenter.addObserver(this, "kt.chat.talk.stop.time.over");
			NotificationCenter.addObserver(this, "kt.activity.pause");
			NotificationCenter.addObserver(this, "kt.activity.resume");
		}
	}

	@Override
	protected View createHeaderView(Context context)
	{
		// The header shows the user title with the more menu for chatType 1, or the plain title
		// for chatType 2.
		DialogOptions options = new DialogOptions();
		switch (chatType) {
			case 1:
				configureUserDialog(options);
				break;
			case 2:
				applyDialogTitle(options);
				break;
		}
		return DialogViews.buildView(context, this, options);
	}

	public void openImagePicker(Activity activity, String moment)
	{
		// Allows one image. The callback collapses the tool panel and sends whatever was picked.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("imageMaxCount", 1);
		params.put("photoRequestListener", new DataCallback()
		{
			@Override
			public void onDataLoaded(ArrayList<ImageItem> data)
			{
				collapseToolPanel();
				if (data != null) {
					sendImages(data);
				}
			}
		});
		PhotoPickerPage albumController = new PhotoPickerPage(AppContext.getContext(), null, params);
		openController(albumController);
	}

	@Override
	protected void onViewCreated(Context context, View rootView)
	{
		// Views must be bound before listeners. The emoji panel is built before any extra-button
		// click needs its view. A single-user chat then requests user info, whose reply sets the
		// blocked flag, and a game chat starts the key fetch before avatars load.
		super.onViewCreated(context, rootView);
		bindViews(rootView);
		bindListeners();
		EmojiPage emojiPage = new EmojiPage(context, inputEdit, 2, 8);
		emojiPanel = new LoginDialogBuilder(context);
		emojiPanel.setup(context, emojiPage, null, null);
		registerPanel(emojiPanel);
		switch (chatType) {
			case 1:
				KTChat.requestUserInfo(getContext(), (KTChatUser) chatTarget);
				break;
			case 2:
				if (gameCode != null) {
					requestGroupKey();
				}
				break;
		}
		loadAvatarsAndMessages();
	}

	@Override
	public void onButtonClick(View clickView)
	{
		int id = clickView.getId();
		Activity activity = (Activity) AppContext.getContext();
		// Voice mode moves the input bar from the parent bottom to above the tool panel and shows
		// that panel.
		if (id == IdRes.voice_button) {
			showTextInput();
			textInputEnabled = false;
			quickButton.setVisibility(View.VISIBLE);
			keyboardPanel.setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(getContentView());
			RelativeLayout.LayoutParams itemLayout = (RelativeLayout.LayoutParams) inputBar.getLayoutParams();
			itemLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			itemLayout.addRule(RelativeLayout.ABOVE, IdRes.tool_panel);
			inputBar.setLayoutParams(itemLayout);
			toolPanel.setVisibility(View.VISIBLE);
			extraPanel.setVisibility(View.GONE);
		} else if (id == IdRes.send_button) {
			// The tool panel is collapsed before sending so the layout is back to text mode.
			collapseToolPanel();
			sendTextMessage();
		} else if (id == IdRes.image_button) {
			// The picker opens only when external storage is mounted; otherwise a toast is shown.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				showTextInput();
				openImagePicker(activity, null);
			} else {
				StringUtils.showToast(StringIds.sdcard_unavailable);
			}
		} else if (id == IdRes.camera_button) {
			// 拍照时不应该进入输入状态
			ImagePicker.takePhoto((Activity) getContext(), false, new ImagePicker.Callback()
			{
				@Override
				public void onImagesPicked(byte channelType, ArrayList<ImageItem> imageItems)
				{
					// The preview-finish observer is added only after a photo is taken. It holds
					// one pending path, and the matching branch removes the observer.
					NotificationCenter.addObserver(ChatController.this, "kt_image_preview_finish");
					PageUtils.showImagePreview(getContext().getContentResolver(), imageItems.get(0).imageUri);
					pendingImagePath = imageItems.get(0).description;
				}
			});
			if (!TextUtils.isEmpty(groupKey)) {
				FloatingState.setVisible(false);
			}
		} else if (id == IdRes.emoji_toggle) {
			showTextInput();
			KeyboardUtils.hideKeyboard(getContentView());
			scrollView.setVisibility(View.GONE);
			talkButton.setVisibility(View.VISIBLE);
			emojiToggle.setVisibility(View.GONE);
			keyboardButton.setVisibility(View.VISIBLE);
			textInputEnabled = false;
		} else if (id == IdRes.extra_button) {
			showTextInput();
			extraButton.setVisibility(View.GONE);
			extraCloseButton.setVisibility(View.VISIBLE);
			textInputEnabled = false;
			KeyboardUtils.hideKeyboard(getContentView());
			extraPanel.setVisibility(View.VISIBLE);
			extraPanel.removeAllViews();
			extraPanel.addView(emojiPanel.getView());
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputBar.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.ABOVE, IdRes.extra_panel);
			inputBar.setLayoutParams(params);
			toolPanel.setVisibility(View.GONE);
		} else if (id == IdRes.keyboard_button || id == IdRes.extra_close_button || id == IdRes.quick_button) {
			showTextInput();
			KeyboardUtils.showKeyboard(inputEdit);
		}
	}

	@Override
	public void onNotification(EventMessage msg)
	{
		// A received message is shown only if it is from the open single-user target or to the
		// open group. appendItem is not forced to scroll, so reading older rows is not
		// interrupted.
		if (msg.matches("kt.chat.message.receive_success")) {
			hasUnread = true;
			KTChatMessage message = (KTChatMessage) msg.data;
			KTChatTarget receiver = message.receiver;
			if (receiver instanceof KTChatUser) {
				String senderId = message.sender.getId();
				String currentChatId = chatTarget.getId();

				if (senderId.equals(currentChatId)) {
					message.sender = chatTarget;
					message.receiver = currentUser;
					BaseCell item = createItem((KTChatMessage) msg.data);
					appendItem(item, false);
					KTChat.markMessageAsRead(getContext(), message);
					hasUnread = true;
				}
			} else if (receiver instanceof KTChatGroup) {
				String receivingGroupId = receiver.getId();
				String currentGuildId = chatTarget.getId();
				if (receivingGroupId.equals(currentGuildId)) {
					BaseCell item = createItem((KTChatMessage) msg.data);
					appendItem(item, false);
					KTChat.markMessageAsRead(getContext(), message);
					hasUnread = true;
				}
			}
		} else if (msg.matches("kt.chat.message.send.success")) {
			KTLog.d("KTChatController", "KTChatController.sendMessageSuccess");
			hasUnread = true;
			KTChatMessage message = (KTChatMessage) msg.data;
			String recordId = message.recordId;
			if (messageAdapter != null) {
				BaseCell item = messageAdapter.findCell(recordId);
				if (item != null) {
					item.handleEvent(0, 0, msg.data);
					int index = messageAdapter.findIndex(message.recordId);
					if (index > 1) {
						BaseCell weakReference = (BaseCell) messageAdapter.getItem(index - 1);
						RecordIdProvider cellValue = (RecordIdProvider) weakReference.getItem();
						KTChatMessage preMessage = (KTChatMessage) cellValue.getValue();
						if (preMessage != null) {
							if ((message.time - preMessage.time) > (5 * 60 * 1000)) {
								item.handleEvent(4, msg.code, msg.data);
							}
						}
					}
					KTLog.d("KTChatController", "KTChatController.refreshItem");
					item.handleEvent(202, 0, PageUtils.findItemView(messageList, item));
				}
			}
		} else if (msg.matches("kt.chat.message.send.failed")) {
			hasUnread = true;
			KTChatMessage message = (KTChatMessage) msg.data;
			String recordId = message.recordId;
			BaseCell item = messageAdapter.findCell(recordId);
			if (item != null) {
				item.handleEvent(1, msg.code, msg.data);
				item.handleEvent(202, msg.code, PageUtils.findItemView(messageList, item));
			}
		} else if (msg.matches("kt.chat.messages.load.success")) {
			getPullRefreshView().onRefreshComplete();
			ArrayList<KTChatMessage> loadedMessages = (ArrayList<KTChatMessage>) msg.data;
			if (loadedMessages != null && !loadedMessages.isEmpty()) {
				for (KTChatMessage message : loadedMessages) {
					if (ChatHelper.isSentByMe(message)) {
						ChatHelper.syncUser(LoginManager.getLoginUser(), (KTChatUser) message.sender);
						continue;
					}
					switch (chatType) {
						case 1:
							message.sender = chatTarget;
							break;
					}
					if (message.status == 1) {
						KTChat.markMessageAsRead(getContext(), message);
						hasUnread = true;
					}
				}
				if (messageAdapter != null && messageAdapter.getCount() > 0) {
					int shownCount = messageAdapter.getCount();
					while (shownCount > 0) {
						loadedMessages.remove(loadedMessages.size() - 1);
						shownCount--;
					}
					setSending(false);
				}
				appendItems(createItems(loadedMessages), true);
			}
		} else if (msg.matches("kt.chat.messages.load.failed")) {
			getPullRefreshView().onRefreshComplete();
		} else if (msg.matches("kt.chat.messages.get.success")) {
			KTChat.requestMessages(getContext(), chatTarget, false);
		} else if (msg.matches("kt.chat.messages.download.success")) {
			cancelLoading();
			KTChatMessage message = (KTChatMessage) msg.data;
			if (message.type == 2) {
				previewImageMessage(message, false);
			} else {
				String messageId = message.messageId;
				JSONObject listenedMessages = ChatHelper.getListenedMessages();
				if (!listenedMessages.has(messageId)) {
					long time = System.currentTimeMillis() - message.time;
					if (time < 604800000L) {
						try {
							listenedMessages.put(messageId, message.time);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				KTChat.playMessage(getContext(), message);
			}
		} else if (msg.matches("kt.chat.messages.download.failed")) {
			cancelLoading();
		} else if (msg.matches("kt.chat.user.block.success")) {
			// The blocked flag set here is what configureUserDialog reads for the title and menu.
			cancelLoading();
			((KTChatUser) chatTarget).isBlocked = true;
			refreshContentView();
		} else if (msg.matches("kt.chat.user.block.failed")) {
			cancelLoading();
			StringUtils.showToast(StringIds.block_user_failed);
		} else if (msg.matches("kt.chat.userinfo.get.success")) {
			cancelLoading();
			KTChatUser user = (KTChatUser) msg.data;
			// The reply applies only if it is for the current target.
			if (user.userId.equals(((KTChatUser) chatTarget).userId)) {
				((KTChatUser) chatTarget).isBlocked = user.isBlocked;
				refreshContentView();
			}
		} else if (msg.matches("kt.chat.userinfo.get.failed")) {
			cancelLoading();
		} else if (msg.matches("kt.chat.user.logout.success")) {
			// Recording is torn down before the login-wait page opens.
			resetTalkState();
			LoginWaitPage loginController = new LoginWaitPage(getContext());
			openControllerFrom(getContext(), loginController);
		} else if (msg.matches("kt.chat.talk.stopped")) {
			// The recording is posted for sending only if its duration is strictly between
			// shortPressMillis and maxTalkMillis: 5000 ms qualifies, while 800 ms and exactly
			// 60000 ms do not.
			long stopTalkingDuration = ((KTChatMessage) msg.data).media.duration;
			if (stopTalkingDuration < maxTalkMillis && stopTalkingDuration > shortPressMillis) {
				Message message = new Message();
				message.what = 9;
				message.obj = msg.data;
				getHandler().sendMessage(message);
			}
		} else if (msg.matches("kt.chat.talk.started")) {
			// Ticks at once and then every 1000 ms. While talkSeconds is at most 60 it posts what
			// 8 with the count; after that it posts what 2. The 61st tick therefore shows 60
			// through case 2.
			volumeTimer = new Timer();
			volumeTask = new TimerTask()
			{
				@Override
				public void run()
				{
					Message message = new Message();
					if (talkSeconds > (maxTalkMillis / 1000)) {
						message.what = 2;
					} else {
						message.what = 8;
						message.arg1 = talkSeconds;
						message.obj = messageBackground;
					}
					getHandler().sendMessage(message);
					talkSeconds++;
				}
			};
			volumeTimer.schedule(volumeTask, 0, 1000);
		} else if (msg.matches("kt.chat.talk.start.failed")) {
			String message = getContext().getResources().getString(StringIds.talk_start_failed);
			StringUtils.showToast(message);
			// Stops the recorder and resets the UI so the talk button can be used again.
			KTChat.stopTalk(getContext());
			resetTalkState();
		} else if (msg.matches("kt.chat.message.play.failed")) {
			// Refreshes the failed cell and drops it from the queue. If anything throws, the whole
			// queue is cleared instead.
			try {
				KTChatMessage message = (KTChatMessage) msg.data;
				refreshMessageItem(message);
				pendingMessages.remove((KTChatMessage) msg.data);
			} catch (Exception e) {
				pendingMessages.clear();
				e.printStackTrace();
			}
		} else if (msg.matches("kt.chat.message.play.started")) {
		} else if (msg.matches("kt.chat.message.play.stopped")) {
			// With several messages queued, every cell but the last is refreshed and only the last
			// stays queued. A single message is removed and refreshed.
			if (pendingMessages.size() > 1) {
				for (int i = 0; i < pendingMessages.size(); i++) {
					if (pendingMessages.size() - 1 != i) {
						refreshMessageItem(pendingMessages.get(i));
					}
				}
				KTChatMessage messageElement = pendingMessages.get(pendingMessages.size() - 1);
				pendingMessages.clear();
				pendingMessages.add(messageElement);
			} else if (pendingMessages.size() == 1) {
				KTChatMessage message = pendingMessages.remove(0);
				refreshMessageItem(message);
			}
		} else if (msg.matches("kt.chat.message.play.updated")) {
		} else if (msg.matches("kt.chat.message.play.stop.failed")) {
		} else if (msg.matches("kt.chat.talk.stop.failed")) {
			// A recording that failed to stop is stopped again and deleted.
			KTChatMessage message = (KTChatMessage) msg.data;
			KTChat.stopTalk(getContext());
			KTChat.deleteMessage(getContext(), message);
		} else if (msg.matches("kt.chat.message.markasread.success")) {
			// Only type-1 messages are handled: status is set to 2 and the cell gets event 102 and
			// a refresh.
			if (messageAdapter != null) {
				KTChatMessage message = (KTChatMessage) msg.data;
				if (message != null && message.type == 1) {
					message.status = 2;
					String messageId = message.recordId;
					BaseCell cell = messageAdapter.findCell(messageId);
					if (cell != null) {
						cell.handleEvent(102, 0, (KTChatMessage) msg.data);
						cell.handleEvent(202, 0, PageUtils.findItemView(messageList, cell));
					}
				}
			}
		} else if (msg.matches("kt.chat.talk.stop.time.over")) {
			lastTalkMessage = (KTChatMessage) msg.data;
		} else if (msg.matches("kt.activity.pause")) {
			// While paused, playback stops, and handler case 9 deletes the pending recording
			// instead of sending it.
			isPaused = true;
			KTChat.stopPlay(getContext());
		} else if (msg.matches("kt.activity.resume")) {
			isPaused = false;
		} else if (msg.matches("kt.chat.groupinfo.request.success")) {
			KTChatGroup group = (KTChatGroup) msg.data;
			// Acts only on the group matching groupKey. That group becomes chatTarget, the
			// observers are registered, avatars and messages load, and the chat layout replaces
			// the error view.
			if (groupKey != null && TextUtils.equals(group.getId(), groupKey)) {
				chatTarget = group;
				NotificationCenter.addObserver(this, "kt.indle.guild.user.logout");
				registerMessageListeners(getContext());
				loadAvatarsAndMessages();
				resetInputPanel();
			}
		} else if (msg.matches("kt.chat.groupinfo.request.failed")) {
			KTChatGroup group = (KTChatGroup) msg.data;
			if (groupKey != null && TextUtils.equals(group.getId(), groupKey)) {
				showErrorView(getContext().getResources().getString(StringIds.group_chat_unavailable));
			}
		} else if (msg.matches("kt.indle.guild.user.logout")) {
			showErrorView(getContext().getResources().getString(StringIds.group_chat_unavailable));
		} else if (msg.matches("kt_image_preview_finish")) {
				// The observer is removed first, so each camera photo is sent only once.
				NotificationCenter.removeObserver(this, "kt_image_preview_finish");
				sendImageMessage(pendingImagePath);
		}
	}

	@Override
	public void onItemAction(final BaseCell cell, int action, Object message)
	{
		switch (action) {
			// Opens an image preview and downloads it if the file is missing.
			case 2:
			case 100:
				previewImageMessage((KTChatMessage) message, true);
				break;
			case 3:
			case 101:
				showMessageMenu(message, cell);
				break;
			case 7:
				// The resend menu is anchored on the row's status icon.
				final KTChatMessage message2 = (KTChatMessage) message;
				PopupParams param = new PopupParams();
				param.menuResId = MenuIds.resend_menu;
				ImageView anchor = (ImageView) PageUtils.findItemView(messageList, cell).findViewById(IdRes.status_icon);
				param.anchor = anchor;
				param.gravity = 53;
				param.dismissCallback = (new Listener()
				{
					@Override
					public void onMenuDismissed(MenuPopup dismiss)
					{
					}

					@Override
					@SuppressWarnings("deprecation")
					public void onItemSelected(MenuPopup dismiss, MenuItem item)
					{
						final int itemId = item.getItemId();
						// "Delete" stops playback, deletes the message and removes its cell.
						if (itemId == IdRes.menu_resend_delete) {
							KTChat.stopPlay(getContext());
							KTChat.deleteMessage(getContext(), message2);
							messageAdapter.removeItem(cell);
							hasUnread = true;
						} else if (itemId == IdRes.menu_resend) {
							// "Resend" removes the row. For non-type-1 messages it also deletes
							// the stored copy and clears messageId and recordId. It then appends a
							// new cell and sends the same object again.
							if (message2.type != 1) {
								KTChat.deleteMessage(getContext(), message2);
							}
							messageAdapter.removeAt(messageAdapter.findIndex(message2.recordId));
							if (message2.type != 1) {
								message2.messageId = null;
								message2.recordId = null;
							}
							appendItem(createItem(message2), true);
							KTChat.sendMessage(getContext(), message2);
						}
						if (messageList != null) {
							messageAdapter.refresh();
						}
					}
				});
				showPopupMenu(param);
				break;
			case 15:
				KTChatMessage voiceMessage = (KTChatMessage) message;
				// lastPlayTime is the milliseconds since the previous tap, because pressInterval
				// holds that tap's timestamp (0 before any tap, giving a huge value). Taps at t
				// and t+250 both queue; the second stops playback, 250 is under 400, so it only
				// refreshes its cell.
				lastPlayTime = System.currentTimeMillis() - pressInterval;
				pendingMessages.add(voiceMessage);
				if (pendingMessages.size() > 1) {
					KTChat.stopPlay(getContext());
					if (lastPlayTime < 400) {
						refreshMessageItem(voiceMessage);
						break;
					}
				}
				pressInterval = System.currentTimeMillis();
				// Plays the newest queued message. My own messages play after the delay. Others
				// with the default media status go through playVoiceMessage with download and are
				// marked read if their status is 1; downloaded ones are recorded as listened under
				// the seven-day rule and played.
				final KTChatMessage last = pendingMessages.get(pendingMessages.size() - 1);
				String senderId = last.sender.getId();
				if (LoginManager.getLoginUser().getKey().equals(senderId)) {
					com.lanvotec.util.ThreadPool.getExecutor().execute(new Runnable()
					{
						@Override
						public void run()
						{
							try {
								Thread.sleep(playDelayMillis);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							KTChat.playMessage(getContext(), last);
						}
					});
				} else {
					int state = last.media.status;
					if (state == last.media.STATUS_DOWNLOAD_DEFAULT) {
						playVoiceMessage(last, true);
						if (last.status == 1) {
							KTChat.markMessageAsRead(AppContext.getContext(), last);
							hasUnread = true;
						}

					} else if (state == last.media.STATUS_DOWNLOADED) {
						com.lanvotec.util.ThreadPool.getExecutor().execute(new Runnable()
						{

							@Override
							public void run()
							{
								try {
									Thread.sleep(playDelayMillis);
									String messageId = last.messageId;
									JSONObject listenedMessages = ChatHelper.getListenedMessages();
									if (!listenedMessages.has(messageId)) {
										long time = System.currentTimeMillis() - last.time;
										if (time < 604800000L) {
											listenedMessages.put(messageId, last.time);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								KTChat.playMessage(getContext(), last);
							}
						});
					}
				}
				break;
			case 16:
				// pressInterval holds the last voice tap's timestamp, so after any earlier tap
				// this stops playback and empties the queue. Before the first tap it is 0 and
				// nothing happens.
				if (pressInterval > 400) {
					KTChat.stopPlay(getContext());
					pendingMessages.clear();
				}
				break;
			case 103:
				KTChatMessage chatMessage = (KTChatMessage) message;
				KTChatTarget target = chatMessage.sender;
				String playerId = target.getId();
				// A sender's profile opens only outside group-key chats and only when the sender
				// id is non-empty.
				if (groupKey == null && !TextUtils.isEmpty(playerId)) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					CheckableItem model = new CheckableItem();
					model.userId = playerId;
					params.put("model", model);
					UserProfilePage profileController = new UserProfilePage(getContext(), null, params);
					openController(profileController);
				}
				break;
			case 1000:
				insertEmoji((TextValue) message);
				break;
		}
	}

	@SuppressWarnings("deprecation")
	protected void copyText(String content)
	{
		// An empty string leaves the clipboard unchanged.
		if (content.length() > 0) {
			ClipboardManager clipboardManager = (ClipboardManager) AppContext.getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setText(content);
		}
	}

	public void setInputLocked(boolean lock)
	{
		// lock true hides the recording overlay and its mask; false shows them. Every call also
		// finds volumeLayout and volumeView again, and the touch listener and handler need them.
		// Group chats look them up in ChatPanel.panelView, other chats in PanelManager's view.
		if (!TextUtils.isEmpty(groupKey)) {
			View rootView = ChatPanel.panelView;
			if (rootView != null) {
				View toolPanel = rootView.findViewById(IdRes.volume_mask);
				volumeLayout = rootView.findViewById(IdRes.volume_layout);
				if (lock) {
					volumeLayout.setVisibility(View.GONE);
					toolPanel.setVisibility(View.GONE);
				} else {
					volumeLayout.setVisibility(View.VISIBLE);
					toolPanel.setVisibility(View.VISIBLE);
				}
				volumeView = (ChatVolumeView) volumeLayout.findViewById(IdRes.volume_view);
			}
		} else {
			View rootView = PanelManager.getPanelView();
			if (rootView != null) {
				// Outside group chats, the close button and every tab child are clickable only
				// when locked, so they cannot be tapped during recording.
				rootView.findViewById(IdRes.panel_close).setClickable(lock);
				ViewGroup panelEmojiContainer = (ViewGroup) rootView.findViewById(IdRes.panel_tab_container);
				int emojiContainerSize = panelEmojiContainer.getChildCount();
				for (int i = 0; i < emojiContainerSize; i++) {
					View childAt = panelEmojiContainer.getChildAt(i);
					childAt.setClickable(lock);
				}
				View toolPanel = rootView.findViewById(IdRes.volume_mask);
				volumeLayout = rootView.findViewById(IdRes.volume_layout);
				if (volumeLayout != null) {
					if (lock) {
						volumeLayout.setVisibility(View.GONE);
						toolPanel.setVisibility(View.GONE);
					} else {
						volumeLayout.setVisibility(View.VISIBLE);
						toolPanel.setVisibility(View.VISIBLE);
					}

					volumeView = (ChatVolumeView) volumeLayout.findViewById(IdRes.volume_view);
				}
			}
		}
	}

	@Override
	protected int[] getClickableIds()
	{
		// Lists exactly the nine ids that onButtonClick compares against.
		return new int[] { IdRes.voice_button, IdRes.send_button, IdRes.image_button, IdRes.camera_button, IdRes.keyboard_button,
				IdRes.extra_close_button, IdRes.quick_button, IdRes.emoji_toggle, IdRes.extra_button, };
	}

	@Override
	protected int getLayoutId()
	{
		return LayoutIds.chat_page;
	}

	@Override
	public void onDestroy(Context context)
	{
		// Stops playback and clears this session before the optional broadcast. The keyboard
		// listener is removed before super so it no longer runs against this page.
		KTChat.stopPlay(getContext());
		ChatHelper.setActiveSessionId(null);
		KTChat.deactivateSession(context, chatTarget);
		if (hasUnread) {
			EventMessage msg_broadcast = new EventMessage(
					"kt.chat.session.content.changed");
			msg_broadcast.data = chatTarget;
			NotificationCenter.postNotification(msg_broadcast);
		}
		((Activity) getContext()).getWindow().findViewById(android.R.id.content)
				.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
		super.onDestroy(context);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void beginTalk(View view)
	{
		// With no network, a toast is shown and the UI is reset without recording. Otherwise
		// playback stops, the overlay is unlocked so volumeView is found, and recording starts.
		boolean networkAvailable = SysUtils.isNetworkAvailable(AppContext.getContext());
		if (!networkAvailable) {
			StringUtils.showToast(StringIds.network_unavailable);
			resetTalkState();
		} else {
			isTalking = true;
			KTChat.stopPlay(getContext());
			setInputLocked(false);
			startTalking(view);
		}
	}

	@Override
	public void onBackPressed(Context context)
	{
		// Back is ignored while recording. In a game chat two presses within 3000 ms are needed:
		// at t a toast shows, at t+2000 the panel is dismissed, and a press at t+4000 only toasts
		// again, since lastToastTime is updated on every press.
		if (!isTalking) {
			if (TextUtils.isEmpty(gameCode)) {
				collapseToolPanel();
				super.onBackPressed(context);
			} else {
				long now = System.currentTimeMillis();
				if (now - lastToastTime < 3 * 1000) {
					ChatPanel.dismiss();
				} else {
					StringUtils.showToast(StringIds.press_back_again_to_exit);
				}
				lastToastTime = now;
			}
		}
	}

	public void startTalking(View view)
	{
		// Darkens the talk button by about 50 per channel (see setBrightnessMatrix) to show the
		// press.
		setBrightnessMatrix(grayMatrix, 0.3888889f);
		if (messageBackground != null) {
			messageBackground.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
		}
		view.invalidate();

		// Recording is started through handler case 15 rather than called directly here.
		getHandler().sendEmptyMessage(15);
		com.lanvotec.util.ThreadPool.getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Posts a volume update every 60 ms, about 16 a second, until isTalking turns
				// false.
				while (isTalking) {
					try {
						getHandler().sendEmptyMessage(1);
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected boolean isTopLevel()
	{
		return false;
	}

	@Override
	public void onPause(Context context)
	{
		super.onPause(context);
	}

	public void collapseToolPanel()
	{
		// Runs only when the extra panel is hidden. It pins the input bar back to the parent
		// bottom and hides the tool panel.
		if (extraPanel.getVisibility() == View.GONE) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputBar.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			inputBar.setLayoutParams(params);
			toolPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume(Context context)
	{
		super.onResume(context);
	}

	public void collapseExtraBar()
	{
		// Pins the input bar to the parent bottom and hides the extra panel, whatever its state.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputBar.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		inputBar.setLayoutParams(params);
		extraPanel.setVisibility(View.GONE);
	}

	public void showTextInput()
	{
		// Resets every input control to text mode. The send button is hidden and the voice button
		// shown; the TextWatcher swaps them on the next edit. Both panels are collapsed
		// afterwards.
		textInputEnabled = true;
		scrollView.setVisibility(View.VISIBLE);
		inputEdit.setFocusable(true);
		inputEdit.setFocusableInTouchMode(true);
		inputEdit.requestFocus();
		keyboardButton.setVisibility(View.GONE);
		extraCloseButton.setVisibility(View.GONE);
		quickButton.setVisibility(View.GONE);
		talkButton.setVisibility(View.GONE);
		emojiToggle.setVisibility(View.VISIBLE);
		extraButton.setVisibility(View.VISIBLE);
		keyboardPanel.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		voiceButton.setVisibility(View.VISIBLE);
		collapseToolPanel();
		collapseExtraBar();
	}

	/**
	 * Empty: messages are requested by loadAvatarsAndMessages, the get.success branch and
	 * onRefresh.
	 */
	@Override
	protected void requestData()
	{

	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what) {
			// Polled every 60 ms by startTalking's loop; does nothing once volumeView is null.
			case 1:
				if (volumeView != null) {
					int volume = KTChat.talkingPower(getContext());
					volumeView.setVolume(volume);
				}
				break;
			// Posted by the timer after 60 ticks; keeps the display at the cap.
			case 2:
				if (volumeView != null) {
					volumeView.setSeconds((int) (maxTalkMillis / 1000));
				}
				break;
			case 5:
				sendImageMessage((String) msg.obj);
				break;
			case 8:
				int seconds = Integer.valueOf(msg.arg1);
				if (volumeView != null) {
					volumeView.setSeconds(seconds);
				}
				break;
			// Ends a recording. With no network, or while paused, the recording is deleted:
			// msg.obj if present, otherwise lastTalkMessage. Otherwise msg.obj is sent unless
			// isCancelled is set, or lastTalkMessage is sent when there is no object. Every path
			// resets the talk state.
			case 9:
				boolean netStatus = SysUtils.isNetworkAvailable(AppContext.getContext());
				if (!netStatus) {
					StringUtils.showToast(StringIds.network_unavailable);
					resetTalkState();
					if (msg.obj != null) {
						KTChat.deleteMessage(getContext(), (KTChatMessage) msg.obj);
					} else {
						KTChat.deleteMessage(getContext(), lastTalkMessage);
					}
				} else if (isPaused) {
					isPaused = false;
					resetTalkState();
					if (msg.obj != null) {
						KTChat.deleteMessage(getContext(), (KTChatMessage) msg.obj);
					} else {
						KTChat.deleteMessage(getContext(), lastTalkMessage);
					}
				} else {
					if (msg.obj != null) {
						if (!isCancelled) {
							sendMessageItem((KTChatMessage) msg.obj);
						}
					} else {
						if (lastTalkMessage != null) {
							sendMessageItem(lastTalkMessage);
						}
					}
					resetTalkState();
				}
				break;
			// Handles a short press. It stops the recorder, marks the recording cancelled and
			// shows state 2 with 2 seconds on the volume view. After 2000 ms it posts what 9 with
			// no object, so case 9 takes the lastTalkMessage path.
			case 10:
				KTChat.stopTalk(getContext());
				if (volumeView != null) {
					isCancelled = true;
					volumeView.setState(2);
					volumeView.setSeconds(2);
					Drawable drawable = (Drawable) msg.obj;
					Message message = new Message();
					message.what = 9;
					getHandler().sendMessageDelayed(message, 2000);
				}
				break;
			case 15:
				// Starts recording for chatTarget with the cap cast to int (60000).
				KTChat.startTalk(getContext(), chatTarget, 0, true, (int) maxTalkMillis);
				break;
		}
		// Each case falls through to the base handler after its own work.
		return super.handleMessage(msg);
	}

	@Override
	public void onRefresh()
	{
		KTLog.v("KTChatController", "TopicList refresh...");
		super.onRefresh();
		KeyboardUtils.hideKeyboard(getContentView());
		// A pull-to-refresh load with true. Its load.success or load.failed notification completes
		// the refresh view.
		KTChat.requestMessages(getContext(), chatTarget, true);
	}

	@Override
	protected ListView getListView()
	{
		return messageList;
	}
}
