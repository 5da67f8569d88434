/*
 * Renders one conversation row: the target's avatar and name, and the last message's time, send
 * status and preview text, plus an unread badge. The constructor takes the target, last message
 * and unread count from its varargs and wraps the target in a RecordIdProvider, which getItem
 * returns. bindData fills the whole row. handleEvent with id 2 re-queries KTChat for the latest
 * message and unread count and redraws only those parts through the same updateMessage and
 * updateUnread helpers. Clicks and long clicks on the container are reported as actions 2 and 3.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.chat.ChatEventUtils;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.event.ChatEvent;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.RecordIdProvider;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

public class ConversationCell extends BaseCell {
	/**
	 * Decoded and cropped to a circle once, when the class loads, then shared by every cell;
	 * AppContext must be ready before ConversationCell is first used.
	 */
	private static Bitmap defaultAvatar = BitmapUtil.createCircleBitmap(BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.elmetia_default_avatar));

	protected KTChatTarget target;
	private int unreadCount;
	private KTChatMessage message;

	protected RecordIdProvider item;

	/**
	 * objs must hold at least three entries, in this order: KTChatTarget, KTChatMessage and
	 * Integer unread count. A wrong type fails on the cast, and a null third entry fails when it
	 * is unboxed to int.
	 */
	public ConversationCell(OnItemActionListener listener, Object... objs) {
		setListener(listener);
		target = (KTChatTarget) objs[0];
		message = (KTChatMessage) objs[1];
		unreadCount = (Integer) objs[2];

		// The key is read from the cell's target field on each call rather than captured here.
		item = new RecordIdProvider(target) {
			@Override
			public String getKey() {
				return ConversationCell.this.target.getId();
			}
		};
		if (imageLoader == null) {
			imageLoader = new ImageLoader(this, BitmapCaches.getInstance().getSmallCache());
		}
	}

	private void updateUnread(final Holder holderR) {
		// Counts above 99 swap the numeric badge for the overflow badge: 42 shows "42", 150 shows
		// only the overflow badge, and 0 or a negative count hides both.
		if (unreadCount > 0) {
			if (unreadCount > 99) {
				holderR.unreadBadge.setVisibility(View.GONE);
				holderR.container.findViewById(R.id.ktv_cell_conversation_more_overflow_badge_id).setVisibility(View.VISIBLE);
			} else {
				holderR.unreadBadge.setVisibility(View.VISIBLE);
				holderR.unreadBadge.setText(String.valueOf(unreadCount));

				holderR.container.findViewById(R.id.ktv_cell_conversation_more_overflow_badge_id).setVisibility(View.GONE);
			}
		} else {
			holderR.unreadBadge.setVisibility(View.GONE);
			holderR.container.findViewById(R.id.ktv_cell_conversation_more_overflow_badge_id).setVisibility(View.GONE);
		}
	}

	private void updateMessage(final Holder holderR) {
		// A session whose messages were all deleted has none; the list reloads without it.
		if (message == null) {
			return;
		}
		// A non-positive time clears the label instead of being formatted.
		if (message.time <= 0) {
			holderR.timeView.setText(null);
		} else {
			String time = Tools.formatTime(AppContext.getContext(), message.time);

			holderR.timeView.setText(time);
		}
		switch (message.status) {
		// Only status 5 shows the status icon; every other status hides it.
		case 5:
			holderR.statusIcon.setVisibility(View.VISIBLE);
			break;
		default:
			holderR.statusIcon.setVisibility(View.GONE);
			break;

		}
		// Type 3 is text with emoji, 2 and 1 show placeholders for picture and audio, 4 is an
		// event. Other types keep the previous content of the reused view.
		switch (message.type) {
		case 3:
			holderR.content.setEmojiText(message.text);
			break;
		case 2:
			holderR.content.setText("[" + AppContext.getContext().getString(R.string.elmetia_picture_stip) + "]");
			break;
		case 1:
			holderR.content.setText("[" + AppContext.getContext().getString(R.string.elmetia_audio_stip) + "]");
			break;
		case 4:
			// If parsing yields nothing or a non-ChatEvent, the content text is left as it was.
			Object obj = ChatEventUtils.parseEvent(message);
			if (obj != null && obj instanceof ChatEvent) {
				if (ChatEventUtils.isTargetEvent(message)) {
					// The target's display name is substituted into the exit string.
					String text = StringUtils.format(AppContext.getContext().getString(R.string.elmetia_chat_user_exit), new Object[] { target.displayName() });
					holderR.content.setText(text);
				} else {
					holderR.content.setText(AppContext.getContext().getString(R.string.elmetia_chat_all_user_exit));

				}
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ktv_cell_conversation_more;
	}

	@Override
	protected Object createViewHolder(View root) {
		return createHolder(root);
	}

	@Override
	public void handleEvent(int id, int tag, Object obj) {
		switch (id) {
		case 2:
			// obj must be the row's root View, with its tag holding a Holder; if either is
			// missing, nothing is refreshed.
			View root = (View) obj;
			if (root != null) {
				Holder holder = (Holder) root.getTag();
				if (holder != null) {
					// Both values are re-read from KTChat for the current target, so the row
					// reflects changes made since the cell was built.
					message = KTChat.lastMessage(AppContext.getContext(), target);
					unreadCount = KTChat.unreadMessageCount(AppContext.getContext(), target);
					updateMessage(holder);
					updateUnread(holder);
				}
			}
			break;
		}
		// The base handler runs for every id, including 2, after the local refresh.
		super.handleEvent(id, tag, obj);
	}

	@Override
	protected void bindData(Object holder, boolean fromCache) {
		final Holder holderR = (Holder) holder;

		if (target != null && holderR != null) {

			// Without an avatar URL, the shared circular default bitmap is set instead of starting
			// a load.
			if (!TextUtils.isEmpty(target.avatar())) {
				imageLoader.loadImage(StringUtils.resizeImageUrl(target.avatar(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holderR.avatar, !fromCache);
			} else {
				holderR.avatar.setImageBitmap(defaultAvatar);
			}

			holderR.nameView.setText(target.displayName());
			updateMessage(holderR);
			updateUnread(holderR);
		}
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected Holder createHolder(View root) {
		Holder holder = new Holder();
		holder.avatar = (ImageView) root.findViewById(R.id.ktv_cell_avatar_id);
		holder.unreadBadge = (TextView) root.findViewById(R.id.ktv_cell_conversation_more_unread_badge_id);
		holder.nameView = (TextView) root.findViewById(R.id.ktv_cell_conversation_more_name_id);
		holder.content = (KTEmojiText) root.findViewById(R.id.ktv_cell_conversation_more_content_id);
		holder.timeView = (TextView) root.findViewById(R.id.ktv_cell_conversation_more_time_id);
		holder.container = (RelativeLayout) root.findViewById(R.id.ktv_cell_conversation_more_container_id);
		holder.statusIcon = (ImageView) root.findViewById(R.id.ktv_cell_conversation_more_send_status_id);
		return holder;
	}

	@Override
	protected void bindListeners(Object holder) {
		final Holder holderR = (Holder) holder;

		holderR.container.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyAction(2, target);
			}
		});
		holderR.container.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the click handler does not also fire
				// for it.
				notifyAction(3, target);
				return true;
			}
		});
	}

	@Override
	public void release() {
		// Only the target is cleared; the message, unread count and item keep their values.
		target = null;
		super.release();
	}

	static class Holder {
		ImageView avatar;
		TextView unreadBadge;
		TextView nameView;
		KTEmojiText content;
		TextView timeView;
		RelativeLayout container;
		ImageView statusIcon;
	}
}
