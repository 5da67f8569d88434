/*
 * Exposes string resource ids as constants so that code looks text up by these names instead of
 * through R.
 */
package com.elmetia.ui.res;

import com.elmetia.res.R;

/**
 * Resource ids (strings) under the names the code uses; each stands for its entry in R.
 */
public final class Strings {
    public static final int chatTitle = R.string.chatTitle;
    public static final int friendListFooter = R.string.friendListFooter;
    public static final int loginRequiredHint = R.string.loginRequiredHint;
    public static final int searchNoResult = R.string.searchNoResult;
    public static final int selectFriendTitle = R.string.selectFriendTitle;

    /**
     * The class holds only constants and is never instantiated.
     */
    private Strings() {
    }
}
