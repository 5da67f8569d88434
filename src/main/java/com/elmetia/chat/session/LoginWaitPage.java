/*
 * A top-level placeholder page shown while no user is logged in. Once its view is created it sets
 * the empty-hint text to a login-required message and shows its content at once, with no data to
 * wait for. Its login button hands off to PageUtils.goToPage. When the login/register-finished
 * notification arrives, it replaces itself in the PanelManager widget with a new ChatHomePage,
 * which then decides between sessions and login.
 */
package com.elmetia.chat.session;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.ui.res.Ids;
import com.elmetia.ui.res.Layouts;
import com.elmetia.ui.res.Strings;

/**
 * 等待用户登录页面
 */
public class LoginWaitPage extends BaseViewController {


    public LoginWaitPage(Context context) {
        super(context);
        // This registration is the only trigger for leaving this page in onNotification.
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
        setNavigator(PanelManager.getWidget());
    }

    @Override
    public void onButtonClick(View v) {
        if (v.getId() == Ids.loginButton) {
            PageUtils.goToPage(this);
        }
    }

    @Override
    protected void onNotification(EventMessage e) {
        if (e.matches("kt.loginregister.finish")) {
            // The replacement goes through the shared PanelManager widget, so the waiting page is
            // not left behind the new one.
            ChatHomePage chatHomePage = new ChatHomePage(AppContext.getContext(), null);
            PanelManager.getWidget().replaceController(AppContext.getContext(), chatHomePage, null, null);
        }
    }

    @Override
    public int[] getClickableIds() {
        int[] ids = {Ids.loginButton};
        return ids;
    }

    @Override
    protected int getLayoutId() {
        return Layouts.chatLoginWait;
    }

    @Override
    protected boolean isTopLevel() {
        return true;
    }

    @Override
    protected View createHeaderView(Context context) {
        final DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.title = context.getString(Strings.chatTitle);
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        // The cast assumes the chatLoginWait layout holds a TextView with the emptyHintText id.
        TextView noMsgTextView = (TextView) contentView.findViewById(Ids.emptyHintText);
        noMsgTextView.setText(Strings.loginRequiredHint);
        // Content is shown right away because this page loads nothing.
        showContent();
    }
}
