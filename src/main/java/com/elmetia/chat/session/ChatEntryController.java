/*
 * Chooses what the chat entry window shows. If the user is logged in it shows a ChatHomePage, and
 * otherwise a LoginWaitPage. The constructor registers for the login success and failure
 * notifications. On either one, update calls start again, so onStart reads the login state afresh
 * and picks the page again.
 */
package com.elmetia.chat.session;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.WindowLifecycle;
import com.elmetia.login.LoginManager;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.Observable;
import java.util.Observer;

/**
 * 聊天入口
 */
public class ChatEntryController extends WindowLifecycle implements Observer {

    public ChatEntryController(LoginDialogBuilder dialog) {
        super(dialog);
        NotificationCenter.addObserver(this, "kt.chat.user.login.success");
        NotificationCenter.addObserver(this, "kt.chat.user.login.failed");
    }

    @Override
    protected void onStart() {
        if (LoginManager.isLoggedIn()) {
            ChatHomePage controller = new ChatHomePage(AppContext.getContext(), null);
            show(controller, null, null);
        } else {
            LoginWaitPage loginWaitPage = new LoginWaitPage(AppContext.getContext());
            show(loginWaitPage, null, null);
        }
    }

    @Override
    public void onPause() {
        // Any open popup menu is dismissed before the superclass pauses the window.
        PopupMenuHelper.dismiss();
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observable may pass any object, so only an EventMessage is acted on. Success and
        // failure both restart, because onStart decides from LoginManager.isLoggedIn and not from
        // which event arrived.
        if (data != null && data instanceof EventMessage) {
            EventMessage e = (EventMessage) data;
            if (e.matches("kt.chat.user.login.success")||e.matches("kt.chat.user.login.failed")) {
                start();
            }
        }
    }

}
