/*
 * Renders one chat message row in a recycled list cell. The constructor fixes the voice bubble
 * width, createHolder caches the row's views, bindListeners attaches the touch, click and
 * long-click handlers, and bindData picks which bubble to show by message.type: 3 is text, 2 is
 * image, 4 is share, 1 is voice, and any other type gets an unsupported-message text. Playback
 * state lives in the message's isPlaying flag and is mirrored by the voiceAnimation drawable.
 * setPlaying resets that drawable and playVoice starts it. handleEvent lets the owner swap the
 * message, stop playback or rebind a given view, and user actions go out through notifyAction to
 * the listener passed in.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.chat.ChatHelper;
import com.elmetia.chat.ChatMessageUtils;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.session.ChatController;
import com.elmetia.chat.share.ChatShare;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.RecordIdProvider;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PressFeedbackListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatVoiceItem extends BaseCell {
	private boolean showTime;
	KTChatMessage message;
	/**
	 * Identity returned by getItem; its key is the message's recordId, read each time getKey is
	 * called.
	 */
	private RecordIdProvider recordIdSource;
	/**
	 * Taken from the voice icon's drawable in setupVoiceIcon and null until then, which is why the
	 * click handler, playVoice and release check it first.
	 */
	private AnimationDrawable voiceAnimation;
	/**
	 * These widths are in pixels and are only computed for voice messages, so voiceWidth stays 0
	 * for every other type.
	 */
	private float maxWidth;
	private float minWidth;
	private float widthRange;
	private float widthPerSecond;
	private float voiceWidth;

	private long lastClickTime;

	public ChatVoiceItem(OnItemActionListener listener, final KTChatMessage message, boolean showTime) {
		super();
		setListener(listener);
		this.showTime = showTime;
		this.message = message;
		recordIdSource = new RecordIdProvider(message) {

			@Override
			public String getKey() {
				return message.recordId;
			}

		};
		// Thumbnails for image messages in bindData are loaded through this loader, backed by the
		// small bitmap cache.
		imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());

		// voice message: bubble width grows with the duration, up to 60 seconds
		if (message.type == 1) {
			maxWidth = AppContext.getContext().getResources().getDimensionPixelSize(DimenIds.chat_voice_max_width);
			minWidth = AppContext.getContext().getResources().getDimensionPixelSize(DimenIds.chat_voice_min_width);
			widthRange = maxWidth - minWidth;
			widthPerSecond = widthRange / 60.0f;
			// Example: with a 100 px minimum and a 400 px maximum the range is 300, so each second
			// adds 5 px, and a 12 s clip gets 100 + 5 * 12 = 160 px.
			voiceWidth = minWidth + widthPerSecond * message.media.getRoundTime();
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.chat_message_item;
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	public void handleEvent(int what, int arg1, Object obj) {
		// The base class sees every event first; the switch only adds this cell's own handling.
		super.handleEvent(what, arg1, obj);
		switch (what) {
		// message updated
		case 102:
			// Replaces the bound message. Later bindData calls read from this new object.
			message = (KTChatMessage) obj;
			break;
		// stop voice playback
		case 201:
			if (voiceAnimation != null && voiceAnimation.isRunning()) {
				// Stops only while the animation runs, so an idle cell's message flag is left as
				// it is.
				setPlaying(false);
			}
			break;
		// refresh the given view
		case 202:
			View view = (View) obj;
			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder != null) {
					// Rebinds with reload false, so bindData passes true as the last argument of
					// the image loader call.
					bindData(holder, false);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void bindData(Object viewholder, boolean reload) {
		final ViewHolder holder = (ViewHolder) viewholder;
		// Cleared first so that a group avatar callback still pending from an earlier binding of
		// this recycled holder no longer matches and is dropped.
		holder.avatarUrl = null;
		if (showTime && message.time > 0) {
			holder.timeText.setVisibility(View.VISIBLE);
			holder.timeText.setText(Tools.formatTime(AppContext.getContext(), message.time));
		} else {
			holder.timeText.setVisibility(View.GONE);
		}
		if (message.receiver instanceof KTChatUser) {
			String avatarUrl = null;
			if (!TextUtils.isEmpty(message.sender.avatar())) {
				// The sender's avatar is resized to a square of ImageConfig.avatarSize; when the
				// sender has none, null is passed to AvatarLoader.
				avatarUrl = StringUtils.resizeImageUrl(message.sender.avatar(), ImageConfig.avatarSize, ImageConfig.avatarSize);
			}
			holder.avatar.setImageBitmap(AvatarLoader.getAvatar(AppContext.getContext(), avatarUrl, true, false));
			holder.nameText.setVisibility(View.GONE);
		} else if (message.receiver instanceof KTChatGroup) {
			holder.nameText.setVisibility(View.VISIBLE);
			// In a group, the sender's nickname and avatar URL come from the JSON in the message's
			// extra bytes, decoded with the platform default charset.
			byte[] extra = message.getExtra();
			if (extra != null) {
				JSONObject json = null;
				try {
					json = new JSONObject(new String(extra));
					holder.nameText.setText(json.optString("sender_nickname"));
					String url = json.optString("sender_headurl");
					if (TextUtils.isEmpty(url)) {
						holder.avatar.setImageBitmap(AvatarLoader.getAvatar(AppContext.getContext(), null, true, false));
					} else {
						final String avatarUrl = StringUtils.resizeImageUrl(url, ImageConfig.avatarSize, ImageConfig.avatarSize);
						holder.avatarUrl = avatarUrl;
						// A placeholder is shown at once; the real avatar is set in onLoaded only
						// if holder.avatarUrl still equals this URL, since the holder may have
						// been rebound to another message by then.
						holder.avatar.setImageBitmap(AvatarLoader.getAvatar(AppContext.getContext(), null, true, false));
						AvatarLoader.loadAvatar(AppContext.getContext(), avatarUrl, new BitmapLoadCallback() {

							@Override
							public void onLoadFailed(String url) {
								// do nothing
							}

							@Override
							public void onLoaded(String url, Bitmap bitmap) {
								if (avatarUrl.equals(holder.avatarUrl)) {
									holder.avatar.setImageBitmap(bitmap);
								}
							}

						}, false);
					}
				} catch (JSONException e) {
					// On malformed JSON the error is only printed, and the name text and avatar
					// are not set in this pass.
					e.printStackTrace();
				}
			} else {
				holder.avatar.setImageBitmap(AvatarLoader.getAvatar(AppContext.getContext(), null, true, false));
			}
		}

		// text message
		if (message.type == 3) {
			// Each branch sets the visibility of every container because a holder can be reused
			// across message types.
			holder.voiceLayout.setVisibility(View.GONE);
			holder.rowLayout.setVisibility(View.GONE);

			holder.textBubble.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setEmojiText(message.text);

			holder.mediaBubble.setVisibility(View.GONE);

		// image message
		} else if (message.type == 2) {
			holder.voiceLayout.setVisibility(View.GONE);
			holder.rowLayout.setVisibility(View.GONE);
			// Sizes the image view from the file's bounds before the thumbnail load starts.
			sizeImageView(holder);

			holder.textBubble.setVisibility(View.GONE);

			// The thumbnail is requested at 240 by 240.
			imageLoader.loadImage(message.media.path, 240, 240, holder.image, !reload);

			holder.mediaBubble.setVisibility(View.VISIBLE);

			holder.image.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// image clicked
					notifyAction(100, message);
				}

			});
		// shared content
		} else if (message.type == 4) {
			holder.voiceLayout.setVisibility(View.GONE);
			holder.rowLayout.setVisibility(View.GONE);
			holder.textBubble.setVisibility(View.GONE);
			holder.mediaBubble.setVisibility(View.GONE);
			Object chatObj = ChatMessageUtils.parseShare(message);
			// A share is only drawn when parseShare returns a ChatShare; anything else returns
			// with all four containers hidden.
			if (chatObj == null || !(chatObj instanceof ChatShare)) {
				return;
			}
			ChatShare ktShare = (ChatShare) chatObj;
			// Shared content is shown only in a one-to-one chat whose peer id matches the share
			// target. Otherwise the method returns early with the text and media bubbles hidden.
			if (!(message.receiver instanceof KTChatUser) || !message.receiver.getId().equals(ktShare.targetId)) {
				return;
			}
			holder.textBubble.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(AppContext.getContext().getString(StringIds.chat_share_message));
			holder.mediaBubble.setVisibility(View.GONE);
		// voice message
		} else if (message.type == 1) {
			if (!ChatHelper.isSentByMe(message)) {
				// unplayed voice messages younger than a week get an unread mark
				if (System.currentTimeMillis() - message.time < 1000L * 60 * 60 * 24 * 7
						&& !ChatHelper.getListenedMessages().has(message.messageId)) {
					holder.unreadDot.setVisibility(View.VISIBLE);
				} else {
					holder.unreadDot.setVisibility(View.GONE);
				}
			}
			setupVoiceIcon(holder);
			holder.voiceLayout.setVisibility(View.VISIBLE);
			holder.textBubble.setVisibility(View.GONE);

			holder.rowLayout.setVisibility(View.VISIBLE);
			holder.mediaBubble.setVisibility(View.GONE);

			holder.content.setVisibility(View.GONE);

			// Example: a rounded duration of 12 shows as 12".
			holder.durationText.setText(message.media.getRoundTime() + "\"");
			
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.voiceBubble.getLayoutParams();
			lp.gravity = Gravity.RIGHT;
			lp.width = (int) voiceWidth;
			holder.voiceBubble.setLayoutParams(lp);

			// An idle message resets the drawable to its first frame; a playing one hides the dot
			// and restarts the animation, so a rebind keeps the animation moving.
			if (!message.isPlaying) {
				if (voiceAnimation != null && !voiceAnimation.isRunning()) {
					setPlaying(message.isPlaying);
				}
			} else {
				holder.unreadDot.setVisibility(View.GONE);
				playVoice();
			}
		} else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(AppContext.getContext().getString(StringIds.chat_unsupported_message));
		}
	}

	@Override
	protected boolean accepts(Object holderObj) {
		// The null check is redundant with instanceof, which already yields false for null.
		return holderObj != null && holderObj instanceof ViewHolder;
	}

	@Override
	public Identifiable getItem() {
		return recordIdSource;
	}

	/**
	 * Each cast must match the view type declared in the chat_message_item layout, or the cast
	 * throws.
	 */
	protected ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.nameText = (TextView) convertView.findViewById(IdRes.chat_sender_name);
		holder.content = (KTEmojiText) convertView.findViewById(IdRes.chat_content);
		holder.avatar = (ImageView) convertView.findViewById(IdRes.chat_avatar);
		holder.image = (ImageView) convertView.findViewById(IdRes.chat_image);
		holder.textBubble = (LinearLayout) convertView.findViewById(IdRes.chat_text_bubble);
		holder.mediaBubble = (LinearLayout) convertView.findViewById(IdRes.chat_media_bubble);
		holder.timeText = (TextView) convertView.findViewById(IdRes.chat_time);
		holder.imageBorder = (ImageView) convertView.findViewById(IdRes.chat_image_border);
		holder.durationText = (TextView) convertView.findViewById(IdRes.chat_voice_duration);
		holder.voiceIcon = (ImageView) convertView.findViewById(IdRes.chat_voice_icon);
		holder.voiceLayout = (FrameLayout) convertView.findViewById(IdRes.chat_voice_layout);
		holder.voiceBubble = (FrameLayout) convertView.findViewById(IdRes.chat_voice_bubble);
		holder.rowLayout = (RelativeLayout) convertView.findViewById(IdRes.chat_voice_row);
		holder.unreadDot = (ImageView) convertView.findViewById(IdRes.chat_voice_unread);
		return holder;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void bindListeners(Object viewholder) {
		final ViewHolder holder = (ViewHolder) viewholder;

		// Touch listeners only give press feedback; clicks and long clicks are attached separately
		// below.
		holder.textBubble.setOnTouchListener(new PressFeedbackListener());
		holder.voiceLayout.setOnTouchListener(new PressFeedbackListener());
		holder.voiceLayout.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// Despite its name, this field holds the time elapsed since the last voice click
				// in any item, because ChatController.lastTimestamp is static and shared. Taps
				// within 400 ms of that click are dropped.
				lastClickTime = System.currentTimeMillis() - ChatController.lastTimestamp;
				if (lastClickTime < 400l) {
					return;
				}

				// A recycled holder may be clicked before bindData ran setupVoiceIcon on this
				// item, so the animation is created here on demand.
				if (voiceAnimation == null) {
					setupVoiceIcon(holder);
				}

				// The network check runs before any toggle, so offline taps neither start nor stop
				// playback and leave ChatController.lastTimestamp unchanged.
				if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
					StringUtils.showToast(StringIds.network_unavailable);
					return;
				}
				if (voiceAnimation != null) {
					// A running animation is treated as playing: a tap stops it and reports 16,
					// otherwise it starts playback and reports 15.
					if (voiceAnimation.isRunning()) {
						setPlaying(false);
						// stop playing
						notifyAction(16, message);
					} else {
						holder.unreadDot.setVisibility(View.GONE);
						playVoice();
						// start playing
						notifyAction(15, message);
					}
				}
				// Recorded after the toggle, so any voice tap in any item within the next 400 ms
				// is dropped.
				ChatController.lastTimestamp = System.currentTimeMillis();
			}
		});

		// All four views share one listener, which reports 101 with the message bound at the time
		// of the press.
		holder.mediaBubble.setOnLongClickListener(longClickListener);
		holder.textBubble.setOnLongClickListener(longClickListener);
		holder.image.setOnLongClickListener(longClickListener);
		holder.voiceLayout.setOnLongClickListener(longClickListener);
	}

	@Override
	public void release() {
		// Playback is reset before message is cleared because setPlaying writes message.isPlaying.
		if (message != null && voiceAnimation != null) {
			setPlaying(false);
		}
		message = null;
		super.release();
	}

	private void setupVoiceIcon(ViewHolder holder) {
		holder.voiceIcon.setImageResource(DrawableIds.chat_voice_playing);
		// The cast needs the chat_voice_playing resource to be an animation drawable.
		voiceAnimation = (AnimationDrawable) holder.voiceIcon.getDrawable();
		// Syncs the fresh drawable with the message flag and resets it to the idle frame. A
		// message that is actually playing is restarted by playVoice later in bindData.
		setPlaying(message.isPlaying);
	}

	/**
	 * Writes the flag but always stops the drawable on frame 0, even when isPlaying is true; only
	 * playVoice starts it.
	 */
	private void setPlaying(boolean isPlaying) {
		message.isPlaying = isPlaying;
		voiceAnimation.stop();
		voiceAnimation.selectDrawable(0);
	}

	/**
	 * Reads only the image bounds, without decoding pixels, and fits the longer side to 160 dp
	 * while keeping the aspect ratio. At density 2, maxImageSize is 320 px, so a 640 by 480 image
	 * gets 320 by 320 / 1.333 = 240 px, and a 300 by 600 image gets 160 by 320 px.
	 */
	private void sizeImageView(ViewHolder holder) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(message.media.path, options);

		int outHeight = options.outHeight;
		int outWidth = options.outWidth;

		int maxImageSize = SysUtils.dip2px(AppContext.getContext(), 160);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
		if (outWidth > outHeight) {
			if (outWidth > 160) {
				lp.width = maxImageSize;
				lp.height = (int) (maxImageSize / ((float) outWidth / outHeight));

				holder.image.setLayoutParams(lp);
				holder.imageBorder.setLayoutParams(lp);
				return;
			}
		} else if (outWidth < outHeight) {
			if (outHeight > 160) {
				lp.width = (int) (maxImageSize / ((float) outHeight / outWidth));
				lp.height = maxImageSize;

				holder.image.setLayoutParams(lp);
				holder.imageBorder.setLayoutParams(lp);
				return;
			}
		}

		// Square images and images no larger than 160 on their longer side end here. Square ones
		// over 160 get the full square; the rest keep their own size scaled from dp to px.
		if (outWidth > 160) {
			lp.width = maxImageSize;
			lp.height = maxImageSize;
		} else {
			lp.width = SysUtils.dip2px(AppContext.getContext(), outWidth);
			lp.height = SysUtils.dip2px(AppContext.getContext(), outHeight);
		}

		// The border view gets the same params so it frames the image exactly.
		holder.image.setLayoutParams(lp);
		holder.imageBorder.setLayoutParams(lp);
	}

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// message long-pressed
			notifyAction(101, message);
			return true;
		}

	};

	private void playVoice() {
		// Does nothing until setupVoiceIcon has created the animation, and only then marks the
		// message as playing.
		if (voiceAnimation != null) {
			voiceAnimation.start();
			message.isPlaying = true;
		}
	}

	/**
	 * avatarUrl holds the group avatar URL last requested for this holder and is used to drop
	 * stale load callbacks.
	 */
	static class ViewHolder {
		TextView nameText;
		KTEmojiText content;
		ImageView avatar;
		ImageView image;
		LinearLayout textBubble;
		LinearLayout mediaBubble;
		TextView timeText;
		ImageView imageBorder;
		TextView durationText;
		ImageView voiceIcon;
		FrameLayout voiceBubble;
		FrameLayout voiceLayout;
		RelativeLayout rowLayout;
		ImageView unreadDot;
		String avatarUrl;
	}
}
