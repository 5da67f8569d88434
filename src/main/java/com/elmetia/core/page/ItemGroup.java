/*
 * Keeps an ordered set of SelectableItem objects, places their views in a container and enforces a
 * single selection. select marks the chosen item and clears all others through applySelected, then
 * fires that item's notifyClick; clicks on an item's view reach select through the group reference
 * set in add. layout sizes the container and its items to the panel rectangle.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.core.AppContext;

import java.util.ArrayList;

/**
 * Handle the state of menu item
 */

public class ItemGroup {

    /**
     * Must be a LinearLayout for layout to work, since item layout params are cast to
     * LinearLayout.LayoutParams.
     */
    private ViewGroup container;
    private ArrayList<SelectableItem> items;

    public ItemGroup() {
        items = new ArrayList<SelectableItem>();
    }

    public synchronized void deselectAll() {
        if (items != null && items.isEmpty() == false) {
            for(SelectableItem item: items) {
                item.applySelected(false);
            }
        }
    }

    public synchronized void selectById(final int id) {
        SelectableItem item = findById(id);

        if (item != null) {
            select(item);
        }
    }

    /**
     * Items share the panel span equally along one axis: height in landscape, width in portrait.
     * With a span of 900 and 4 items, each gets 225; the remainder of integer division is dropped.
     */
    public void layout(Context iCtx) {
        // Orientation is read from the application context, not from the context passed in.
        boolean isLandscape = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (container != null) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            if (isLandscape) {
                // Only one axis of the container is set; the other keeps whatever its layout
                // params held.
                params.height = PanelLayout.panelRect.height();
            } else {
                params.width = PanelLayout.panelRect.width();
            }

            container.setLayoutParams(params);
        }
        
        iCtx.getResources();
        
        // In landscape the span is the panel height, so the item size follows the axis the
        // container was stretched along.
        int areaWidth = isLandscape ? PanelLayout.panelRect.height() : PanelLayout.panelRect.width();
        int itemCount = items.size();


        if (itemCount > 0) {
            int itemWidth = areaWidth / itemCount;
            for (SelectableItem item : items) {
                View itemView = item.getRootView();
                LinearLayout.LayoutParams itemParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();

                if (isLandscape) {
                    itemParams.height = itemWidth;
                } else {
                    itemParams.width = itemWidth;
                }
                itemView.setLayoutParams(itemParams);
            }
        }
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public synchronized void add(SelectableItem item) {
        // Null and already present items are ignored. An item added before setContainer is not
        // attached, since setContainer does not add existing views.
        if (item != null && items.contains(item) == false) {
            item.group = this;
            items.add(item);
            if (container != null) {
                container.addView(item.getRootView());
            }
        }
    }

    /**
     * Releasing an item cancels its lifecycle callback and drops its group reference.
     */
    public void clear() {
        for (SelectableItem item : items) {
            item.release();
        }

        items.clear();
    }

    /**
     * Linear search returning the first match, or null; items that never had setId called share id
     * 0.
     */
    public SelectableItem findById(int id) {  
        if (items != null) {
            for(SelectableItem item: items) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        
        return null;
    }


    public synchronized void select(SelectableItem item) {
        for (SelectableItem button : items) {
            button.applySelected(item == button);
        }
        // The click notification comes after every item's state is updated, so the callback sees
        // the final selection.
        item.notifyClick();
    }
}
