/*
 * A top-level login page with a titled header that shows its content at once. When a
 * kt.chat.user.login.success notification arrives, it sets up the panel widget with a new
 * ChatHomePage built on the application context.
 */
package com.elmetia.chat.session;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.PanelManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;

public class ChatLoginPage extends BaseViewController {

    /**
     * Registered in the constructor, so a login success that arrives before the view is built
     * still switches pages.
     */
    public ChatLoginPage(Context activityContext, Intent intent) {
        super(activityContext, intent);
        NotificationCenter.addObserver(this, "kt.chat.user.login.success");
    }

    @Override
    protected boolean isTopLevel() {
        return true;
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions options = new DialogOptions();
        options.title = context.getString(StringIds.chatLoginTitle);
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        updateStatusBar();
        showContent();
    }

    private void updateStatusBar() {
        flushPendingNotifications();
    }

    private void flushPendingNotifications() {

    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.chatLogin;
    }

    @Override
    public void onNotification(EventMessage message) {
        if (message.matches("kt.chat.user.login.success")) {
            // The home page gets no intent and is built on the application context rather than the
            // activity context.
            ChatHomePage homePage = new ChatHomePage(AppContext.getContext(), null);
            PanelManager.getWidget().setup(AppContext.getContext(), homePage,
                    null, null);
        } else if (message.matches("kt.chat.user.login.failed")) {
            StringUtils.showToast(StringIds.operationFailed);
        }
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    public void onButtonClick(View view) {

    }

    @Override
    public void onResume(Context activityContext) {
        super.onResume(activityContext);
    }
}
