/*
 * Decides what the profile entry window shows: the user's own profile when logged in, otherwise
 * the login page. It observes kt.logout and kt.loginregister.finish, and on either event calls
 * start() again so the choice is made anew after the login state changes.
 */
package com.elmetia.likes;

import android.content.Intent;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.WindowLifecycle;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ProfileEntryPage extends WindowLifecycle implements Observer {

    public ProfileEntryPage(LoginDialogBuilder builder) {
        super(builder);
        NotificationCenter.addObserver(this, "kt.logout");
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
    }

    @Override
    protected void onStart() {
        if (LoginManager.isLoggedIn()) {
            Intent data = new Intent();
            data.putExtra("is_myprofile", true);
            HashMap<String, Object> secretData = new HashMap<String, Object>();
            // The login user is passed to UserProfilePage through secretData under "model", with
            // is_myprofile set in the intent.
            secretData.put("model", LoginManager.getLoginUser());
            UserProfilePage page = new UserProfilePage(AppContext.getContext(), data, secretData);
            show(page, null, null);
        } else {
            // The session does not remember the password and carries this page as its tag.
            LoginSession session = new LoginSession();
            session.rememberPassword = false;
            session.tag = this;
            show(PageUtils.createLoginPage(session), null, null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Anything that is not an EventMessage, null included, is ignored.
        if (data == null || !(data instanceof EventMessage)) {
            return;
        }
        EventMessage event = (EventMessage) data;
        if (event.matches("kt.loginregister.finish") || event.matches("kt.logout")) {
            start();
        }
    }
}
