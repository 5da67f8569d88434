/*
 * Shows one square image tile in a grid, optionally with a selection mark. bindData sizes the tile
 * from the panel width and the screen orientation, then loads the image URL stored in the item's
 * description field. For selectable cells it also darkens the image with a color filter when the
 * cell is selected. handleEvent ids 3 and 2 set and clear the selected flag. Taps on the image
 * report action 0 and taps on the mark report action 1, both carrying the item.
 */
package com.elmetia.cell;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import com.elmetia.res.R;

public class PhotoCell extends BaseCell{
	
    private ImageItem photo;
    private boolean selectable;
    private boolean selected;
    
    public PhotoCell(OnItemActionListener listener, ImageItem photo,boolean selectable) {
	setListener(listener);
	this.selectable = selectable;
	this.photo = photo;
	imageLoader = new ImageLoader(this,BitmapCaches.getInstance().getSmallCache());
	imageLoader.setPlaceholder(R.drawable.elmetia_default_image);
    }
    
    /**
     * A null matrix removes the filter; a non-null matrix has its contents overwritten, so the
     * caller's values do not matter. The view must already hold a drawable.
     */
    private void applyColorMatrix(ImageView view, ColorMatrix matrix) {
	Drawable drawable = view.getDrawable();
	
	if (matrix == null) {
	    drawable.setColorFilter(null);
	} else {
	    // Darkens the image by shifting every color channel by the same offset.
	    float contrast = 1.3888888f; 
            // With contrast 1.3888888, the offset is (-0.694 + 0.5) * 255, about -49.6, added to
            // red, green and blue; alpha is left unchanged.
            float transate = (-.5f*contrast+.5f)*255f; 
            float array[] =
        	new float[]{1,0,0,0,transate,
        	        0,1,0,0,transate,
        	        0,0,1,0,transate,
        	        0,0,0,1,0};
	    matrix.set(array);
	    drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
	}
	
	drawable.invalidateSelf();
    }
	
    @Override
    protected int getLayoutId() {
	return R.layout.ktv_cell_photo;
    }

    @Override
    protected Object createViewHolder(View root) {
	return createHolder( root);
    }

    @Override
    public void handleEvent(int id, int tag, Object obj) {
	// Ids other than 3 and 2 return at once, and no id is passed to the base handler.
	switch (id) {
	case 3:
	    selected = true;
	    break;
	case 2:
	    selected = false;
	    break;
	default:
	    return;
	}
    }
    
    @Override
    protected void bindData(Object holder, boolean fromCache) {
	final Holder holderR = (Holder) holder;
	
	int numOfColumns = 3;
	if(AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    numOfColumns = 4;
	ViewGroup.LayoutParams layoutParams = holderR.image.getLayoutParams();
	// Example: a content width of 1080 in portrait gives 1080 / 3 = 360, so the tile is 360 by
	// 360; landscape uses four columns instead.
	layoutParams.height = (int)((PanelLayout.contentRect.width() / numOfColumns + 0.5));
	layoutParams.width = layoutParams.height;
	
	// A missing item, or one with an empty description, gets the camera placeholder bitmap instead
	// of a load.
	if (photo != null && ! TextUtils.isEmpty(photo.description)) {
	    
	    if (! selectable) {
		holderR.check.setVisibility(View.GONE);
		imageLoader.loadImage(photo.description, ImageConfig.photoSize, ImageConfig.photoSize, holderR.image, !fromCache);
	    } else {
		holderR.check.setVisibility(View.VISIBLE);
		imageLoader.loadImage(photo.description, ImageConfig.photoSize, ImageConfig.photoSize, holderR.image, !fromCache);
		// The filter is applied to whatever drawable the view holds right after loadImage is
		// called.
		if (selected) {
		    applyColorMatrix(holderR.image, new ColorMatrix());
		} else {
		    applyColorMatrix(holderR.image, null);
		}
		holderR.check.setSelected(selected);
	    }
	} else {
	    if (selectable) {
		holderR.check.setVisibility(View.VISIBLE);
	    } else {
		holderR.check.setVisibility(View.GONE);
	    }
	    // The cast expects the resource to decode to a BitmapDrawable.
	    Bitmap bg = ((BitmapDrawable)AppContext.getContext().getResources().getDrawable(R.drawable.elmetia_default_camera_cell)).getBitmap();
	    holderR.image.setImageBitmap(bg);
	}
    }
    
    @Override
    public Identifiable getItem() {
	return photo;
    }

    protected Holder createHolder(View root) {
	Holder holder = new Holder();
	holder.root = root;
	holder.image = (ImageView) root.findViewById(R.id.ktv_photo_cell_image_id);
	holder.check = (ImageView) root.findViewById(R.id.ktv_photo_cell_check_id);
	return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
	final Holder holderR = (Holder) holder;
	
	holderR.image.setOnClickListener(new ThrottledClickListener() {
	    public void onThrottledClick(View v) {
		notifyAction(0, PhotoCell.this.photo);
	    }
	});
	
	if (selectable)
	    holderR.check.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		holderR.check.setSelected(false);
	    		notifyAction(1, PhotoCell.this.photo);
	    	}
			
	    });
    }

    @Override
    public void release() {
	super.release();
    }

    static class Holder {
	View root;
	ImageView image;
	ImageView check;
    }
}
