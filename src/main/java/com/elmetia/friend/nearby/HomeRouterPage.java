/*
 * Chooses which friends panel to show when the window starts. A logged-out user gets
 * LoginRegisterPage in style 0. A logged-in user triggers a friend-list request, and its result
 * picks MyFriendsPage or FriendListPage. The page watches "elmetia.window.closed" and pauses when
 * that event arrives.
 */
package com.elmetia.friend.nearby;

import android.content.Intent;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.page.WindowLifecycle;
import com.elmetia.friend.AddFriendsManager;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FriendListData;
import com.elmetia.tools.Tools;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.HashMap;

public class HomeRouterPage extends WindowLifecycle {
    
    public HomeRouterPage(LoginDialogBuilder builder, LoginDialogBuilder secondaryBuilder) {
        super(builder, secondaryBuilder);
        NotificationCenter.addObserver(this, "elmetia.window.closed");
    }

    @Override
    protected void onStart() {
        if (LoginManager.isLoggedIn()) {
            // AddFriendsManager is turned off before the friend list is requested.
            AddFriendsManager.setEnabled(false);
            int tag = FriendApi.listFriends(new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                    if (success) {
                        FriendListData pagination = (FriendListData) data;
                        // MyFriendsPage is chosen if any one of these holds: at least one friend,
                        // a badge count above zero, or status flag 4. For example, 0 friends with
                        // a badge of 2 still opens MyFriendsPage, while 0 friends, a badge of 0
                        // and flag 4 false open FriendListPage.
                        boolean show = pagination.getTotal() > 0;
                        if (!show) {
                            int count = Tools.getBadgeCount(AppContext.getContext());
                            show = count > 0;
                        }
                        if (!show) {
                            show = StatusFlags.flagOf(4);
                        }
                        if (show) {
                            HashMap<String, Object> pageParams = new HashMap<String, Object>();
                            // The fetched pagination is passed on under "pagination", so
                            // MyFriendsPage starts with this result.
                            pageParams.put("pagination", pagination);
                            MyFriendsPage myFriendsPage = new MyFriendsPage(AppContext.getContext(), new Intent(), pageParams);
                            showInPanel(myFriendsPage, null, null, 0);
                        } else {
                            FriendListPage friendListPage = new FriendListPage(AppContext.getContext(), new Intent());
                            showInPanel(friendListPage, null, null, 0);
                        }
                    } else {
                        // A failed request still opens MyFriendsPage, but with no page parameters.
                        MyFriendsPage myFriendsPage = new MyFriendsPage(AppContext.getContext(), new Intent(), null);
                        showInPanel(myFriendsPage, null, null, 0);
                    }
                }
            });
            addRequestTag(tag);
        } else {
            Intent intent = new Intent();
            // Style 0 selects the default login prompt text in LoginRegisterPage.
            intent.putExtra("style", 0);
            LoginRegisterPage loginRegisterPage = new LoginRegisterPage(AppContext.getContext(), intent);
            showInPanel(loginRegisterPage, null, null, 0);
        }
    }
    
    @Override
    protected void onNotify(EventMessage msg) {
        if (msg.matches("elmetia.window.closed")) {
            // Closing the window pauses this lifecycle; no other notification is handled here.
            pause();
        }
    }
    
}
