/*
 * Shows a GameItem's icon in a single image view with rounded corners. The constructor subclasses
 * ImageLoader on the small cache so that each bitmap it shows first passes through
 * BitmapUtil.getRoundedCornerBitmap with radius 7. The placeholder is the default game icon. The
 * cell takes no action listener and binds no click handlers.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.GameItem;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.tools.StringUtils;

public class RoundAvatarItemCell extends BaseCell {

	static class RoundAvatarItemHolder {
		ImageView	avatar;
	}

	protected GameItem	item;

	public RoundAvatarItemCell(GameItem item) {
		this.item = item;
		AppContext.getContext();

		BitmapCaches.getInstance();
		AsyncBitmapLoader bitmapLoader = BitmapCaches
				.getSmallCache();

		imageLoader = new ImageLoader(this, bitmapLoader) {
			@Override
			protected void showBitmap(View attachedView, Bitmap bitmap) {
				// Rounding happens at the moment of display, so it applies to every bitmap this
				// loader shows for the cell.
				bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, 7f);
				super.showBitmap(attachedView, bitmap);
			}
		};
		imageLoader.setPlaceholder(DrawableIds.defaultGameIcon);
		
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.roundAvatarItem;
	}

	@Override
	protected Object createViewHolder(View cellView) {
		return createHolder(cellView);
	}

	@Override
	protected void bindData(Object holderObj, boolean pause) {
		RoundAvatarItemHolder holder = (RoundAvatarItemHolder) holderObj;
		// With no item, no holder, or a null or empty icon URL, the view is left exactly as it was
		// and the loader is not called.
		if (item == null || holder == null || item.iconUrl == null
				|| "".equals(item.iconUrl)) {
			return;
		}

		// The icon URL is resized to an avatarSize square, and pause is inverted before it goes to
		// the loader.
		imageLoader.loadImage(StringUtils.resizeImageUrl(item.iconUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.avatar, !pause);
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected RoundAvatarItemHolder createHolder(View cellView) {
		RoundAvatarItemHolder holder = new RoundAvatarItemHolder();
		// find and hold the view
		holder.avatar = (ImageView) cellView.findViewById(IdRes.icon);
		return holder;
	}

	@Override
	protected void bindListeners(Object holderObj) {
	}

	@Override
	public void release() {
		item = null;
		super.release();
	}
}
