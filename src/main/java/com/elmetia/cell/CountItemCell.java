/*
 * Shows a CheckableItem as a row with an avatar, a nickname and its beLikedCount. A tap on the
 * avatar or the row sends action 1 with the item. The constructor builds an image loader on the
 * small bitmap cache, with the default avatar as its placeholder. bindData either loads the
 * resized head image through that loader or sets the default avatar directly. One lazily built
 * click listener is shared by both views, and release frees the loader and clears the item.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.elmetia.tools.StringUtils;

public class CountItemCell extends BaseCell {

	static class CountItemHolder {
		View		root;
		ImageView	avatar;
		TextView	nameView;
		TextView	countView;
	}

	private CheckableItem		item;

	/**
	 * Built on first use by getClickListener and reused on every later bind.
	 */
	private View.OnClickListener	clickListener;

	public CountItemCell(OnItemActionListener listener, CheckableItem item, int index) {
		setListener(listener);
		this.item = item;


		imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
		imageLoader.setPlaceholder(DrawableIds.defaultAvatar);
		
	}

	/**
	 * Creates the throttled listener only once. It reads item when tapped, not when built, so it
	 * reports whichever item the cell holds at tap time.
	 */
	private View.OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					CountItemCell.this.notifyAction(1, item);
				}
			};
		}
		return clickListener;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.countItem;
	}

	@Override
	protected Object createViewHolder(View cellView) {
		return createHolder(cellView);
	}

	@Override
	protected void bindData(Object holderObj, boolean pause) {
		CountItemHolder holder = (CountItemHolder) holderObj;
		// A released cell has a null item, and binding it then leaves every view as it was.
		if (item == null) {
			return;
		}

		String reviewReason = item.reviewReason;
		if (reviewReason != null && "".equals(reviewReason)) {
		}
		
		// Joining with an empty string turns the count into text. Passed as a bare int, setText
		// would read it as a string resource id instead.
		holder.countView.setText("" + item.beLikedCount);
		holder.nameView.setText(item.nickname);
		if (!TextUtils.isEmpty(item.headUrl)) {
			// resizeImageUrl rewrites the head URL to ask for a smallAvatarSize square, and pause
			// is inverted before it goes to the loader.
			imageLoader.loadImage(StringUtils.resizeImageUrl(item.headUrl, ImageConfig.smallAvatarSize, ImageConfig.smallAvatarSize), holder.avatar, !pause);
		} else {
			// With no head URL the default avatar is set directly, bypassing the loader.
			holder.avatar.setImageResource(DrawableIds.defaultAvatar);
		}
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected CountItemHolder createHolder(View cellView) {
		CountItemHolder holder = new CountItemHolder();

		holder.root = cellView;
		holder.avatar = (ImageView) cellView.findViewById(IdRes.countAvatar);
		holder.nameView = (TextView) cellView.findViewById(IdRes.countName);
		holder.countView = (TextView) cellView.findViewById(IdRes.count);

		return holder;
	}

	@Override
	protected void bindListeners(Object holderObj) {
		CountItemHolder holder = (CountItemHolder) holderObj;
		View.OnClickListener clickListener = this.getClickListener();

		holder.avatar.setOnClickListener(clickListener);
		holder.root.setOnClickListener(clickListener);
	}

	@Override
	public void release() {
		// Clearing item makes any later bindData return before touching the views.
		item = null;
		// The imageLoader is released here and set to null so the next release is skipped.
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		super.release();
	}
}
