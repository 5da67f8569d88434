/*
 * Shows the user's chat sessions. Each resume requests the session list. The success notification
 * splits the targets into groups and users, asks for info on every group and starts a user-info
 * sync. The list is drawn when the sync reports back, or at once when there are neither users nor
 * groups, or when every group's info reply has arrived. Incoming messages and content changes
 * update one row in place. When the row is not found, needsRefresh makes onNotificationsFlushed
 * request the whole list again. Selecting a row opens ChatController, and action type 3 shows a
 * menu whose delete option removes the session and reloads.
 */
package com.elmetia.chat.session;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.cell.ConversationCell;
import com.elmetia.chat.ChatHelper;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.open.KTError;
import com.elmetia.tools.StringUtils;
import com.elmetia.ui.res.Drawables;
import com.elmetia.ui.res.Ids;
import com.elmetia.ui.res.Layouts;
import com.elmetia.ui.res.Menus;
import com.elmetia.ui.res.Strings;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 消息列表页
 */
public class SessionListPage extends BaseViewController implements OnItemActionListener {

    /**
     * The list view is looked up in findListView once the content view exists; it
     * stays null before that, and refreshSessionItem checks for null.
     */
    private ListView listView;
    /**
     * Position of the last acted-on row. showSessionItems scrolls back to it after a rebuild, and
     * 0 leaves the list at the top.
     */
    private int scrollPosition;
    /**
     * Together with users, rebuilt in place from each session list. Only groups are counted
     * against info replies.
     */
    private ArrayList<KTChatGroup> groups;
    private ArrayList<KTChatTarget> users;
    /**
     * This counts group-info replies matched since the last full rebuild. It is reset to zero when
     * a new session list arrives and after the count reaches groups.size().
     */
    private int updatedGroupCount;
    /**
     * Ids of groups whose info reply has already been counted.
     */
    private final HashSet<String> repliedGroupIds = new HashSet<String>();
    /**
     * The last list received. Every full rebuild, from the sync callback or from the group-info
     * count, draws from it.
     */
    private List<KTChatTarget> sessionTargets;

    public SessionListPage(Context context, Intent intent) {
        super(context, intent);
        NotificationCenter.addObserver(this, "kt.chat.sessionlist.get.success");
        NotificationCenter.addObserver(this, "kt.chat.sessionlist.get.failed");
        NotificationCenter.addObserver(this, "kt.chat.message.receive_success");
        NotificationCenter.addObserver(this, "kt.friend.delete");
        NotificationCenter.addObserver(this, "kt.chat.session.content.changed");
        NotificationCenter.addObserver(this, "kt.chat.messages.get.success");
        NotificationCenter.addObserver(this, "kt.chat.user.logout.success");
        NotificationCenter.addObserver(this, "kt.chat.groupinfo.request.success");
    }

    /**
     * 创建会话列表数据源
     *
     * @param targets 消息列表
     * @return 会话列表数据源
     */
    private ArrayList<BaseCell> buildSessionItems(List<KTChatTarget> targets) {
        // Targets with an empty display name are skipped. Each cell gets the last message and
        // unread count as read at build time.
        ArrayList<BaseCell> items = new ArrayList<BaseCell>();
        for (KTChatTarget target : targets) {
            if(!TextUtils.isEmpty(target.displayName())){
                ConversationCell item = new ConversationCell(this, target, KTChat.lastMessage(AppContext.getContext(), target), KTChat.unreadMessageCount(AppContext.getContext(), target));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 处理收到的消息
     *
     * @param message 收到的消息
     */
    private void handleNewMessage(KTChatMessage message) {
        KTChatTarget target = null;
        // For a message received as a user, the row belongs to the sender. For a group message, it
        // belongs to the group. Other receiver types change nothing.
        if (message.receiver instanceof KTChatUser) {
            target = message.sender;
        } else if (message.receiver instanceof KTChatGroup) {
            target = message.receiver;
        }
        if (target != null) {
            refreshSessionItem(target);
        }
    }

    /**
     * Set when an event cannot be applied to an existing row. onNotificationsFlushed uses it once,
     * so several such events in one batch cause a single list request.
     */
    private boolean needsRefresh;

    /**
     * 刷新会话列表项
     *
     * @param target 会话目标
     */
    private void refreshSessionItem(KTChatTarget target) {
        String id = target.getId();
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Before the view or adapter exists, the event is dropped without setting needsRefresh.
        if (listView == null || listView.getAdapter() == null)
            return;
        ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
        BaseCell cell = adapter.findCell(id);
        if (cell != null) {
            // Event code 2 is passed to the matching cell with its current item view, which
            // updates that row without rebuilding the adapter.
            cell.handleEvent(2, 0, PageUtils.findItemView(listView, cell));
        } else {
            needsRefresh = true;
        }
    }

    /**
     * 显示会话列表
     *
     * @param items 列表数据源
     */
    private void showSessionItems(ArrayList<BaseCell> items) {
        // A fresh adapter replaces the old one, and the saved scroll position is applied
        // afterwards.
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), listView, items);
        listView.setAdapter(adapter);
        if (scrollPosition != 0) {
            listView.setSelection(scrollPosition);
        }
    }

    /**
     * 查找视图
     */
    private void initViews() {
        findListView();
    }

    @Override
    public void onButtonClick(View v) {
    }

    @Override
    public void onNotification(EventMessage e) {
        if (e.matches("kt.chat.sessionlist.get.success")) {
            // The data is cast without a check. A null list skips the reset and the group
            // requests.
            sessionTargets = (List<KTChatTarget>) e.data;
            if (sessionTargets != null) {
                updatedGroupCount = 0;
                repliedGroupIds.clear();
                if (groups == null) {
                    groups = new ArrayList<KTChatGroup>();
                } else {
                    groups.clear();
                }
                if (users == null) {
                    users = new ArrayList<KTChatTarget>();
                } else {
                    users.clear();
                }
                // Targets that are neither groups nor users join neither list, but they stay in
                // sessionTargets and still get rows.
                for (int i = 0; i < sessionTargets.size(); i++) {
                    KTChatTarget target = sessionTargets.get(i);
                    if (target instanceof KTChatGroup) {
                        KTChatGroup group = (KTChatGroup) target;
                        groups.add(group);
                    } else if (target instanceof KTChatUser) {
                        users.add(target);
                    }
                }
                for (int i = 0; i < groups.size(); i++) {
                    // One info request per group. The group-info success branch counts the
                    // replies.
                    KTChat.requestGroupInfo(getActivityContext(), groups.get(i).getId(), true);
                }
            }
            // With users present, drawing waits for the sync callback. What 3 draws the list, and
            // what 4 shows the error's description.
            if (users != null && users.size() > 0) {
                scheduleLoadingDefault();
                addRequestTag(ChatHelper.syncUserInfo(users, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        cancelLoading();
                        switch (msg.what) {
                            case 3:
                                showSessionItems(buildSessionItems(sessionTargets));
                                showContent();
                                break;
                            case 4:
                                StringUtils.showToast(((KTError) msg.obj).description);
                                revealContent();
                                break;
                        }
                        return false;
                    }
                })));
            } else if (sessionTargets != null && groups.isEmpty()) {
                showSessionItems(buildSessionItems(sessionTargets));
                showContent();
            }

        } else if (e.matches("kt.chat.sessionlist.get.failed")) {
            // On failure, this page is replaced with ChatHomePage through the dialog builder.
            ChatHomePage homePage = new ChatHomePage(AppContext.getContext(), null);
            getDialogBuilder().replaceController(getActivityContext(), homePage, null, null);
        } else if (e.matches("kt.chat.message.receive_success")) {
            KTChatMessage message = (KTChatMessage) e.data;
            handleNewMessage(message);
        } else if (e.matches("kt.friend.delete")) {

        } else if (e.matches("kt.chat.session.content.changed")) {// 会话内容改变
            KTChatTarget target = (KTChatTarget) e.data;
            refreshSessionItem(target);
        } else if (e.matches("kt.chat.messages.get.success")) {
            // Fetched messages only mark the list stale. The reload happens when notifications are
            // flushed.
            needsRefresh = true;
        } else if (e.matches("kt.chat.user.logout.success")) {
            LoginWaitPage loginHomePage = new LoginWaitPage(getActivityContext());
            openControllerFrom(getActivityContext(), loginHomePage);
        } else if (e.matches("kt.chat.groupinfo.request.success")) {
            // A reply for a group not in groups leaves the counter unchanged. A second reply for
            // the same group is not counted again.
            KTChatGroup group = (KTChatGroup) e.data;
            // The loop runs zero times while groups is still null. A matching reply copies its
            // icon, info and name onto the stored group, which the rebuilt cells then use.
            for (int i = 0, l = groups == null ? 0 : groups.size(); i < l; i++) {
                KTChatGroup g = groups.get(i);
                if (g.getId().equals(group.getId())) {
                    if (repliedGroupIds.add(g.getId())) {
                        updatedGroupCount++;
                    }
                    g.setGroupIconPath(group.getGroupIconPath());
                    g.setGroupInfo(group.getGroupInfo());
                    g.setGroupName(group.getGroupName());
                    break;
                }
            }
            // The non-zero test stops an empty group list (0 == 0) from drawing here. For example,
            // with 3 groups and replies A, B, A, C, the count goes 1, 2, 2, 3, so the list draws
            // at C and the count resets.
            if (updatedGroupCount != 0 && updatedGroupCount == groups.size()) {
                showSessionItems(buildSessionItems(sessionTargets));
                showContent();
                updatedGroupCount = 0;
                repliedGroupIds.clear();
            }
        }
    }

    @Override
    public void onItemAction(BaseCell cell, int type, final Object target) {
        // The position is saved before acting, so the next rebuild returns to this row.
        scrollPosition = cell.getPosition();
        switch (type) {
            case 2:// 跳转会话详情
                HashMap<String, Object> extra = new HashMap<String, Object>();
                extra.put("target", target);
                // chatType is 1 for a user and 2 for a group. Any other target opens nothing.
                if (target instanceof KTChatUser) {
                    extra.put("chatType", 1);
                    ChatController dialog = new ChatController(getActivityContext(), null, extra);
                    openController(dialog);
                } else if (target instanceof KTChatGroup) {
                    extra.put("chatType", 2);
                    ChatController dialog = new ChatController(getActivityContext(), null, extra);
                    openController(dialog);
                }
                break;
            case 3:
                PopupMenuHelper.PopupParams popupParams = new PopupMenuHelper.PopupParams();
                popupParams.dismissCallback = new MenuPopup.Listener() {

                    @Override
                    public void onItemSelected(MenuPopup popup, MenuItem item) {
                        if (item.getItemId() == Ids.menuDeleteSession) {
                            // The session is deleted, the change is announced, then the list is
                            // requested again so the rows redraw from fresh data.
                            KTChat.deleteSession(getActivityContext(), (KTChatTarget) target, true);
                            ChatHelper.notifySessionsChanged(getActivityContext());
                            requestSessions();
                        }
                    }

                    @Override
                    public void onMenuDismissed(MenuPopup popup) {
                    }
                };
                popupParams.menuResId = Menus.sessionItem;
                applyPopupBounds(popupParams);
                PopupMenuHelper.showForListItem(getActivityContext(), listView, cell, popupParams);
                break;
        }
    }

    @Override
    public int[] getClickableIds() {
        int[] clicks = {Ids.startChatButton};
        return clicks;
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    protected int getLayoutId() {
        return Layouts.sessionList;
    }

    @Override
    protected boolean isTopLevel() {
        return true;
    }

    @Override
    public void onNotificationsFlushed() {
        // The flag is cleared before the request, so events arriving after it set it anew.
        if (needsRefresh) {
            needsRefresh = false;
            requestSessions();
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Every resume requests the list again, so changes made inside a chat show up on return.
        requestSessions();
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        initViews();
    }

    private void findListView() {
        listView = (ListView) getContentView().findViewById(Ids.sessionListView);
    }

    private void requestSessions() {
        KTChat.requestSessionList(getActivityContext());
    }

    @Override
    protected View createHeaderView(Context context) {
        final DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.title = context.getString(Strings.chatTitle);
        options.addItem(Drawables.addChatIcon, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                SelectFriendPage d = new SelectFriendPage(AppContext.getContext(), new Intent());
                openControllerFrom(AppContext.getContext(), d);
            }
        });
        return DialogViews.buildView(context, this, options);
    }

}
