/*
 * Maps the menu resource ids in R to the names the rest of the code uses, so those callers do not
 * depend on R directly.
 */
package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Resource ids (menus) under the names the code uses; each stands for its entry in R.
 */
public final class MenuIds {
    public static final int gender_menu = R.menu.gender_menu;
    /**
     * Both genderMenu and gender_menu hold the same id, so either name opens the same menu.
     */
    public static final int genderMenu = R.menu.gender_menu;
    public static final int message_menu = R.menu.message_menu;
    public static final int messageItemMenu = R.menu.message_item_menu;
    public static final int reply_more = R.menu.reply_more;
    public static final int resend_menu = R.menu.resend_menu;
    public static final int user_menu = R.menu.user_menu;

    private MenuIds() {
    }
}
