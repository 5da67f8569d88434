/*
 * Shows one game item as a banner row holding a single rounded-corner icon. The constructor
 * prepares an image loader on the small bitmap cache that rounds each bitmap before display.
 * createViewHolder finds the icon view, bindData loads the item's icon URL at thumbnail size into
 * it, and release drops the item.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.GameItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

public class BannerCell extends BaseCell {
	
	protected GameItem banner;	
	public BannerCell(GameItem game){
		this.banner = game;		
		BitmapCaches.getInstance();
		AsyncBitmapLoader smallCache = BitmapCaches.getSmallCache();
		// The anonymous subclass overrides showBitmap, so every bitmap this loader displays first
		// goes through getRoundedCornerBitmap with a radius of 7.
		imageLoader = new ImageLoader(this, smallCache){
			protected void showBitmap(android.view.View view, android.graphics.Bitmap bitmap) {
				super.showBitmap(view,BitmapUtil.getRoundedCornerBitmap(bitmap, 7));
			}
		};
		imageLoader.setPlaceholder(R.drawable.kt_defaultavatar_icon);
		
	}
	static class BannerHolder {
		ImageView icon;
	}

	protected int getLayoutId() {
		return R.layout.elmetia_banner_list_item;
	}

	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	protected void bindData(Object data, boolean isScrolling) {
		BannerHolder holder = (BannerHolder) data;
		if (banner != null && holder != null) {
			// A null or empty icon URL returns before any load, so the icon view keeps whatever it
			// already shows.
			if(banner.iconUrl == null || "".equals(banner.iconUrl)){
				return;
			}
			imageLoader.loadImage(StringUtils.resizeImageUrl(banner.iconUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holder.icon, !isScrolling);	
		}
		
	}

	public Identifiable getItem() {
		return banner;
	}

	protected BannerHolder createHolder(View view) {
		BannerHolder holder = new BannerHolder();
		holder.icon = (ImageView)view.findViewById(R.id.kt_banner_icon);
		return holder;
	}

	protected void bindListeners(Object data) {
		
	}

	public void release() {
		banner = null;
		super.release();
	}

}
