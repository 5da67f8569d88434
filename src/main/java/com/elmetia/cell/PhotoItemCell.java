/*
 * Shows one ImageItem as a square tile in a picker grid, sized from the content width and
 * ImagePickerController.columnCount. The item's bitmap is shown first. When the item has a
 * description, that value goes to the small-cache loader at photoSize and a badge is shown. A tap
 * on the badge sends action 0 and a tap on the photo sends action 1, each with the item.
 */
package com.elmetia.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.ImageItem;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.topic.ui.ImagePickerController;
import com.elmetia.widget.StateImageView;

public class PhotoItemCell extends BaseCell {

	static class PhotoItemHolder {
		View			root;
		ImageView		photo;
		StateImageView	photoBadge;
	}

	private ImageItem			item;

	public PhotoItemCell(OnItemActionListener source, ImageItem item) {
		setListener(source);
		this.item = item;
		imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.photoItem;
	}

	@Override
	protected Object createViewHolder(View cellView) {
		return createHolder(cellView);
	}

	@Override
	protected void bindData(Object holderObj, boolean pause) {
		PhotoItemHolder holder = (PhotoItemHolder) holderObj;

		ViewGroup.LayoutParams layoutParams = holder.photo.getLayoutParams();
		// Tile side = (content width - 24dp) / columnCount, truncated by the int cast. Example:
		// width 1080 px, 24dp = 72 px at density 3 and 4 columns give (1080 - 72) / 4 = 252 px.
		int pixIn10Dip = (int) ((PanelLayout.contentRect.width() - SysUtils.dip2px(AppContext.getContext(), 24.0F)) / ImagePickerController.columnCount + 0.5);
		// Giving width and height the same value keeps the tile square.
		layoutParams.width = layoutParams.height = pixIn10Dip;
		holder.photo.setImageBitmap(item.bitmap);
		// With no path (the add tile) the bitmap is stretched to fill and no badge shows; with a path the
		// bitmap stays in place until the image at that path loads, cropped to the centre.
		if (item.description == null) {
			holder.photo.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.photoBadge.setVisibility(View.GONE);
		} else {
			holder.photoBadge.setVisibility(View.VISIBLE);
			holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Loads the description at photoSize on both sides and passes true only when pause is
			// false.
			imageLoader.loadImage(item.description, ImageConfig.photoSize, ImageConfig.photoSize, holder.photo, pause == false);
		}

	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected PhotoItemHolder createHolder(View cellView) {
		PhotoItemHolder holder = new PhotoItemHolder();
		// find and hold the view
		holder.root = cellView;
		holder.photo = (ImageView) cellView.findViewById(IdRes.photo);
		holder.photoBadge = (StateImageView) cellView.findViewById(IdRes.photoBadge);
		return holder;
	}

	@Override
	protected void bindListeners(Object holderObj) {
		PhotoItemHolder holder = (PhotoItemHolder) holderObj;
		// A new pair of listeners is built on each call, and both read item at tap time.
		holder.photoBadge.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				PhotoItemCell.this.notifyAction(0, PhotoItemCell.this.item);
			}
		});
		holder.photo.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				PhotoItemCell.this.notifyAction(1, PhotoItemCell.this.item);
			}
		});
	}

	@Override
	public void release() {
		// Clearing item makes later taps send null as the item.
		item = null;
		super.release();
	}

}
