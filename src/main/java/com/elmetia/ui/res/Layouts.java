/*
 * Exposes layout resource ids as constants so that code inflates layouts by these names instead of
 * through R.
 */
package com.elmetia.ui.res;

import com.elmetia.res.R;

/**
 * Resource ids (layouts) under the names the code uses; each stands for its entry in R.
 */
public final class Layouts {
    public static final int chatHome = R.layout.chat_home;
    public static final int chatLoginWait = R.layout.chat_login_wait;
    public static final int friendListFooter = R.layout.friend_list_footer;
    public static final int selectFriend = R.layout.select_friend;
    public static final int sessionList = R.layout.session_list;

    /**
     * The class holds only constants and is never instantiated.
     */
    private Layouts() {
    }
}
