/*
 * Copies ids from R so code refers to them through this class; slideIn and slideOut repeat
 * slide_in and slide_out, and imagePreview copies a style id, not an animation.
 */
package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Resource ids (animations, styles) under the names the code uses; each stands for its entry in R.
 */
public final class AnimIds {
    public static final int favorite_toggle = R.anim.favorite_toggle;
    public static final int imagePreview = R.style.imagePreview;
    public static final int reward_hint = R.anim.reward_hint;
    public static final int slide_in = R.anim.slide_in;
    public static final int slide_out = R.anim.slide_out;
    /**
     * Same ids as slide_in and slide_out, so either name reaches the same animation.
     */
    public static final int slideIn = R.anim.slide_in;
    public static final int slideOut = R.anim.slide_out;
    public static final int topBarHide = R.anim.top_bar_hide;
    public static final int topBarShow = R.anim.top_bar_show;

    private AnimIds() {
    }
}
