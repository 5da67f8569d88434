/*
 * Displays a checkable user row with an avatar, a role badge, the nickname, optional level text
 * and a check box. Check changes reach the listener as action 0 (checked) or action 1 (unchecked)
 * with the cell itself, and an avatar tap sends action 2 with the item. State lives in the public
 * checked flag and a private locked flag. Event 1 sets locked, after which bindData shows the box
 * ticked and disabled with a done hint, and both click handlers ignore taps. A cell built already
 * checked reports action 0 from its constructor, so the listener learns of the initial selection.
 */
package com.elmetia.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppConfig;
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
import com.elmetia.res.ids.StringIds;

public class CheckableItemCell2 extends BaseCell {


    /**
     * Item whose head URL, userType, nickname and level drive binding; set to null by release().
     */
    public CheckableItem item;
    /**
     * Mirrors the check box while unlocked; both click handlers update the box and this flag
     * together so the two never disagree.
     */
    public boolean checked;
    /**
     * Set only by event 1; the one assignment to false runs only when it is already false, so once
     * locked the cell stays locked.
     */
    private boolean locked;

    static class CheckableItemHolder {
        ImageView iconView;
        ImageView badgeView;
        TextView nameView;
        TextView hintView;
        TextView levelView;
        CheckBox checkBox;
        View rowView;
    }

    public CheckableItemCell2(OnItemActionListener listener, CheckableItem item, boolean checked) {
        setListener(listener);
        this.item = item;
        BitmapCaches.getInstance();
        // The placeholder is the default avatar, which is also what bindData shows for an empty
        // head URL.
        imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
        imageLoader.setPlaceholder(DrawableIds.default_avatar);
        this.checked = checked;
        // Runs after setListener, so the listener already exists when the initial selection is
        // reported.
        if (checked) {
            notifyAction(0, this);
        }

    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.checkable_item;
    }

    @Override
    protected Object createViewHolder(View view) {
        return createHolder(view);
    }

    @Override
    public void handleEvent(int event, int subEvent, Object data) {
        switch (event) {
            case 1:
                locked = true;
                break;
        }
    }

    @Override
    protected void bindData(Object holder, boolean isScrollingOrFling) {
        CheckableItemHolder h = (CheckableItemHolder) holder;
        // A locked row shows a ticked, disabled, non-clickable box while checked is cleared, so
        // code reading checked sees the row as unselected.
        if (locked) {
            checked  = false;
            h.checkBox.setChecked(true);
            h.checkBox.setEnabled(false);
            h.checkBox.setClickable(false);
        } else {
            h.checkBox.setChecked(checked);
        }
        if (item != null && h != null) {
            if (!TextUtils.isEmpty(item.headUrl)) {
                String url = StringUtils.resizeImageUrl(item.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
                // The third argument is false while the list scrolls or flings and true otherwise.
                imageLoader.loadImage(url, h.iconView, !isScrollingOrFling);
            } else {
                h.iconView.setImageResource(DrawableIds.default_avatar);
            }
            // userType 2 gets the verified badge and 1 the developer badge; any other value clears
            // the image with resource 0.
            if (item.userType == 2) {
                h.badgeView
                        .setImageResource(DrawableIds.badge_verified);
            } else if (item.userType == 1) {
                h.badgeView
                        .setImageResource(DrawableIds.badge_developer);
            } else {
                h.badgeView.setImageResource(0);
            }
            h.nameView.setText(item.nickname);
            // levelView is only set in the holder when levels are enabled, so this guard keeps
            // binding off a null view.
            if (AppConfig.levelEnabled) {
                h.levelView.setText(StringUtils.format(
                        AppContext.getContext().getString(StringIds.level_format),
                        item.level));
            }

            // Passing null clears any hint text left from an earlier bind.
            h.hintView.setText(locked ? AppContext.getContext().getString(StringIds.label_done) : null);
        }
    }

    @Override
    public Identifiable getItem() {
        return item;
    }

    protected CheckableItemHolder createHolder(View v) {
        CheckableItemHolder holder = new CheckableItemHolder();
        holder.iconView = (ImageView) v.findViewById(IdRes.avatar);
        holder.nameView = (TextView) v.findViewById(IdRes.title);
        holder.checkBox = (CheckBox) v.findViewById(IdRes.check_box);
        holder.badgeView = (ImageView) v.findViewById(IdRes.badge);
        holder.hintView = (TextView) v.findViewById(IdRes.hint);
        TextView tv = (TextView) v.findViewById(IdRes.level);
        // With levels disabled the view is hidden and left out of the holder, matching the guard
        // in bindData.
        if (AppConfig.levelEnabled) {
            holder.levelView = tv;
        } else {
            tv.setVisibility(View.GONE);
        }
        holder.rowView = v;
        return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
        final CheckableItemHolder h = (CheckableItemHolder) holder;
        // Unlike the check actions, this one carries the item and not the cell, and it is wired
        // even when locked.
        h.iconView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyAction(2, item);
            }
        });
        // Locking only takes effect for listeners when bindListeners runs again after event
        // 1.
        if (locked) {
            // Only the row listener is removed here; the avatar and check box listeners stay
            // wired, and the check box one is kept inert by its own locked check.
            h.rowView.setOnClickListener(null);
        } else {
            h.checkBox.setEnabled(true);
            h.checkBox.setClickable(true);
            locked = false;
            h.rowView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (!locked) {
                        h.checkBox.setEnabled(true);
                        h.checkBox.setClickable(true);
                        // The row handler decides from what the box shows, while the check box
                        // handler below decides from checked; both stay correct because each path
                        // sets the box and the flag together.
                        if (h.checkBox.isChecked()) {
                            h.checkBox.setChecked(false);
                            checked  = false;
                            notifyAction(1, CheckableItemCell2.this);
                        } else {
                            h.checkBox.setChecked(true);
                            checked = true;
                            notifyAction(0, CheckableItemCell2.this);
                        }
                    }
                }
            });
        }
        // Toggles from the checked flag: for example, with checked false a tap ticks the box, sets
        // checked and reports action 0.
        h.checkBox.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!locked) {
                    h.checkBox.setEnabled(true);
                    h.checkBox.setClickable(true);
                    if (checked) {
                        h.checkBox.setChecked(false);
                        checked = false;
                        notifyAction(1, CheckableItemCell2.this);
                    } else {
                        h.checkBox.setChecked(true);
                        checked = true;
                        notifyAction(0, CheckableItemCell2.this);
                    }
                }
            }
        });
    }

    @Override
    public void release() {
        // The item reference is dropped before the base release runs.
        item = null;
        super.release();
    }

}
