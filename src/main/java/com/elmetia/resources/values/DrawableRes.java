/*
 * Two drawable ids from R under local names; each constant equals its R value and can be passed
 * wherever a drawable id is expected.
 */
package com.elmetia.resources.values;

import com.elmetia.res.R;

/**
 * Resource ids (drawables) under the names the code uses; each stands for its entry in R.
 */
public final class DrawableRes {
    public static final int search_history = R.drawable.search_history;
    public static final int search_suggestion = R.drawable.search_suggestion;

    private DrawableRes() {
    }
}
