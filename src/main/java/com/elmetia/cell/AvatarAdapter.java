/*
 * A list cell that shows the avatar of one CheckableItem. The constructor wires an ImageLoader to
 * the shared small bitmap cache with a loading placeholder. createViewHolder finds the single
 * ImageView. bindData then either loads a resized copy of the item's headUrl or draws the bundled
 * default avatar as a circle with a white border. The cell keeps its item until release clears it.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.CheckableItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

public class AvatarAdapter extends BaseCell {

    protected CheckableItem user;

    public AvatarAdapter(CheckableItem user) {
        this.user = user;
        // The returned instance is discarded; the call is only kept ahead of reading the small
        // cache.
        BitmapCaches.getInstance();
        AsyncBitmapLoader loader = BitmapCaches.getSmallCache();
        // imageLoader is not declared here, so it is the field inherited from BaseCell; the loader
        // is bound to this cell and the small cache.
        imageLoader = new ImageLoader(this, loader);
        imageLoader.setPlaceholder(R.drawable.avatar_loading);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.avatar_cell;
    }

    @Override
    protected Object createViewHolder(View root) {
        return findViews(root);
    }

    @Override
    protected void bindData(Object data, boolean idleState) {
        AvatarHolder holder = (AvatarHolder) data;
        // Returns without touching the view once release has nulled user, or when no holder was
        // built.
        if (user == null || holder == null) {
            return;
        }
        String headImg = user.headUrl;
        if (!TextUtils.isEmpty(headImg)) {
            // The URL is rewritten with ImageConfig.avatarSize for both width and height, so a
            // square image is requested; the last argument is true whenever the list is not idle.
            imageLoader.loadImage(StringUtils.resizeImageUrl(user.headUrl, ImageConfig.avatarSize,
                    ImageConfig.avatarSize), holder.avatar, !idleState);
        } else {
            // No avatar URL: show the default avatar as a bordered circle
            Bitmap bit = ((BitmapDrawable) AppContext.getContext()
                    .getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
            // The 2 and Color.WHITE are the border width and colour handed to BitmapUtil; the cast
            // means default_avatar must be a bitmap resource.
            holder.avatar.setImageBitmap(BitmapUtil.createCircleBitmapWithBorder(bit, 2,
                    Color.WHITE));
        }
    }

    @Override
    public Identifiable getItem() {
        return user;
    }

    static class AvatarHolder {
        ImageView avatar;
    }

    protected AvatarHolder findViews(View root) {
        AvatarHolder holder = new AvatarHolder();
        holder.avatar = (ImageView) root.findViewById(R.id.avatar_image);
        return holder;
    }

    @Override
    protected void bindListeners(Object data) {
    }

    @Override
    public void release() {
        // Drops the item before the base class releases its own state, so a later bindData returns
        // early.
        user = null;
        super.release();
    }

}
