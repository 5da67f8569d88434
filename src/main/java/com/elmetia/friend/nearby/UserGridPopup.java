/*
 * Hosts UserGridPage in a window whose lifecycle is driven by a LoginDialogBuilder: onStart
 * creates and shows a new grid page, and cancelling clears FriendFlow's pending flag and releases
 * it before the base cancel runs.
 */
package com.elmetia.friend.nearby;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.WindowLifecycle;
import com.elmetia.friend.FriendFlow;
import com.elmetia.widget.LoginDialogBuilder;

public class UserGridPopup extends WindowLifecycle {
    public UserGridPopup(LoginDialogBuilder widget) {
        super(widget);
    }

    @Override
    protected void onStart() {
        UserGridPage grid = new UserGridPage(AppContext.getContext(), new Intent());
        show(grid, null, null);
    }

    @Override
    public void onCancel() {
        FriendFlow.clearPending();
        FriendFlow.release();
        super.onCancel();
    }

}
