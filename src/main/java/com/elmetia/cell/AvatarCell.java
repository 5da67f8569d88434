/*
 * Displays the avatar of a CheckableItem in a single-image cell. The constructor builds an
 * ImageLoader bound to this cell and the shared small bitmap cache; bindData then either loads the
 * head URL, resized to a square thumbnail, into the holder's ImageView or sets the default avatar
 * drawable directly.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.CheckableItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

public class AvatarCell extends BaseCell{
	
   
    protected CheckableItem user;
    
    public AvatarCell( CheckableItem user) {
	this.user = user;
	imageLoader = new ImageLoader(this,BitmapCaches.getInstance().getSmallCache());
	// The default avatar is the loader's placeholder, and the same drawable is also set directly
	// in bindData when the user has no head URL.
	imageLoader.setPlaceholder(R.drawable.elmetia_default_avatar);
    }
	
    @Override
    protected int getLayoutId() {
	return R.layout.ktv_cell_avatar;
    }

    @Override
    protected Object createViewHolder(View root) {
	return createHolder( root);
    }

    @Override
    protected void bindData(Object holder, boolean fromCache) {
	final Holder holderR = (Holder) holder;
	
	if (user != null && holderR != null) {
	    if (! TextUtils.isEmpty(user.headUrl)) {
		// Both dimensions come from ImageConfig.thumbnailSize, so the URL requests a square
		// thumbnail.
		imageLoader.loadImage(StringUtils.resizeImageUrl(user.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holderR.avatar, !fromCache);
	    } else {
		holderR.avatar.setImageResource(R.drawable.elmetia_default_avatar);
	    }
	}
    }
	    
    @Override
    public Identifiable getItem() {
	return user;
    }

    protected Holder createHolder( View root) {
	Holder holder = new Holder();
	holder.avatar = (ImageView) root.findViewById(R.id.ktv_cell_avatar_id);
	return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
    }

    @Override
    public void release() {
	// With user cleared, a later bindData call finds it null and leaves the view untouched.
	user = null;
	super.release();
    }

    static class Holder {
	ImageView avatar;
    }
}
