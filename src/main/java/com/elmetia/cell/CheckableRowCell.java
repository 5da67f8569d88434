/*
 * Displays a checkable user row with an avatar, a role badge, the nickname, a suffix label for
 * rows whose isFriend is not 0, a distance-style count and a check box. Row clicks toggle checked
 * and report action 0 or 1 with the cell, and avatar taps report action 2 with the item. Rows with
 * isFriend equal to 1 get an invisible box and ignore row clicks. Event 1 locks the cell, which
 * shows the box ticked and disabled with a done hint and removes the row listeners on the next
 * bindListeners. Only the row click listener changes checked.
 */
package com.elmetia.cell;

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
import com.elmetia.model.CheckableRow;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;

import java.text.DecimalFormat;

public class CheckableRowCell extends BaseCell {


    /**
     * Item that supplies head URL, userType, isFriend, nickname and distance; set to null by
     * release().
     */
    public CheckableRow item;
    /**
     * Mirrors the check box while unlocked; cleared whenever a locked row is bound.
     */
    public boolean checked;
    /**
     * Set only by event 1 and never cleared by this class once set.
     */
    private boolean locked;

    static class CheckableRowHolder {
        ImageView iconView;
        ImageView badgeView;
        TextView titleView;
        TextView subtitleView;
        TextView countView;
        TextView textView;
        CheckBox checkBox;
        View rowView;
    }

    public CheckableRowCell(OnItemActionListener listener, CheckableRow item, boolean checked) {
        setListener(listener);
        this.item = item;
        BitmapCaches.getInstance();
        imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
        imageLoader.setPlaceholder(DrawableIds.default_avatar);
        this.checked = checked;
        if (checked) {
            // Runs after setListener, so the listener already exists when the initial selection is
            // reported.
            notifyAction(0, this);
        }

    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.checkable_row;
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
        CheckableRowHolder h = (CheckableRowHolder) holder;
        // Locked rows show a ticked, disabled box while checked is cleared, so code reading
        // checked sees the row as unselected.
        if (locked) {
            checked = false;
            h.checkBox.setChecked(true);
            h.checkBox.setEnabled(false);
        } else {
            h.checkBox.setChecked(checked);
            h.checkBox.setEnabled(true);
        }
        // Visibility is reset on each bind so an earlier INVISIBLE from an isFriend row is not
        // carried into a later bind of the same view.
        h.checkBox.setVisibility(View.VISIBLE);
        // Reads item before the null check below, so binding after release() throws
        // NullPointerException.
        if (item.isFriend == 1) {
            h.checkBox.setVisibility(View.INVISIBLE);
        }

        if (item != null && h != null) {
            if (!TextUtils.isEmpty(item.headUrl)) {
                String url = StringUtils.resizeImageUrl(item.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
                // The third argument is false while the list scrolls or flings and true otherwise.
                imageLoader.loadImage(url, h.iconView, !isScrollingOrFling);
            } else {
                h.iconView.setImageResource(DrawableIds.default_avatar);
            }
            // The badge is first made visible with a default image, so the final else branch is
            // the only path that leaves it hidden.
            int badgeImage = DrawableIds.badge_developer;
            h.badgeView.setImageResource(badgeImage);
            h.badgeView.setVisibility(View.VISIBLE);
            if (item.userType == 2) {
                badgeImage = DrawableIds.badge_verified;
                h.badgeView.setImageResource(badgeImage);
            } else if (item.userType == 1) {
                badgeImage = DrawableIds.badge_developer;
                h.badgeView.setImageResource(badgeImage);
            } else {
                h.badgeView.setVisibility(View.INVISIBLE);
            }

            // Only isFriend 0 hides the suffix; any other value shows the suffix label in
            // parentheses.
            if (item.isFriend == 0) {
                h.titleView.setText(item.nickname);
                h.subtitleView.setVisibility(View.GONE);
            } else {
                h.titleView.setText(item.nickname);
                h.subtitleView.setVisibility(View.VISIBLE);
                h.subtitleView.setText(" (" + AppContext.getContext().getString(StringIds.row_suffix) + ")");
            }
            // Below 1 the count reads "1" so a zero distance never shows; from 1 to 999 the raw
            // value is shown with count_unit, for example 350 gives "350".
            if (item.distance < 1) {
                h.countView.setText(StringUtils.format(AppContext.getContext().getString(StringIds.count_format), "1", AppContext.getContext().getString(StringIds.count_unit)));
            } else if (item.distance < 1000) {
                h.countView.setText(StringUtils.format(AppContext.getContext().getString(StringIds.count_format), item.distance + "", AppContext.getContext().getString(StringIds.count_unit)));
            } else {
                // At 1000 and above the value is divided by 1000 and shown with
                // count_unit_thousand, for example 1500 gives 1.5.
                float count = (float) ((double)item.distance / 1000.0);
                // "#.#" keeps at most one decimal and drops a trailing zero: 2000 gives "2", and
                // 1250 gives "1.2" under DecimalFormat's default half-even rounding.
                DecimalFormat df = new DecimalFormat("#.#");
                h.countView.setText(StringUtils.format(AppContext.getContext().getString(StringIds.count_format), df.format(count), AppContext.getContext().getString(StringIds.count_unit_thousand)));
            }
            // Passing null clears any hint text left from an earlier bind.
            h.textView.setText(locked ? AppContext.getContext().getString(StringIds.label_done) : null);
        }
    }

    @Override
    public Identifiable getItem() {
        return item;
    }

    protected CheckableRowHolder createHolder(View v) {
        CheckableRowHolder holder = new CheckableRowHolder();
        holder.iconView = (ImageView) v.findViewById(IdRes.avatar);
        holder.titleView = (TextView) v.findViewById(IdRes.title);
        holder.subtitleView = (TextView) v.findViewById(IdRes.title_suffix);
        holder.checkBox = (CheckBox) v.findViewById(IdRes.check_box);
        holder.badgeView = (ImageView) v.findViewById(IdRes.badge);
        holder.textView = (TextView) v.findViewById(IdRes.hint);
        holder.countView = (TextView) v.findViewById(IdRes.count);
        holder.rowView = v;
        return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
        final CheckableRowHolder h = (CheckableRowHolder) holder;
        h.iconView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyAction(2, item);
            }
        });
        // Locked rows lose both row click and touch listeners; the avatar listener set above
        // stays.
        if (locked) {
            h.rowView.setOnClickListener(null);
            h.rowView.setOnTouchListener(null);
        } else {
            locked = false;
            h.rowView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // isFriend 1 rows ignore taps, matching their invisible check box.
                    if (!locked && item.isFriend != 1) {
                        h.checkBox.setEnabled(true);
                        // Toggles from what the box shows: an unticked box becomes ticked, checked
                        // is set, and action 0 is reported.
                        if (h.checkBox.isChecked()) {
                            h.checkBox.setChecked(false);
                            checked = false;
                            notifyAction(1, CheckableRowCell.this);
                        } else {
                            h.checkBox.setChecked(true);
                            checked = true;
                            notifyAction(0, CheckableRowCell.this);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        item = null;
        super.release();
    }

}
