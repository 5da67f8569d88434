/*
 * Exposes colour resource ids as constants so that code can use these names instead of going
 * through R.
 */
package com.elmetia.ui.res;

import com.elmetia.res.R;

/**
 * Resource ids (colours) under the names the code uses; each stands for its entry in R.
 */
public final class ColorIds {
    public static final int label_add_text = R.color.label_add_text;
    public static final int label_text = R.color.label_text;
    public static final int vote_icon_background = R.color.vote_icon_background;

    /**
     * The class holds only constants and is never instantiated.
     */
    private ColorIds() {
    }
}
