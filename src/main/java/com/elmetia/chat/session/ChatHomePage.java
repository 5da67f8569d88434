/*
 * A top-level page that routes a logged-in user to the right chat view. Each resume checks
 * KTChat.loginStatus. Any status other than 1 swaps in ChatLoginPage, and status 1 requests the
 * session list. The reply comes back as a notification. A non-empty list, a received message or
 * fetched messages replace this page with SessionListPage through the PanelManager widget. An
 * empty list shows this page's own content instead. From there, the start-chat button and the
 * header's add icon both open SelectFriendPage. A failed fetch calls revealContent.
 */
package com.elmetia.chat.session;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.ui.res.Drawables;
import com.elmetia.ui.res.Ids;
import com.elmetia.ui.res.Layouts;
import com.elmetia.ui.res.Strings;

import java.util.List;

/**
 * 区分登录成功后页面
 */
public class ChatHomePage extends BaseViewController {

    public ChatHomePage(Context context, Intent intent) {
        super(context, intent);
        // These four registrations are what drive onNotification. Without them the page would
        // never leave the empty state.
        NotificationCenter.addObserver(this, "kt.chat.sessionlist.get.success");
        NotificationCenter.addObserver(this, "kt.chat.sessionlist.get.failed");
        NotificationCenter.addObserver(this, "kt.chat.message.receive_success");
        NotificationCenter.addObserver(this, "kt.chat.messages.get.success");
        setNavigator(PanelManager.getWidget());
    }

    private void requestSessions() {
        KTChat.requestSessionList(getActivityContext());
    }

    @Override
    protected View createHeaderView(Context context) {
        final DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.title = context.getString(Strings.chatTitle);
        // The header icon opens the friend picker directly, while the start-chat button first
        // passes PageUtils.tryLogin.
        options.addItem(Drawables.addChatIcon, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                SelectFriendPage d = new SelectFriendPage(AppContext.getContext(), new Intent());
                openControllerFrom(AppContext.getContext(), d);
            }
        });
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
    }

    @Override
    public void onButtonClick(View v) {
        if (v.getId() == Ids.startChatButton) {
            // When tryLogin returns false nothing opens.
            if (PageUtils.tryLogin(this)) {
                SelectFriendPage d = new SelectFriendPage(AppContext.getContext(), new Intent());
                openControllerFrom(AppContext.getContext(), d);
            }
        }
    }

    @Override
    public void onNotification(EventMessage e) {
        if (e.matches("kt.chat.sessionlist.get.success")) {
            // The event data is cast without a check. A null list and an empty list are both
            // treated as having no sessions, so the page stays and shows its content.
            List<KTChatTarget> sessionList = (List<KTChatTarget>) e.data;
            if (sessionList != null && sessionList.isEmpty() == false) {
                SessionListPage d = new SessionListPage(AppContext.getContext(), null);
                PanelManager.getWidget().replaceController(AppContext.getContext(), d, null, null);
            } else {
                showContent();
            }
        } else if (e.matches("kt.chat.sessionlist.get.failed")) {
            revealContent();
        } else if (e.matches("kt.chat.message.receive_success") || e.matches("kt.chat.messages.get.success")) {
            SessionListPage d = new SessionListPage(AppContext.getContext(), null);
            PanelManager.getWidget().replaceController(AppContext.getContext(), d, null, null);
        }
    }

    @Override
    public int[] getClickableIds() {
        // The single id here is the one onButtonClick tests for.
        int[] ids = {Ids.startChatButton};
        return ids;
    }

    @Override
    protected int getLayoutId() {
        return Layouts.chatHome;
    }

    @Override
    protected boolean isTopLevel() {
        return true;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        int status = KTChat.loginStatus(context);
        // Only status 1 counts as logged in. Every other value, such as 0 or 2, replaces this page
        // with the login page instead of requesting sessions.
        if (status != 1) {
            ChatLoginPage login = new ChatLoginPage(context, null);
            PanelManager.getWidget().replaceController(context, login, null, null);
        } else {
            requestSessions();
        }
    }
}
