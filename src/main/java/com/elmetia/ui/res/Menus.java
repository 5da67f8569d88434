/*
 * Exposes a menu resource id as a constant that code uses instead of the R entry.
 */
package com.elmetia.ui.res;

import com.elmetia.res.R;

/**
 * Resource ids (menus) under the names the code uses; each stands for its entry in R.
 */
public final class Menus {
    public static final int sessionItem = R.menu.session_item;

    private Menus() {
    }
}
