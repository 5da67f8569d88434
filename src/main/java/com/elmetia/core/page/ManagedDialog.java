/*
 * Dialog host that binds one CommunityPanel: the constructor installs the panel's root as content,
 * back presses go to the panel, and close dismisses the dialog, drops the panel and posts
 * "elmetia.window.closed".
 */
package com.elmetia.core.page;

import android.content.Context;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DialogUtils;

public class ManagedDialog extends BaseDialog {
    
    private CommunityPanel panel;
    
    public ManagedDialog(final Context context, CommunityPanel panel) {
        super(context);
        this.panel = panel;
        this.panel.setCallback(this);
    }
    
    @Override
    public void close(Context context) {
        DialogUtils.dismiss(this);
        panel = null;
        NotificationCenter.postNotification("elmetia.window.closed");
    }

    @Override
    public void onBackPressed() {
        panel.handleBack(getContext());
    }
}
