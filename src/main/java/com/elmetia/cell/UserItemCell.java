/*
 * Shows a CheckableItem with a KTSNSUser as a row holding an avatar, the item's nickname, the SNS
 * user's nickname and a follow button. A tap on the avatar sends action 2 and a tap on follow
 * sends action 1, each with the item. When handleEvent receives event 1, the cell marks itself
 * requested. From then on, binding disables the button and shows the requested text, and
 * bindListeners removes the follow listener. handleEvent does not rebind by itself, so the change
 * appears at the next bind.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.CheckableItem;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;

public class UserItemCell extends BaseCell {

	static class UserItemHolder {
		ImageView	avatar;
		TextView	nameView;
		TextView	contentView;
		TextView	followButton;
	}

	private CheckableItem	item;

	private KTSNSUser	user;

	/**
	 * Set by event 1 and never cleared within this class.
	 */
	private boolean			requested;

	public UserItemCell(OnItemActionListener listener, CheckableItem item, KTSNSUser user) {
		setListener(listener);
		this.item = item;
		this.user = user;

		imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
		imageLoader.setPlaceholder(DrawableIds.defaultAvatar);
		
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.userItem;
	}

	@Override
	protected Object createViewHolder(View cellView) {
		return createHolder(cellView);
	}

	@Override
	public void handleEvent(int event, int statusCode, Object msg) {
		switch (event) {
			// Only event 1 changes state; every other code is ignored.
			case 1:
				requested = true;
				break;
		}
	}

	@Override
	protected void bindData(Object holderObj, boolean pause) {
		UserItemHolder holder = (UserItemHolder) holderObj;
		// A released cell or a missing holder leaves the views untouched.
		if (item == null || holder == null) {
			return;
		}
		Context ctx = AppContext.getContext();

		if (!TextUtils.isEmpty(item.headUrl)) {
			imageLoader.loadImage(StringUtils.resizeImageUrl(item.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.avatar, !pause);
		} else {
			holder.avatar.setImageResource(DrawableIds.defaultAvatar);
		}

		holder.nameView.setText(item.nickname);
		// user must be non-null here, because only item and holder are checked above.
		holder.contentView.setText(user.getNickname());
		// requested controls both the enabled state and the label: false gives an enabled button
		// reading follow, true a disabled one reading requested.
		holder.followButton.setEnabled(requested == false);
		holder.followButton.setText(ctx.getText(requested ? StringIds.requested : StringIds.follow));
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected UserItemHolder createHolder(View cellView) {
		UserItemHolder holder = new UserItemHolder();
		// find and hold the view
		holder.avatar = (ImageView) cellView.findViewById(IdRes.avatar);
		holder.nameView = (TextView) cellView.findViewById(IdRes.name);
		holder.contentView = (TextView) cellView.findViewById(IdRes.content);
		holder.followButton = (TextView) cellView.findViewById(IdRes.followButton);

		return holder;
	}

	@Override
	protected void bindListeners(Object holderObj) {
		UserItemHolder holder = (UserItemHolder) holderObj;
		holder.avatar.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				UserItemCell.this.notifyAction(2, item);
			}
		});
		// The listener choice is fixed when bindListeners runs. If requested turns true later, the
		// follow listener stays until listeners are bound again.
		if (requested == false) {
			holder.followButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					UserItemCell.this.notifyAction(1, item);
				}
			});
		} else {
			holder.followButton.setOnClickListener(null);
		}
	}

	@Override
	public void release() {
		// Both references are cleared, so a later bindData returns at the item check.
		item = null;
		user = null;
		super.release();
	}
}
