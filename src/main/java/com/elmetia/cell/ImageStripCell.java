package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.CellModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.ImageStrip;
import com.elmetia.tools.StringUtils;
import com.elmetia.ui.res.DimenIds;
import com.elmetia.ui.res.DrawableIds;
import com.elmetia.ui.res.IdRes;
import com.elmetia.ui.res.LayoutIds;

/**
 * Row with a single icon plus up to three extra loaders that are released on recycle.
 */
public class ImageStripCell extends BaseCell {

	protected ImageStrip item;
    private ImageLoader[] imageLoaders;

	public ImageStripCell(ImageStrip item) {
		this.item = item;
        
        BitmapCaches.getInstance();
        iconLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
        
		int len = 0;
		// A null image list means no extra loaders.
		if (item.getImageList() == null) {
			len = 0;
		} else {
			len = item.getImageList().size();
		}
        
        // at most three extra loaders
        if (len > 3) {
            len = 3;
        }
        // The extra loaders are only created here and released in recycle(); bindViewHolder does
        // not use them.
        imageLoaders = new ImageLoader[len];
        for (int i = 0; i < len; i++) {
            BitmapCaches.getInstance();
            imageLoaders[i] = new ImageLoader(this, BitmapCaches.getSmallCache());
        }
        
        iconLoader.setPlaceholder(DrawableIds.default_avatar);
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
    protected void bindViewHolder(Object holder, boolean isScrollingOrFling) {
    	ImageStripHolder h = (ImageStripHolder) holder;
        if (item != null && h != null) {
        	// An empty or null icon URL shows the default avatar instead of loading.
        	if(item.getIconUrl() != null && !"".equals(item.getIconUrl())){
        		String url = StringUtils.buildImageUrl(item.getIconUrl(), ImageConfig.avatarSize, ImageConfig.avatarSize);
        		iconLoader.loadImage(url, h.iconView, !isScrollingOrFling);
        	} else {
        		h.iconView.setImageResource(DrawableIds.default_avatar);
        	}
        }
    }

	@Override
	public CellModel getItem() {
		// Always null, so this row reports no model to callers.
		return null;
	}
	
    protected class ImageStripHolder {
    	ImageView iconView;
    }

    protected ImageStripHolder createHolder(View v) {
    	ImageStripHolder holder = new ImageStripHolder();
    	((View) v.findViewById(IdRes.container)).setPadding(0, 0, AppContext.getContext()
                .getResources().getDimensionPixelSize(DimenIds.strip_padding_right),
                0);
    	holder.iconView = (ImageView) v.findViewById(IdRes.avatar);
        return holder;
    }

	@Override
	protected void bindClickListeners(Object holder) {
	}
	
	 @Override
	 public void recycle() {
	        item = null;
	        if (imageLoaders != null) {
	            for (ImageLoader imageLoader : imageLoaders) {
	                imageLoader.release();
	            }
	            imageLoaders = null;
	        }
	        super.recycle();
	 }
}
