/*
 * Displays one selectable account row with an avatar, the user's nickname and a check box that
 * mirrors the cell's selected flag. bindData loads a resized avatar through the small-bitmap
 * loader, or falls back to a default bitmap decoded once and kept on the cell. A row click sets
 * selected to true and reports action 0 with the account entry. Selection only moves one way
 * inside the cell: clearing it is left to event 3 arriving through handleEvent.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.AccountEntry;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;

public class AvatarSelectCell extends BaseCell {

    /**
     * Source of the avatar URL and nickname; getItem exposes its user field, and release() sets it
     * to null.
     */
    private AccountEntry item;
    /**
     * Set true only by a row click and false only by event 3; bindData copies it into the check
     * box, so a change shows on the next bind.
     */
    private boolean selected;
    /**
     * Lazily decoded default avatar, reused for every bind of this cell that has no head URL.
     */
    private Bitmap placeholderBitmap;

    static class AvatarSelectHolder {
        ImageView iconView;
        TextView titleView;
        CheckBox checkBox;
        View rowView;
    }

    public AvatarSelectCell(OnItemActionListener listener, AccountEntry item, boolean selected) {
        setListener(listener);
        this.item = item;
        // imageLoader may already exist from the base class; it is only created when missing.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
            imageLoader.setPlaceholder(DrawableIds.default_icon);
        }
        this.selected = selected;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.avatar_select_item;
    }

    @Override
    protected Object createViewHolder(View view) {
        return createHolder(view);
    }

    @Override
    public void handleEvent(int event, int subEvent, Object data) {
        // Base handling runs first, then event 3 clears the flag without touching any view; the
        // check box catches up when the row is bound again.
        super.handleEvent(event, subEvent, data);
        switch (event) {
            case 3:
                selected = false;
                break;
        }
    }

    @Override
    protected void bindData(Object holder, boolean isScrollingOrFling) {
        AvatarSelectHolder h = (AvatarSelectHolder) holder;
        // A null item or holder leaves the row unbound rather than throwing.
        if (item != null && h != null) {
            if (!TextUtils.isEmpty(item.user.headUrl)) {
                // The avatar is requested as an accountAvatarSize square;
                // StringUtils.resizeImageUrl builds that request URL from the raw head URL.
                String url = StringUtils.resizeImageUrl(item.user.headUrl, ImageConfig.accountAvatarSize, ImageConfig.accountAvatarSize);
                imageLoader.loadImage(url, h.iconView);
            } else {
                // The decoded fallback bitmap is cached per cell and dropped in release().
                if (placeholderBitmap == null) {
                    // Decoding happens only on the first bind without a URL; later binds reuse the
                    // same bitmap.
                    placeholderBitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), DrawableIds.default_avatar);
                }
                h.iconView.setImageBitmap(placeholderBitmap);
            }
            h.titleView.setText(item.user.nickname);
            // The box shows the flag as it stands at bind time and is not re-read from the view
            // later.
            h.checkBox.setChecked(selected);
        }
    }

    @Override
    public Identifiable getItem() {
        // Returns the user, not the entry, and throws NullPointerException after release() sets
        // item to null.
        return item.user;
    }

    protected AvatarSelectHolder createHolder(View v) {
        AvatarSelectHolder holder = new AvatarSelectHolder();
        holder.iconView = (ImageView) v.findViewById(IdRes.avatar);
        holder.titleView = (TextView) v.findViewById(IdRes.title);
        holder.checkBox = (CheckBox) v.findViewById(IdRes.select_check_box);
        holder.rowView = v;
        return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
        final AvatarSelectHolder h = (AvatarSelectHolder) holder;
        h.rowView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Tapping a row that is already selected does nothing, so action 0 fires once per
                // selection and not on every tap.
                if (!selected) {
                    selected = true;
                    notifyAction(0, item);
                }

            }
        });
    }

    @Override
    public void release() {
        // Dropping the bitmap and entry references before the base release leaves the cell holding
        // neither once it is released.
        placeholderBitmap = null;
        item = null;
        super.release();
    }

}
