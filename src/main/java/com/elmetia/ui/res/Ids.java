/*
 * Exposes view resource ids as constants so that code looks views up by these names instead of
 * going through R, and each constant has the same value as its R entry.
 */
package com.elmetia.ui.res;

import com.elmetia.res.R;

/**
 * Resource ids (view ids) under the names the code uses; each stands for its entry in R.
 */
public final class Ids {
    public static final int emptyHintText = R.id.emptyHintText;
    public static final int emptyIcon = R.id.emptyIcon;
    public static final int emptyLayout = R.id.emptyLayout;
    public static final int footerText = R.id.footerText;
    public static final int friendListView = R.id.friendListView;
    public static final int loginButton = R.id.loginButton;
    public static final int menuDeleteSession = R.id.menuDeleteSession;
    public static final int sessionListView = R.id.sessionListView;
    public static final int startChatButton = R.id.startChatButton;

    /**
     * The class holds only constants and is never instantiated.
     */
    private Ids() {
    }
}
