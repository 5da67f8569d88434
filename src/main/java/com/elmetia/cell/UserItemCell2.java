/*
 * Shows a pending friend request: the requesting user's avatar and nickname, a fixed invite
 * description and an action button that stays visible. Taps are reported through notifyAction with
 * distinct codes. Code 1 is the action button with the request, code 3 is the avatar with its
 * user, and code 4 is a long press on the row with the request. release clears item, so bindData
 * stops at its null check.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

/**
 * Cell that shows a friend request item rather than an existing user.
 */
public class UserItemCell2 extends BaseCell {

	/**
	 * The request this cell shows. item.user may be null, and bindData handles that case.
	 */
	protected FriendRequestItem item;

	static class UserViewHolder {
		ImageView	avatar;
		TextView	name;
		TextView	description;
		TextView	action;
		View		root;
	}

	public UserItemCell2(FriendRequestItem item, OnItemActionListener listener) {
		setListener(listener);
		this.item = item;
		BitmapCaches.getInstance();
		AsyncBitmapLoader loader = BitmapCaches.getSmallCache();
		imageLoader = new ImageLoader(this, loader);
		imageLoader.setPlaceholder(R.drawable.icon_avatar_placeholder);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_cell;
	}

	@Override
	protected Object createViewHolder(View convertView) {

		return findViews(convertView);
	}

	@Override
	protected void bindData(Object holder, boolean isFling) {
		UserViewHolder h = (UserViewHolder) holder;
		if (null == item || null == h) {
			return;
		}
		// A missing user or an empty headUrl falls back to the placeholder. Otherwise a
		// thumbnailSize-square URL is loaded, passing true only when isFling is false.
		if (null == item.user || android.text.TextUtils.isEmpty(item.user.headUrl)) {
			h.avatar.setImageResource(R.drawable.icon_avatar_placeholder);
		} else {
				String url = StringUtils.resizeImageUrl(item.user.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
				imageLoader.loadImage(url, h.avatar, false == isFling);
		}
		// Like the avatar check above, a null user is handled here and shows an empty name.
		h.name.setText(null == item.user ? "" : item.user.nickname);
		// The description is always the same invite string, whatever the request holds.
		h.description.setText(R.string.friend_invite_description);

		AppContext.getContext();
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected UserViewHolder findViews(View convertView) {
		UserViewHolder h = new UserViewHolder();
		h.avatar = (ImageView) convertView.findViewById(R.id.cell_friends_avatar);
		h.name = (TextView) convertView.findViewById(R.id.cell_friends_name);
		h.description = (TextView) convertView.findViewById(R.id.cell_friends_comend);
		h.action = (TextView) convertView.findViewById(R.id.cell_friends_send);
		// The action button is made visible once, when the views are found, and not on each bind.
		h.action.setVisibility(View.VISIBLE);
		h.root = convertView;
		return h;
	}

	@Override
	protected void bindListeners(Object holder) {
		UserViewHolder h = (UserViewHolder) holder;
		h.action.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyAction(1, item);
			}
		});

		h.avatar.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// Reports item.user as it is, which may be null.
				notifyAction(3, item.user);
			}
		});

		h.root.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				notifyAction(4, item);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	@Override
	public void release() {
		item = null;
		super.release();
	}
}
