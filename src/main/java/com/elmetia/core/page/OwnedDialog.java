/*
 * A dialog that hands back presses to its LoginDialogBuilder owner and closes when a "kt.dismiss"
 * notification arrives. It subscribes in onCreate and posts that same notification when detached
 * from its window, which signals every dialog observing that event to close.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.os.Bundle;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.Observable;
import java.util.Observer;

public class OwnedDialog extends BaseDialog implements Observer {

    private LoginDialogBuilder owner;

    public OwnedDialog(Context context, LoginDialogBuilder own) {
        super(context);

        owner = own;
    }


    @Override
    public void close(Context cxt) {
        // The context argument is ignored, which is why update can pass null.
        com.lanvotec.util.DialogUtils.dismiss(this);
    }

    @Override
    public void onBackPressed() {
        owner.goBack(getContext());
    }

    public void onCreate(Bundle iBundle) {
        super.onCreate(iBundle);
        NotificationCenter.addObserver(this, "kt.dismiss");
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.postNotification("kt.dismiss");
    }


    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof EventMessage) {
            EventMessage event = (EventMessage) data;

            if (event.matches("kt.dismiss")) {
                // Unsubscribes before closing so the dialog gets no further dismiss events.
                NotificationCenter.removeObserver(this);
                this.close(null);
            }
        }
    }
}
