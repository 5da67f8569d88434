/*
 * A selectable tile whose view is inflated once in the constructor and which drives a
 * WindowLifecycle as its selection changes. ItemGroup calls applySelected to set the view's
 * selected state and resume or pause the lifecycle, and notifyClick to start it; release cancels
 * it and cuts all links. A click on the view asks the owning group to select this item.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;

/**
 * Item that can be selected within an {@link ItemGroup}.
 */
public class SelectableItem {

    private View rootView;
    private WindowLifecycle callback;
    ItemGroup group;
    private int imageRes;
    private int id;
    /**
     * Written only by setSelected; isSelected reads the view's own selected state instead.
     */
    boolean selected;

    public SelectableItem(int imgRes, WindowLifecycle windowLifecycle) {
        imageRes = imgRes;
        callback = windowLifecycle;
        createView();
    }

    /**
     * Hook for subclasses, called when the item becomes selected after not being selected.
     */
    protected void onSelected() {

    }

    public void setId(int id) {
        this.id = id;
        if (rootView != null) {
            rootView.setId(id);
        }
    }

    /**
     * Only shows or hides the selection indicator; it changes neither the view's selected state
     * nor the lifecycle.
     */
    public void setSelected(boolean value) {
        selected = value;
        if (rootView != null) {
            rootView.findViewById(IdRes.selection_indicator).setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    public void notifyClick() {
        if (callback != null) {
            callback.start();
        }
    }

    void applySelected(boolean bValue) {
        // The check runs before the view state is updated, so selecting an already selected item
        // skips onSelected but still resumes the callback.
        if (bValue && (rootView == null || rootView.isSelected() == false)) {
            onSelected();
        }

        if (rootView != null) {
            rootView.setSelected(bValue);
        }

        if (callback != null) {
            if (bValue) {
                callback.resume();
            } else {
                callback.pause();
            }
        }
    }

    /**
     * Inflates the item view once; clicking it selects this item in its group.
     *
     * @return the item view
     */
    View createView() {
        if (rootView == null) {
            // AppContext.getContext() must return an Activity; an imageRes of 0 keeps the layout's
            // own icon.
            rootView = ((Activity) AppContext.getContext()).getLayoutInflater().inflate(LayoutIds.selectable_item, null);
            if (imageRes != 0) {
                ImageView imageView = ((ImageView) rootView.findViewById(IdRes.icon));
                imageView.setImageResource(imageRes);
            }

            rootView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Clicks on an already selected item, or on one outside any group, do nothing.
                    if (v == rootView && !SelectableItem.this.isSelected() && group != null) {
                        group.select(SelectableItem.this);
                    }
                }
            });
        }
        return rootView;
    }

    View getRootView() {
        return rootView;
    }

    /**
     * Shows or hides the "new" badge of the item.
     */
    public void setBadgeVisible(boolean visible) {
        View badge = rootView != null ? rootView.findViewById(IdRes.badge) : null;
        if (badge != null) {
            badge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public ImageView getIconView() {
        return rootView != null ? (ImageView) rootView.findViewById(IdRes.icon) : null;
    }

    /**
     * After release the view and callback are null, so the view-based setters do nothing.
     */
    public void release() {
        if (rootView != null) {
            rootView.setOnClickListener(null);
            rootView = null;
        }

        if (callback != null) {
            callback.cancel();
            callback = null;
        }

        group = null;
    }

    public boolean isSelected() {
        return rootView.isSelected();
    }

    public int getId() {
        return id;
    }
}
