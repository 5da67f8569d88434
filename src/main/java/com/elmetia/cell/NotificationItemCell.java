/*
 * Shows a CheckableItem as a notification row with the user's avatar and nickname, the last like
 * time, and a badge for items newer than a given time. The constructor takes that time and a
 * showTime switch. When a user is logged in, showTime is true and status flag 16 is on, bindData
 * shows the badge for items whose lastLikeDate is after that time. The avatar loads through an
 * image loader on the small cache, and a tap anywhere on the row sends action 1 with the item.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;

public class NotificationItemCell extends BaseCell {

	static class NotificationItemHolder {
		View		root;
		ImageView	badge;
		ImageView	avatar;
		TextView	titleView;
		TextView	timeView;
	}

	private CheckableItem		item;

	private View.OnClickListener	clickListener;
	/**
	 * The cutoff compared against item.lastLikeDate, so it must use the same unit as that field.
	 */
	private long	sinceTime;
	/**
	 * When false, bindData never sets the badge's visibility.
	 */
	private boolean	showTime;

	public NotificationItemCell(CheckableItem item, OnItemActionListener clipSource, long since, boolean showTime) {
		this.sinceTime = since;
		this.showTime = showTime;
		setListener(clipSource);
		this.item = item;

		BitmapCaches.getInstance();
		AsyncBitmapLoader bitmapLoader = BitmapCaches.getSmallCache();

		imageLoader = new ImageLoader(this, bitmapLoader);
		imageLoader.setPlaceholder(DrawableIds.defaultAvatar);
		
	}

	private View.OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// item is read at tap time, so the action carries the item the cell holds when
					// tapped.
					NotificationItemCell.this.notifyAction(1, NotificationItemCell.this.item);
				}
			};
		}
		return clickListener;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.notificationItem;
	}

	@Override
	protected Object createViewHolder(View cellView) {
		return createHolder(cellView);
	}

	@Override
	protected void bindData(Object holderObj, boolean pause) {
		NotificationItemHolder holder = (NotificationItemHolder) holderObj;
		// A released cell has a null item, and binding then leaves the views as they were.
		if (item == null) {
			return;
		}
		Context ctx = AppContext.getContext();

		holder.titleView.setText(item.nickname);
		// If no user is logged in or showTime is false, the badge visibility is not set at all, so
		// the view keeps its current visibility.
		if (LoginManager.isLoggedIn() && showTime) {
			if (StatusFlags.flagOf(16)) {
				// Items whose lastLikeDate is later than sinceTime count as new; an equal time does
				// not.
				boolean isNew = item.lastLikeDate - sinceTime > 0L;
				// Example: with sinceTime 1000, a lastLikeDate of 1001 shows the badge and one of
				// 1000 hides it.
				holder.badge.setVisibility(isNew ? View.VISIBLE : View.GONE);
			} else {
				// With flag 16 off, the badge is always hidden.
				holder.badge.setVisibility(View.GONE);
			}
		}
		// The displayed time comes from lastLikeMillis, a different field from the lastLikeDate
		// used for the badge.
		holder.timeView.setText("" + Tools.formatTime(ctx, item.lastLikeMillis));
		if (!TextUtils.isEmpty(item.headUrl)) {
			// The head URL is resized to an avatarSize square, and with no URL the default avatar
			// is set directly instead.
			imageLoader.loadImage(StringUtils.resizeImageUrl(item.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.avatar,
					!pause);
		} else {
			holder.avatar.setImageResource(DrawableIds.defaultAvatar);
		}
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected NotificationItemHolder createHolder(View cellView) {
		NotificationItemHolder holder = new NotificationItemHolder();
		AppContext.getContext();

		holder.root = cellView;
		holder.badge = (ImageView) cellView.findViewById(IdRes.badge);
		holder.avatar = (ImageView) cellView.findViewById(IdRes.avatar);
		holder.titleView = (TextView) cellView.findViewById(IdRes.name);
		holder.timeView = (TextView) cellView.findViewById(IdRes.time);
		return holder;
	}

	@Override
	protected void bindListeners(Object holderObj) {
		NotificationItemHolder holder = (NotificationItemHolder) holderObj;
		holder.root.setOnClickListener(getClickListener());
	}

	@Override
	public void release() {
		// Clearing item makes any later bindData return before touching the views.
		item = null;
		super.release();
	}
}
