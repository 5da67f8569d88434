/*
 * Shows a user row with an avatar, a nickname and a role badge, and reports taps to the listener.
 * bindData loads the resized head URL or a circle-cropped default avatar, and picks the badge from
 * the user type. bindListeners sends action 1 for avatar taps and action 2 for row taps, each with
 * the user.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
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

public class UserCell extends BaseCell {

	protected CheckableItem user;

	public UserCell(OnItemActionListener listener, CheckableItem user) {
		setListener(listener);
		this.user = user;
		// The loader is created only when no imageLoader is set yet.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(this, BitmapCaches.getInstance().getSmallCache());
			imageLoader.setPlaceholder(R.drawable.elmetia_default_avatar);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ktv_cell_user;
	}

	@Override
	protected Object createViewHolder(View root) {
		return createHolder(root);
	}

	@Override
	protected void bindData(Object holder, boolean fromCache) {
		final Holder holderR = (Holder) holder;

		if (user != null && holderR != null) {
			if (!TextUtils.isEmpty(user.headUrl)) {
				imageLoader.loadImage(StringUtils.resizeImageUrl(user.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holderR.avatar, !fromCache);
			} else {
				// Unlike ConversationCell, the default avatar is decoded and cropped again on
				// every bind that has no head URL.
				Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.elmetia_default_avatar);
				holderR.avatar.setImageBitmap(BitmapUtil.createCircleBitmap(bitmap));
			}
			holderR.nameView.setText(user.nickname);

			// Type 2 gets the developer icon and type 1 the staff icon; any other value sets
			// resource 0, which leaves the badge with no image.
			if (user.userType == 2) {
				holderR.badge.setImageResource(R.drawable.elmetia_icon_developer);
			} else if (user.userType == 1) {
				holderR.badge.setImageResource(R.drawable.elmetia_icon_staff);
			} else {
				holderR.badge.setImageResource(0);
			}
		}
	}

	@Override
	public Identifiable getItem() {
		// Returns null even though a user is held, so callers of getItem see no item.
		return null;
	}

	protected Holder createHolder(View root) {
		Holder holder = new Holder();
		holder.avatar = (ImageView) root.findViewById(R.id.ktv_cell_avatar_id);
		holder.badge = (ImageView) root.findViewById(R.id.ktv_cell_user_badge_id);
		holder.nameView = (TextView) root.findViewById(R.id.ktv_cell_user_name_id);
		holder.root = root;
		return holder;
	}

	@Override
	protected void bindListeners(Object holder) {
		final Holder holderR = (Holder) holder;

		holderR.avatar.setOnClickListener(new ThrottledClickListener() {
			public void onThrottledClick(View v) {
				notifyAction(1, UserCell.this.user);
			}
		});

		holderR.root.setOnClickListener(new ThrottledClickListener() {
			public void onThrottledClick(View v) {
				notifyAction(2, UserCell.this.user);
			}
		});
	}

	@Override
	public void release() {
		// After release, bindData skips binding and the click handlers report a null user.
		user = null;
		super.release();
	}

	static class Holder {
		ImageView avatar;
		ImageView badge;
		TextView nameView;
		View root;
	}
}
