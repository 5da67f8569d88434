/*
 * Shows which contacts from one SNS platform, named by the "sns-type" extra, have accounts in the
 * app, and lets the user send a friend request per row or share to that platform. onViewCreated
 * runs initPage, which assigns the list view in initViews and then loadSnsFriends joins the SNS
 * user ids into one request. The response models are matched back to the SNS users by the platform
 * id each model holds, and only matched models become rows. A missing user list, a failed request
 * or an empty result shows the empty layout instead.
 */
package com.elmetia.friend.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.elmetia.cell.UserItemCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.share.ShareParams;
import com.elmetia.share.SnsShareUtils;
import com.elmetia.tools.StringUtils;

import java.util.ArrayList;

/**
 * 通过SNS获取的朋友列表
 */
public class SnsFriendsPage extends BaseViewController implements OnItemActionListener {

    /**
     * Assigned in initViews from IdRes.friendsList. It must be set before showFriends or
     * bindAdapter run.
     */
    private ListView listView;

    private final int pageSize = 20;
    /**
     * The model list last handed to showFriends.
     */
    private ArrayList<ItemModel> friends = null;
    private ItemAdapter adapter = null;

    // sns的type
    private String snsType;
    /**
     * Supplied by the opener; it stays null when the intent is null, even if a list was passed.
     */
    private ArrayList<KTSNSUser> snsUsers;

    public SnsFriendsPage(Context context, Intent intent, ArrayList<KTSNSUser> snsUsers) {
        super(context, intent);
        // With a null intent both snsType and snsUsers stay null, so loadSnsFriends goes straight
        // to the empty state.
        if (intent != null) {
            this.snsType = intent.getStringExtra("sns-type");
            this.snsUsers = snsUsers;
        }
    }

    private void showFriends(ArrayList<ItemModel> models) {
        friends = models;
        // 检查是否存在好友，
        if (friends == null || friends.isEmpty()) {
            showEmpty();
            return;
        }
        Context context = getActivityContext();
        View view = getContentView();
        // 如果支持该平台
        String value = (String) KTSNS.getProperty(context, snsType, "friends_hint_visibility");
        // 需要显示
        if (!TextUtils.isEmpty(value) && value.equals("visible")) {
            // 添加一个脚注
            LayoutInflater inflater = ((Activity) getActivityContext()).getLayoutInflater();
            View contentView = inflater.inflate(LayoutIds.snsFriendsFooter, null);
            ((TextView) contentView.findViewById(IdRes.footerText)).setText(context
                    .getString(StringIds.snsFriendsHint));
            listView.addFooterView(contentView);
        }

        view.findViewById(IdRes.emptyLayout).setVisibility(View.GONE);
        view.findViewById(IdRes.contentLayout).setVisibility(View.VISIBLE);
        // 渲染好友列表
        String content = buildHeaderText(context);
        // The header text carries the host app's label from buildHeaderText.
        String title = StringUtils.format(context.getString(StringIds.snsFriendsHeader), content);
        View headerView = PageUtils.createHintView(context, title, null);
        listView.addHeaderView(headerView);
        ArrayList<BaseCell> buildItems = buildItems(friends);
        // Headers and footers are added before the adapter is bound; the rows always start from
        // offset 0.
        bindAdapter(buildItems, 0);
    }

    private void bindAdapter(ArrayList<BaseCell> buildItems, int from) {
        ListView list = (ListView) getContentView().findViewById(IdRes.list);
        // Each call builds a new adapter and replaces the one on listView.
        adapter = new ItemAdapter(getActivityContext(), listView, buildItems);
        listView.setAdapter(adapter);
    }

    /**
     * For each model, the platform id from getSns(snsType) is searched linearly in snsUsers.
     * Models with no such id, or with an id no SNS user has, get no row: three models where one
     * lacks an id and one is unmatched give one row.
     */
    private ArrayList<BaseCell> buildItems(ArrayList<ItemModel> items) {
        int friendsN = (items == null ? 0 : items.size());
        ArrayList<BaseCell> cellItems = new ArrayList<BaseCell>();
        for (int i = 0; i < friendsN; i++) {
            CheckableItem item = (CheckableItem) items.get(i);
            KTSNSUser snsUser = null;
            String userId = item.getSns(snsType);
            if (userId != null) {
                for (KTSNSUser user : snsUsers) {
                    if (userId.equals(user.getUserId())) {
                        snsUser = user;
                        break;
                    }
                }
                if (snsUser != null) {
                    cellItems.add(new UserItemCell(this, item, snsUser));
                }
            }
        }
        return cellItems;
    }

    private void initPage() {
        // initViews assigns listView, so it must run before the load can render.
        initViews();
        showFriendsPlaceholder();
        reloadFriends();
    }

    /**
     * 查询好友
     */
    private void loadSnsFriends() {
        // Without SNS users no request is sent; the content is shown and then switched to the
        // empty layout.
        if (snsUsers == null || snsUsers.isEmpty()) {
            showContent();
            showEmpty();
            return;
        }
        // Joins the ids with commas and none after the last: users a, b and c give "a,b,c".
        StringBuffer buf = new StringBuffer();
        int idx = 0;
        int userCount = snsUsers.size();
        for (KTSNSUser user : snsUsers) {
            buf.append(user.getUserId());
            if (idx != userCount - 1) {
                buf.append(",");
            }
            idx++;
        }
        // 查询好友列表
        scheduleLoadingDefault();
        addRequestTag(FriendApi.listSnsFriends(snsType, buf.toString(), new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest sender, boolean success, Object data, Object error) {
                // 切换菊花
                cancelLoading();
                showContent();
                if (success) {
                    FriendListData list = (FriendListData) data;
                    // The returned models go through showFriends, which handles an empty list.
                    showFriends(list.getItems());
                }
                else {
                    // A failed request shows the same empty state as having no matches.
                    showEmpty();
                }
            }
        }));
    }

    // 无论是否能获取平台，这里都会显示的逻辑
    private void showEmpty() {
        Context context = getActivityContext();
        View view = getContentView();
        String title = null;
        // The message is the noSnsFriends string filled with the platform's localized name.
        title = StringUtils.format(context.getString(StringIds.noSnsFriends),
                KTSNS.localizedName(context, snsType, null));
        // 如果支持该平台
        String value = (String) KTSNS.getProperty(context, snsType, "friends_hint_visibility");
        // 需要显示
        if (!TextUtils.isEmpty(value) && value.equals("visible")) {
            view.findViewById(IdRes.emptyHint).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(IdRes.emptyHint).setVisibility(View.GONE);
        }
        // The empty layout and the content layout are toggled together so that only one is
        // visible.
        view.findViewById(IdRes.emptyLayout).setVisibility(View.VISIBLE);
        view.findViewById(IdRes.contentLayout).setVisibility(View.GONE);
        TextView tv = (TextView) view.findViewById(IdRes.emptyMessage);
        tv.setText(title);
    }

    private String buildHeaderText(Context context) {
        // Reads the app's label from the package manager; showFriends puts it into the header
        // hint.
        String appName = (String) context.getApplicationContext().getPackageManager()
                .getApplicationLabel(context.getApplicationInfo());
        return appName;
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showBackButton = true;
        // The space is inserted only for a Chinese locale, so otherwise the localized name and the
        // suffix are joined directly.
        String space = RegionHelper.isChineseLocale() ? " " : "";
        dialogOptions.title = KTSNS.localizedName(context, snsType, null) + space
                + context.getResources().getString(StringIds.friendsSuffix);
        return DialogViews.buildView(context, this, dialogOptions);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        initPage();
    }

    @Override
    public void onButtonClick(View v) {
        int id = v.getId();
        // 通过SNS平台分享
        if (id == IdRes.shareButton || id == IdRes.shareIcon) {
            ShareParams shareParams = new ShareParams();
            String gameName = FeatureSwitch.appName;
            shareParams.description = StringUtils.format(AppContext.getContext().getString(StringIds.shareContent), gameName,
                    LoginManager.getLoginUser().nickname);
            shareParams.startEvent = "elmetia_sns_share_click";
            shareParams.successEvent = "elmetia_sns_share_from_addfriends_success";
            SnsShareUtils.shareToSns(this, snsType, snsType, null, shareParams);
        }
    }

    @Override
    public void onNotification(EventMessage message) {
        super.onNotification(message);
    }

    @Override
    public void onItemAction(BaseCell cell, int action, Object data) {
        switch (action) {
        // Action 1 sends one friend request keyed by item.getKey(); on success the row gets event
        // 1 and the adapter redraws. Action 2 opens the model page for data.
        case 1:
            CheckableItem item = (CheckableItem) data;
            scheduleLoadingDefault();
            addRequestTag(FriendApi.requestFriendship(item.getKey(), new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest sender, boolean success, Object data,
                                                 Object resultObject) {
                    cancelLoading();
                    if (success) {
                        StringUtils.showToast(StringIds.friendRequestSent);
                        // 移除该按钮
                        cell.handleEvent(1, 0, null);
                        adapter.refresh();
                    }
                    else {
                        PageUtils.showError(resultObject);
                    }

                }
            }));
            break;
        case 2:
            PageUtils.showModelPage(this, data);
            break;
        default:
            break;
        }
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { IdRes.shareButton, IdRes.shareIcon };
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.snsFriendsPage;
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        com.lanvotec.util.KeyboardUtils.hideKeyboard(getInnerView());
        super.onResume(context);
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] { IdRes.list };
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    public void initViews() {
        // listView comes from IdRes.friendsList, while bindAdapter also looks up IdRes.list.
        listView = (ListView) getContentView().findViewById(IdRes.friendsList);
        // 平台不支持发布状态时隐藏分享按钮
        if (!KTSNS.isActionSupported(getActivityContext(), snsType, "postStatus")) {
            View view = getContentView();
            view.findViewById(IdRes.shareButton).setVisibility(View.GONE);
            view.findViewById(IdRes.shareIcon).setVisibility(View.GONE);
        }
    }

    public void reloadFriends() {
        // Every reload sends a new listSnsFriends request through loadSnsFriends.
        loadSnsFriends();
    }

    public void showFriendsPlaceholder() {
    }

}
