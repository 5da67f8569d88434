/*
 * Shows a list of suggested users, lets the user check several and send friend requests in one
 * batch, and searches users by the keyword typed in the header's input box. The constructor
 * registers for three notifications and decides whether the SNS entry is offered. onViewCreated
 * runs setUp, which finds the list and adds the header rows, and then refresh loads the default
 * list. requestData branches on the searching flag: searches page through searchUsers by offset
 * and cursor, and the default list is loaded by loadFriends. selectedItems holds the checked cells
 * and drives the enabled state of the add button; a successful batch request or a
 * "kt.friend.invi.sent" notification marks cells and drops them from it.
 */
package com.elmetia.friend.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.elmetia.cell.CheckableItemCell2;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.share.ShareParams;
import com.elmetia.share.SnsShareUtils;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;

import java.util.ArrayList;

public class AddFriendsPage extends ListPage implements OnItemActionListener {
    /**
     * True when RegionHelper.getRegion() returns 0; the constructor uses it to ask for the "China"
     * plugin set instead of "International".
     */
    boolean china;

    /**
     * Sent as the item count of the default list request; the search branch asks for "200"
     * instead.
     */
    private final int pageSize = 20;
    /**
     * Replaced by convertItems on every load, so it holds only the most recently converted page,
     * not everything shown.
     */
    private ArrayList<ItemModel> friends = null;
    private ViewGroup headerView;
    ArrayList<BaseCell> items;
    private ItemAdapter adapter = null;
    private boolean resumed = false;
    private boolean headersAdded = false;
    // 已经选择的录入
    private ArrayList<CheckableItemCell2> selectedItems = new ArrayList<CheckableItemCell2>();
    /**
     * Assigned in initViews. setUp must run before showItems or the invitation notification can
     * use it; onNotification checks it for null.
     */
    private ListView listView;
    /**
     * Read from the "standalone_mode" extra, false when the intent is null; it turns off
     * remembering the password on login and shows the close button in the header.
     */
    private boolean standalone;
    /**
     * Search text from the header input, trimmed in afterTextChanged, and sent as the query by the
     * search branch of requestData.
     */
    private String keyword;
    private View hintView;
    /**
     * Selects the branch in requestData: set by startSearch, cleared by refresh.
     */
    private boolean searching;
    private boolean snsSupported;

    public AddFriendsPage(Context context, Intent intent) {
        super(context, intent);
        standalone = (intent == null ? false : intent.getBooleanExtra("standalone_mode", false));
        friends = new ArrayList<ItemModel>();
        searching = false;

        NotificationCenter.addObserver(this, "kt.login");
        NotificationCenter.addObserver(this, "kt.friend.invi.sent");
        NotificationCenter.addObserver(this, "kt.friend.snsinv");

        // 检查是否支持SNS
        china = RegionHelper.getRegion() == 0;
        ArrayList<KTPlugin> list = KTSNS.pluginsWithActionSupported(getActivityContext(), "postStatus", china ? "China" : "International");
        ArrayList<KTPlugin> list2 = KTSNS.pluginsWithActionSupported(getActivityContext(), "requestFriends", china ? "China" : "International");
        // A null or empty plugin list counts as no support. For example, one plugin for postStatus
        // and a null list for requestFriends still gives true. The flag gates both the visibility
        // of the SNS header entry and its click handling.
        snsSupported = ((list != null && !list.isEmpty()) || (list2 != null && !list2.isEmpty())) ? true : false;
    }

    /**
     * 设置头和事件
     */
    private void setUp() {
        // 初始化列表和头部视图
        initViews();
        // 准备数据
        prepareData();
        // 刷新
        refresh();
    }

    /**
     * headerView is added before hintView, so the entry row sits above the hint row; initViews
     * calls this before any adapter is set on listView.
     */
    private void addHeaders() {
        headersAdded = true;
        listView.addHeaderView(headerView);
        listView.addHeaderView(hintView);

        // 内嵌视图的事件绑定
        bindClickListeners(headerView);
    }

    /**
     * searching must be true before requestData, which branches on it. Otherwise the
     * flush reloads the default list instead of running the search.
     */
    private void startSearch() {
        // Paging is reset first so the search starts as a new sequence of pages instead of
        // continuing the previous list.
        resetPaging();
        searching = true;
        dismissKeyboard();
        requestData();
    }

    /**
     * 查询好友
     */
    private void loadFriends() {
        // Standalone mode does not remember the password; a single retry is allowed. If tryLogin
        // returns false, nothing is loaded.
        LoginSession session = new LoginSession();
        session.rememberPassword = !standalone;
        session.retryCount = 1;
        if (PageUtils.tryLogin(this, session)) {
            // The page may have been destroyed while login ran; no views are touched then.
            if (isDestroyed()) {
                return;
            }
            // 清空之前已经选择的列表
            selectedItems.clear();
            // 禁用加按钮
            getContentView().findViewById(IdRes.addButton).setEnabled(false);
            scheduleLoadingDefault();
            // The default list always asks for the first pageSize users with both filters null,
            // and the result is shown as page index 0, so it replaces any previous cells, search
            // results included.
            addRequestTag(FriendApi.searchSpecifiedUsers(String.valueOf(this.pageSize), null, null, new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest sender, boolean success, Object data, Object error) {
                    // The response can arrive after the page is gone; returning early avoids
                    // touching views that are no longer valid.
                    if (isDestroyed()) {
                        return;
                    }
                    FriendListData friendList = null;
                    cancelLoading();
                    if (success) {
                        friendList = (FriendListData) data;
                        if (friendList != null) {
                            ArrayList<ItemModel> items = friendList.getItems();
                            // 渲染朋友列表
                            ArrayList<BaseCell> viewItems = convertItems(items);
                            showItems(viewItems, 0);
                        }

                        // 切换菊花
                        showContent();
                    }
                    else {
                        // On failure the error is shown and revealContent is used in place of
                        // showContent.
                        PageUtils.showError(error);
                        // 切换菊花
                        revealContent();
                    }
                    // applyData gets the list (null on failure), the failure flag and 15; the
                    // search branch passes 200 in the same place.
                    applyData(friendList, !success, 15);
                }

            }));
        }
    }

    // 发送邀请
    private void sendInvites() {
        if (PageUtils.tryLogin(this)) {

            // An empty selection sends nothing.
            if (selectedItems.isEmpty()) {
                return;
            }

            // Builds a comma-separated id list: selected users 7 and 9 give "7,9," and the
            // trailing comma is cut, leaving "7,9".
            String ids = "";
            for (CheckableItemCell2 item : selectedItems) {
                CheckableItem checkable = item.item;
                ids += checkable.userId + ",";
            }
            if (ids.length() > 0) {
                ids = ids.substring(0, ids.length() - 1);
            }
            scheduleLoadingDefault();
            addRequestTag(FriendApi.requestFriendship(ids, new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest sender, boolean success, Object data, Object error) {
                    // Besides the views, onDestroy sets selectedItems to null, so the callback
                    // must not run past this check on a destroyed page.
                    if (isDestroyed()) {
                        return;
                    }
                    cancelLoading();
                    if (success) {
                        // Each selected cell gets event 1 before the selection is cleared, the
                        // same event the invitation notification sends, and adapter.refresh
                        // redraws the changed rows.
                        getContentView().findViewById(IdRes.addButton).setEnabled(false);
                        for (CheckableItemCell2 item : selectedItems) {
                            item.handleEvent(1, 0, null);
                        }
                        selectedItems.clear();
                        adapter.refresh();
                    }
                    else {
                        PageUtils.showError(error);
                    }
                }

            }));
        }
    }

    /**
     * Every model must be a CheckableItem or the cast throws. A null list gives an empty cell
     * list, and friends is updated as a side effect.
     */
    private ArrayList<BaseCell> convertItems(ArrayList<ItemModel> items) {
        friends = items;
        // 渲染列表
        int friendsN = (items == null ? 0 : items.size());
        ArrayList<BaseCell> cellItems = new ArrayList<BaseCell>();
        for (int i = 0; i < friendsN; i++) {
            CheckableItem item = (CheckableItem) items.get(i);
            cellItems.add(new CheckableItemCell2(this, item, false));
        }
        return cellItems;
    }

    private void showItems(ArrayList<BaseCell> viewItems, int pageIndex) {
        this.items = viewItems;
        ListView list = (ListView) getContentView().findViewById(IdRes.list);
        // A first page gets a new adapter bound to listView. Later pages append their cells to
        // the adapter already on the list.
        if (isEmptyPage(pageIndex)) {
            adapter = new ItemAdapter(getActivityContext(), listView, viewItems);
            listView.setAdapter(adapter);
        }
        else {
            // Later pages get the adapter already attached to the list view rather than the field,
            // so they append to whatever is on screen.
            adapter = ItemAdapter.from(list);
            adapter.addItems(viewItems);
            adapter.refresh();
        }
    }

    /**
     * 刷新好友列表
     */
    public void refresh() {
        // Paging is reset first, so the load starts from the first page; the search ends.
        resetPaging();
        searching = false;
        loadFriends();
    }

    public void prepareData() {
    }

    @Override
    protected View createHeaderView(Context context) {
        // The close button appears only in standalone mode; the back button always does. The input
        // click listener does nothing.
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showCloseButton = standalone;
        dialogOptions.showBackButton = true;
        dialogOptions.title = getActivityContext().getResources().getString(StringIds.addFriendsTitle);
        dialogOptions.addDefaultItem();
        dialogOptions.inputClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        };

        dialogOptions.editorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action with non-blank text starts a search; returning false
                // leaves the event to default handling.
                switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    if (!TextUtils.isEmpty(v.getText().toString().trim())) {
                        dismissKeyboard();
                        startSearch();
                    }
                    break;
                }
                return false;
            }
        };
        dialogOptions.textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptiness is tested before trimming, so only a fully empty box reloads the
                // default list. Text of two spaces has length 2 and does not refresh, yet keyword
                // ends up as "".
                keyword = s.toString();
                if (keyword.length() == 0) {
                    refresh();
                }
                keyword = s.toString().trim();
            }
        };

        return DialogViews.buildView(context, this, dialogOptions);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        // super runs first so the content view exists before setUp looks up views in it.
        super.onViewCreated(context, contentView);
        setUp();
    }

    @Override
    public void onButtonClick(View v) {
        int id = v.getId();
        if (id == IdRes.addButton) {
            sendInvites();
        }
        else if (id == IdRes.addFromSns) {
            // 通过3方平台获取好友列表
            if (!snsSupported || Tools.isFastClick()) {
                // Nothing happens when no SNS plugin is available or the click comes too quickly
                // after the previous one.
                return;
            }
            // 显示平台列表
            int x = getActivityContext().getResources().getDimensionPixelSize(DimenIds.popupOffsetX);
            int y = getActivityContext().getResources().getDimensionPixelSize(DimenIds.popupOffsetY);
            // 竖屏状态下
            Configuration configuration = ((Activity) AppContext.getContext()).getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                y = y * 2;
            }
            View view = getInnerView();
            // 分享参数
            ShareParams shareParams = new ShareParams();
            String gameName = FeatureSwitch.appName;
            // The message is the shareContent string filled with the app name and the logged-in
            // user's nickname.
            shareParams.description = StringUtils.format(AppContext.getContext().getString(StringIds.shareContent), gameName,
                    LoginManager.getLoginUser().nickname);
            shareParams.startEvent = "elmetia_community_friend_click_add_from_sns";
            shareParams.successEvent = "elmetia_sns_share_from_addfriends_success";
            // inviteFriends is set for this picker, unlike the share from SnsFriendsPage.
            shareParams.inviteFriends = true;
            // 显示选择框
            // 计算出偏移的 left-top
            PopupMenuHelper.PopupParams popupParams = new PopupMenuHelper.PopupParams();
            // The popup is anchored at the clicked button, shifted right by half its width and up
            // by half its height; a 100x40 button gives offsets 50 and -20 before applyPopupBounds
            // adjusts them.
            popupParams.anchor = v;
            popupParams.offsetX = v.getWidth() / 2;
            popupParams.offsetY = -v.getHeight() / 2;
            applyPopupBounds(popupParams);
            SnsShareUtils.showSharePicker(this, getActivityContext(), shareParams, popupParams);
        }
        else if (id == IdRes.addNearby) {
            // Both sub-pages are opened with a null intent.
            NearbyFriendAddController controller = new NearbyFriendAddController(getActivityContext(), null);
            openControllerFrom(getActivityContext(), controller);
        }
        else if (id == IdRes.addFromContacts) {
            ContactsFriendPage contactsPage = new ContactsFriendPage(getActivityContext(), null);
            openControllerFrom(getActivityContext(), contactsPage);
        }
    }

    @Override
    protected void bindList(AdapterView listView) {
        super.bindList(listView);
    }

    @Override
    public void onNotification(EventMessage message) {
        super.onNotification(message);
        // After login the current mode is rerun: the search if one is active, otherwise the
        // default list.
        if (message.matches("kt.login")) {
            requestData();
        }
        else if (message.matches("kt.friend.invi.sent")) {
            // The message data is the invited user; the matching row is found by userId, marked
            // with event 1 and dropped from the selection. If the row was not selected, the
            // removal changes nothing.
            CheckableItem user = (CheckableItem) message.data;
            if (user != null && this.listView != null) {
                ItemAdapter adapter = ItemAdapter.from(this.listView);
                if (adapter != null) {
                    BaseCell cell = adapter.findCell(user.userId);
                    if (cell != null) {
                        cell.handleEvent(1, 0, null);
                        removeSelected((CheckableItemCell2) cell);
                        adapter.refresh();
                    }
                }
            }
        }
        else if (message.matches("kt.friend.snsinv")) {
            // The message data is the SNS type string; the loading indicator stays until one of
            // the plugin callbacks runs.
            scheduleLoadingDefault();
            KTSNS.requestFriends(getActivityContext(), (String) message.data, new KTPluginExecutor.Callback() {

                @Override
                public void onExecutionFailure(KTPluginError errorCode) {
                    cancelLoading();
                    // 11001 toasts a failure naming the platform, 11005 is silent, 11008 and 11009
                    // show their own toasts. Any other code still opens SnsFriendsPage, without a
                    // user list, so that page shows its empty state.
                    switch (errorCode.code) {
                    case 11001:
                        StringUtils.showToast(StringUtils.format(getActivityContext().getString(StringIds.snsRequestFailed), KTSNS
                                .localizedName(getActivityContext(), (String) message.data, null)));
                        break;
                    case 11005:
                        break;
                    case 11008:
                        StringUtils.showToast(StringIds.snsAuthorizationFailed);
                        break;

                    case 11009:
                        StringUtils.showToast(StringIds.snsFunctionUnsupported);
                        break;

                    default:
                        Intent intent = new Intent();
                        intent.putExtra("sns-type", (String) message.data);
                        SnsFriendsPage friendsPage = new SnsFriendsPage(getActivityContext(), intent, null);
                        openControllerFrom(getActivityContext(), friendsPage);
                        break;
                    }
                }

                @Override
                public void onExecutionSuccess(Object result) {
                    cancelLoading();
                    Intent intent = new Intent();
                    intent.putExtra("sns-type", (String) message.data);
                    // The plugin result is cast to a list of SNS users and handed to
                    // SnsFriendsPage with the platform type.
                    ArrayList<KTSNSUser> userList = (ArrayList<KTSNSUser>) result;
                    SnsFriendsPage friendsPage = new SnsFriendsPage(getActivityContext(), intent, userList);
                    openControllerFrom(getActivityContext(), friendsPage);
                }
            });
        }
    }

    @Override
    public void onItemAction(BaseCell cell, int action, Object data) {
        // data, not cell, is the row being checked or unchecked: action 0 adds it, 1 removes it,
        // and 2 opens the model page for data.
        switch (action) {
        case 0:
            addSelected((CheckableItemCell2) data);
            break;
        case 1:
            removeSelected((CheckableItemCell2) data);
            break;
        case 2:
            PageUtils.showModelPage(this, data);
            break;
        default:
            break;
        }

    }

    /**
     * 增加一个选中选项，会自动处理按钮的状态
     */
    public void addSelected(CheckableItemCell2 cell) {
        // Duplicates are not filtered, and remove drops one occurrence, so a cell added twice
        // needs two removals before the button turns off.
        selectedItems.add(cell);
        getContentView().findViewById(IdRes.addButton).setEnabled(!selectedItems.isEmpty());
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { IdRes.addButton, IdRes.addFromSns, IdRes.addNearby, IdRes.addFromContacts };
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.addFriendsPage;
    }

    @Override
    public void onDestroy(Context context) {
        // 清理选择的对象
        if (selectedItems != null) {
            // The selection is cleared and dropped before super runs; the network callbacks return
            // early through isDestroyed.
            selectedItems.clear();
            selectedItems = null;
        }
        super.onDestroy(context);
    }

    /**
     * 去掉一个选定项，会自动处理按钮的状态
     */
    public void removeSelected(CheckableItemCell2 cell) {
        selectedItems.remove(cell);
        getContentView().findViewById(IdRes.addButton).setEnabled(!selectedItems.isEmpty());
    }

    @Override
    public void onResume(Context context) {
        com.lanvotec.util.KeyboardUtils.hideKeyboard(getInnerView());

        super.onResume(context);
        resumed = true;
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] { IdRes.list };
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        resumed = false;
    }

    @Override
    protected void requestData() {
        // The offset comes from getTotalCount and the cursor from getNextCursor; both go out as
        // strings with a limit of "200". The offset also serves as the page index, so a first page
        // replaces the adapter and later ones append.
        if (searching) {
            final int from = getTotalCount();
            final long time = getNextCursor();
            scheduleLoadingDefault();
            addRequestTag(FriendApi.searchUsers(keyword, "" + from, "200", String.valueOf(time),
                    new KTNetRequestListener() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest sender, boolean success, Object data,
                                Object resultObject) {
                            if (isDestroyed()) {
                                return;
                            }
                            FriendListData friendList = null;
                            cancelLoading();
                            if (success) {
                                friendList = (FriendListData) data;

                                // 渲染列表
                                if (friendList != null) {
                                    // A first page with no results disables the add button and
                                    // shows a "no users found" toast.
                                    if (isEmptyPage(from)) {
                                        if (friendList.getItems().size() == 0) {
                                            getContentView().findViewById(IdRes.addButton).setEnabled(false);
                                            StringUtils.showToast(StringIds.noUsersFound);
                                        }
                                    }

                                    ArrayList<ItemModel> items = friendList.getItems();
                                    // 渲染朋友列表
                                    ArrayList<BaseCell> viewItems = convertItems(items);
                                    showItems(viewItems, from);
                                }
                            }
                            else {
                                PageUtils.showError(resultObject);
                            }
                            applyData(friendList, !success, 200);
                        }
                    }));
        }
        else {
            loadFriends();
        }
    }

    @Override
    protected ListView getListView() {
        return listView;
    }

    public void initViews() {
        LayoutInflater inflater = ((Activity) getActivityContext()).getLayoutInflater();

        listView = (ListView) getContentView().findViewById(IdRes.list);
        PageUtils.clearFocusOnScroll(listView);
        // The header and hint rows are inflated without a parent because they are added as list
        // headers, not into a layout.
        headerView = (ViewGroup) inflater.inflate(LayoutIds.addFriendsHeader, null);
        hintView = (ViewGroup) inflater.inflate(LayoutIds.addFriendsHint, null);

        // 如果不支持，隐藏它
        View snsView = headerView.findViewById(IdRes.addFromSns);
        if (snsSupported) {
            snsView.setVisibility(View.VISIBLE);
        }
        else {
            snsView.setVisibility(View.GONE);
        }
        // The nearby and contacts entries follow the AppConfig switches, and the SNS entry follows
        // snsSupported.
        headerView.findViewById(IdRes.addNearby).setVisibility(AppConfig.nearbyFriendsEnabled ? View.VISIBLE : View.GONE);
        headerView.findViewById(IdRes.addFromContacts).setVisibility(AppConfig.contactsFriendsEnabled ? View.VISIBLE : View.GONE);

        // 清空选择项
        selectedItems.clear();

        // Visibility is settled before addHeaders puts the rows into the list.
        addHeaders();
    }

}
