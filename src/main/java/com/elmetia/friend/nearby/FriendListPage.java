/*
 * Builds a friend-list screen with a titled header and a back button, and wires two actions. The
 * invite button opens UserGridPage through the dialog builder when LoginManager reports a login,
 * and otherwise calls enterPage. The add-friend button is routed through getClickableIds to
 * onButtonClick, which logs an analytics event and opens AddFriendsPage only after a network check
 * passes.
 */
package com.elmetia.friend.nearby;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.LoginDialogBuilder;

public class FriendListPage extends BaseViewController {
    public FriendListPage(Context context, Intent request) {
        super(context, request);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions options = new DialogOptions();
        options.title = context.getString(StringIds.friend_list_title);
        options.showBackButton = true;
        View view = DialogViews.buildView(context, this, options);
        return view;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        View btnInvite = view.findViewById(IdRes.invite_button);

        btnInvite.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                if (LoginManager.isLoggedIn()) {
                    UserGridPage grid = new UserGridPage(AppContext.getContext(), new Intent());
                    // The grid is shown before this page is closed, and both calls go through the
                    // same dialog builder, so the grid is in place when this controller goes away.
                    LoginDialogBuilder b = getDialogBuilder();
                    b.showPage(getActivityContext(), grid, null, null);
                    b.close(getActivityContext(), FriendListPage.this);
                } else {
                    enterPage(getActivityContext());
                }
            }
        });

        // Called once the invite listener is bound, so the content is revealed with its button
        // already active.
        showContent();
    }

    @Override
    public void onButtonClick(View v) {
        int id = v.getId();
        // Only add_friend_button is handled, matching the single id that getClickableIds returns;
        // any other id does nothing.
        if (IdRes.add_friend_button == id) {
            // When checkNetwork returns false, no event is tracked and no page is opened.
            if (PageUtils.checkNetwork(this)) {
                Analytics.trackEvent(getActivityContext(), "elmetia_community_friend_click_add", null);
                AddFriendsPage friendPage = new AddFriendsPage(AppContext.getContext(), new Intent());
                openControllerFrom(AppContext.getContext(), friendPage);
            }
        }
    }

    @Override
    public int[] getClickableIds() {
        // Pairs with onButtonClick; adding an id here without a branch there gives a click that
        // does nothing.
        return new int[] {IdRes.add_friend_button};
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.friend_list_page;
    }
}
