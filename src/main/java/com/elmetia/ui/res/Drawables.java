/*
 * Exposes one drawable resource id as a constant that code uses instead of the R entry.
 */
package com.elmetia.ui.res;

import com.elmetia.res.R;

/**
 * Resource ids (drawables) under the names the code uses; each stands for its entry in R.
 */
public final class Drawables {
    public static final int addChatIcon = R.drawable.add_chat_icon;

    private Drawables() {
    }
}
