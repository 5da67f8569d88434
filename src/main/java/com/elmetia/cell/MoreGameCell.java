/*
 * Shows a promoted game as an icon, a name and a description, and opens the game's download URL
 * when the icon or the button view is tapped. It reuses RoundAvatarItemCell's item and avatar slot
 * but swaps in its own layout, holder type and a loader with the default icon placeholder.
 * openStore logs an analytics event carrying the list position before opening the URL.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.GameItem;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.widget.PressFeedbackListener;

import java.util.HashMap;

/**
 * show more game cell
 */
public class MoreGameCell extends RoundAvatarItemCell {

    /**
     * List position given at construction, sent as the "at" analytics parameter.
     */
    private int position;

    public MoreGameCell(GameItem item, int pos) {
        super(item);
        position = pos;
        BitmapCaches.getInstance();
        // Assigned after super(item), so this loader with the default icon placeholder is the one
        // bindData uses.
        imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
        imageLoader.setPlaceholder(DrawableIds.default_icon);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.more_game_item;
    }

    @Override
    protected Object createViewHolder(View view) {
        // Both holder factories return MoreGameHolder so bindData's cast succeeds.
        return createMoreGameHolder(view);
    }

    @Override
    protected void bindData(Object holder, boolean isScrollingOrFling) {
        MoreGameHolder h = (MoreGameHolder) holder;
        if (item != null && h != null) {
            // There is no else branch: a null or empty icon URL leaves the avatar view unchanged.
            if (item.iconUrl != null && !"".equals(item.iconUrl)) {
                String url = StringUtils.resizeImageUrl(item.iconUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
                imageLoader.loadImage(url, h.avatar, !isScrollingOrFling);
            }
            // Concatenation with an empty string turns a null field into the text "null" rather
            // than throwing.
            h.titleView.setText(item.name + "");
            h.subtitleView.setText(item.description + "");

        }
    }

    class MoreGameHolder extends RoundAvatarItemHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView closeView;
    }

    protected MoreGameHolder createMoreGameHolder(View v) {
        AppContext.getContext();
        MoreGameHolder holder = new MoreGameHolder();

        holder.avatar = (ImageView) v.findViewById(IdRes.game_icon);
        holder.titleView = (TextView) v.findViewById(IdRes.game_title);
        holder.subtitleView = (TextView) v.findViewById(IdRes.game_subtitle);
        // The game_button view, held as closeView, is what opens the store.
        holder.closeView = (ImageView) v.findViewById(IdRes.game_button);
        return holder;
    }

    @Override
    protected RoundAvatarItemHolder createHolder(View v) {
        return createMoreGameHolder(v);
    }

    @Override
    protected void bindListeners(Object holder) {
        final MoreGameHolder h = (MoreGameHolder) holder;
        if (h != null) {
            h.closeView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    openStore();
                }
            });
            // Press feedback is added only to the button; the icon gets the click handler alone.
            h.closeView.setOnTouchListener(new PressFeedbackListener());
            h.avatar.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    openStore();
                }
            });
        }
    }

    public void openStore() {
        // Does nothing when item is null.
        if (item != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            // The parameters are fixed as download=browser plus at=position, for example position
            // 4 sends "4".
            params.put("download", "browser");
            params.put("at", position + "");
            Analytics.trackEvent(AppContext.getContext(),
                    "elmetia_cross_promotion_more_game",
                    params);
            // The URL is opened after the event is logged, so a failing open still leaves the
            // event recorded.
            StringUtils.openUrl(item.downloadUrl);
        }

    }

}
