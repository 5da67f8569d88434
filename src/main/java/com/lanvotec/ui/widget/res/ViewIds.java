package com.lanvotec.ui.widget.res;

import com.elmetia.res.R;

/**
 * Resource ids (view ids) under the names the code uses; each stands for its entry in R.
 */
public final class ViewIds {
    public static final int deleteMenuItem = R.id.deleteMenuItem;
    public static final int itemClickArea = R.id.itemClickArea;
    public static final int itemIcon = R.id.itemIcon;
    public static final int itemTitle = R.id.itemTitle;
    public static final int menuCancel = R.id.menuCancel;
    public static final int menuList = R.id.menuList;
    public static final int menuTitle = R.id.menuTitle;
    public static final int messageList = R.id.messageList;

    private ViewIds() {
    }
}
