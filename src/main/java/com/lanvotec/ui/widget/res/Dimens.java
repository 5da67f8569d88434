package com.lanvotec.ui.widget.res;

import com.elmetia.res.R;

/**
 * Resource ids (dimensions) under the names the code uses; each stands for its entry in R.
 */
public final class Dimens {
    public static final int menuItemHeight = R.dimen.menuItemHeight;

    private Dimens() {
    }
}
