/*
 * Shows one friend as an avatar and nickname in a friends_cell row, and reports a tap on the row
 * to the listener with action code 1. The constructor prepares an avatar loader on the small
 * bitmap cache, and bindData fills the views from user. release drops user, so a later bindData
 * returns early.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.CheckableItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

public class FriendItemCell extends BaseCell {

	protected CheckableItem user;

	static class FriendViewHolder {
		ImageView	avatar;
		TextView	text;
		View		root;
	}

	public FriendItemCell(OnItemActionListener listener, CheckableItem user) {
		setListener(listener);

		this.user = user;

		BitmapCaches.getInstance();
		AsyncBitmapLoader loader = BitmapCaches.getSmallCache();

		// imageLoader is inherited from BaseCell; here its placeholder is the avatar placeholder.
		imageLoader = new ImageLoader(this, loader);
		imageLoader.setPlaceholder(R.drawable.icon_avatar_placeholder);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.friends_cell;
	}

	@Override
	protected Object createViewHolder(View convertView) {

		return findViews(convertView);
	}

	@Override
	protected void bindData(Object holder, boolean isFling) {
		FriendViewHolder h = (FriendViewHolder) holder;
		if (null == user || null == h) {
			return;
		}
		// An empty headUrl sets the placeholder without a load. Otherwise the thumbnailSize-square
		// URL is loaded, passing true only when isFling is false.
		if (!TextUtils.isEmpty(user.headUrl)) {
			String url = StringUtils.resizeImageUrl(user.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
			imageLoader.loadImage(url, h.avatar, false == isFling);
		} else {
			h.avatar.setImageResource(R.drawable.icon_avatar_placeholder);
		}
		h.text.setText(user.nickname);
	}

	@Override
	public Identifiable getItem() {
		// Returns null rather than the user this cell shows.
		return null;
	}

	protected FriendViewHolder findViews(View convertView) {
		FriendViewHolder h = new FriendViewHolder();
		h.avatar = (ImageView) convertView.findViewById(R.id.cell_friends_avatar);
		h.text = (TextView) convertView.findViewById(R.id.cell_friends_name);
		h.root = convertView;
		return h;
	}

	@Override
	protected void bindListeners(Object holder) {
		FriendViewHolder h = (FriendViewHolder) holder;
		h.root.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// The analytics event is recorded before the action is reported, on every
				// throttled tap.
				Analytics.trackEvent(AppContext.getContext(), "elmetia_community_friend_detail", null);
				notifyAction(1, user);
			}
		});
	}

	@Override
	public void release() {
		user = null;
		super.release();
	}
}
