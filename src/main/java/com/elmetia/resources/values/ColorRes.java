/*
 * Three colour ids from R under local names; each constant equals its R value, so they can be used
 * wherever a colour id is expected.
 */
package com.elmetia.resources.values;

import com.elmetia.res.R;

/**
 * Resource ids (colours) under the names the code uses; each stands for its entry in R.
 */
public final class ColorRes {
    public static final int text_checked = R.color.text_checked;
    public static final int text_normal = R.color.text_normal;
    public static final int textColor = R.color.textColor;

    private ColorRes() {
    }
}
