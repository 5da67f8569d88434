/*
 * Shows one checkable item's picture as a thumbnail cell and reports taps on it. The constructor
 * sets up one loader on the small bitmap cache with the default avatar as placeholder; bindData
 * loads the resized headUrl through it or falls back to the default avatar drawable, and
 * bindListeners attaches one lazily created listener that sends action 0 with the item.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.CheckableItem;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;

public class ImageItemCell extends BaseCell {
	
	private CheckableItem item;
	private View.OnClickListener clickListener;

	public ImageItemCell(OnItemActionListener listener, CheckableItem item) {
		setListener(listener);
		this.item = item;
		BitmapCaches.getInstance();
		AsyncBitmapLoader imagtCache = BitmapCaches.getSmallCache();
		imageLoader = new ImageLoader(this, imagtCache);
		imageLoader.setPlaceholder(DrawableIds.default_avatar);
	}
	
	/**
	 * Created on first bind and reused; the click passes the item held at click time, which is
	 * null after release.
	 */
	private View.OnClickListener getClickListener(){
		if (clickListener == null){
			clickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					ImageItemCell.this.notifyAction(0, item);
				}
			};
		}
		return clickListener;
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.image_item;
	}

	@Override
	protected Object createViewHolder(View root) {
		return buildViewHolder(root);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void bindData(Object holder_, boolean fling) {
		ImageItemHolder holder = (ImageItemHolder) holder_;
		if (item != null){
			// A null or empty headUrl skips the loader and sets the default avatar directly.
			if(!TextUtils.isEmpty(item.headUrl)){
				imageLoader.loadImage(
						StringUtils.resizeImageUrl(item.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize),
						holder.avatar, !fling);
			}else{
				Drawable drawable = AppContext.getContext().getResources()
						.getDrawable(DrawableIds.default_avatar);
				// The cast requires default_avatar to be a bitmap drawable; any other drawable
				// type throws ClassCastException here.
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				holder.avatar.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected ImageItemHolder buildViewHolder(View root) {
		ImageItemHolder holder = new ImageItemHolder();
		holder.root = root;
		holder.avatar = (ImageView) root.findViewById(IdRes.image);
		return holder;
	}

	@Override
	protected void bindListeners(Object holder_) {
		ImageItemHolder holder = (ImageItemHolder) holder_;
		holder.avatar.setOnClickListener(getClickListener());
	}

	@Override
	public void release() {
		item = null;
		super.release();
	}
	
	static class ImageItemHolder {
		View root;
		ImageView avatar;
	}

}
