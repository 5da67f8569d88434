/*
 * Shows a single avatar inside a padded container, loaded through the small-bitmap cache with the
 * default avatar as placeholder. The constructor sizes an array of extra loaders from the
 * authorized-games list, capped at three, and release() frees them before the base release.
 * getItem returns null whatever the item holds, and no listeners are attached.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.ImageStrip;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;

public class ImageStripCell extends BaseCell {

	protected ImageStrip item;
    private ImageLoader[] imageLoaders;

	/**
	 * item must be non-null: its authorized-games list is read here before any check.
	 */
	public ImageStripCell(ImageStrip item) {
		this.item = item;
        
        BitmapCaches.getInstance();
        imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
        
		// A null list gives a zero-length array, so the release loop runs no times; five games
		// give three loaders.
		int len = 0;
		if (item.getAuthorizedGames() == null) {
			len = 0;
		} else {
			len = item.getAuthorizedGames().size();
		}
        
        // at most three extra loaders
        if (len > 3) {
            len = 3;
        }
        // The extra loaders are only created here and released in release(); bindData does
        // not use them.
        imageLoaders = new ImageLoader[len];
        for (int i = 0; i < len; i++) {
            BitmapCaches.getInstance();
            imageLoaders[i] = new ImageLoader(this, BitmapCaches.getSmallCache());
        }
        
        imageLoader.setPlaceholder(DrawableIds.default_avatar);
	}
	
	@Override
    protected int getLayoutId() {
        return LayoutIds.image_strip_item;
    }

    @Override
    protected Object createViewHolder(View view) {
        return createHolder(view);
    }
    
    @Override
    protected void bindData(Object holder, boolean isScrollingOrFling) {
    	ImageStripHolder h = (ImageStripHolder) holder;
        if (item != null && h != null) {
        	// Both a null and an empty head URL fall through to the default avatar.
        	if(item.getHeadUrl() != null && !"".equals(item.getHeadUrl())){
        		String url = StringUtils.resizeImageUrl(item.getHeadUrl(), ImageConfig.avatarSize, ImageConfig.avatarSize);
        		imageLoader.loadImage(url, h.iconView, !isScrollingOrFling);
        	} else {
        		h.iconView.setImageResource(DrawableIds.default_avatar);
        	}
        }
    }

	@Override
	public Identifiable getItem() {
		return null;
	}
	
    protected class ImageStripHolder {
    	ImageView iconView;
    }

    protected ImageStripHolder createHolder(View v) {
    	ImageStripHolder holder = new ImageStripHolder();
    	// The right padding comes from strip_padding_right and is applied each time a holder is
    	// created for a view.
    	v.findViewById(IdRes.container).setPadding(0, 0, AppContext.getContext()
                .getResources().getDimensionPixelSize(DimenIds.strip_padding_right),
                0);
    	holder.iconView = (ImageView) v.findViewById(IdRes.avatar);
        return holder;
    }

	@Override
	protected void bindListeners(Object holder) {
	}
	
	 @Override
	 public void release() {
	        item = null;
	        // Nulling the array after the loop makes a second release() skip it.
	        if (imageLoaders != null) {
	            for (ImageLoader imageLoader : imageLoaders) {
	                imageLoader.release();
	            }
	            imageLoaders = null;
	        }
	        super.release();
	 }
}
