/*
 * Gives one drawable id from R a name of its own.
 */
package com.elmetia.resources.ids;

import com.elmetia.res.R;

/**
 * Resource ids (drawables) under the names the code uses; each stands for its entry in R.
 */
public final class ItemIds {
    public static final int searchIcon = R.drawable.search_icon;

    private ItemIds() {
    }
}
