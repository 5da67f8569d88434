/*
 * Shows the signed-in user's pending friend requests as a list and lets them accept, ignore, or
 * clear them all. requestData checks PageUtils.tryLogin before loading. requestFriends then
 * fetches up to 200 requests, starting at the offset getTotalCount reports, and setListItems
 * either installs a new ItemAdapter or appends to the current one. Taps on cells reach
 * onItemAction, which calls acceptRequest or ignoreRequest; each sends a server call, lowers the
 * app badge by one and drops the row through removeRequest. The header's clear button denies every
 * request at once and sets the badge to zero, and on destroy the page posts whether its list ended
 * up empty.
 */
package com.elmetia.friend.nearby;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.UserItemCell2;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.CoreManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.PopupMenuHelper.PopupParams;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.ui.DialogUtils;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.FriendListData;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.model.FriendshipAcceptResult;
import com.elmetia.model.ItemModel;
import com.elmetia.open.KTError;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.likes.UserProfilePage;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendRequestPage extends ListPage implements OnItemActionListener {
    
    /**
     * Passed as the id argument of each listFriendshipRequests call.
     */
    private long lastId;
    /**
     * Looked up in findViews and set to null in onDestroy; removeRequest checks it for null, so
     * network results that arrive after destroy leave the list alone.
     */
    private ListView listView;
    
    public FriendRequestPage(Context context, Intent intent) {
        super(context, intent);
        // Clears status flag 4, the last fallback HomeRouterPage checks when it decides whether to
        // open MyFriendsPage for a user with no friends and no badge.
        StatusFlags.setFlag(4, false);
    }
    
    private void reload() {
        // Reloading goes through requestData, so it only sends a request when
        // PageUtils.canRequest allows it.
        requestData();
    }
    
    private void requestFriends() {
        // The number of rows already loaded is the server offset, so once 200 rows are shown the
        // next call asks from 200 onward; setListItems uses the same value to tell a first page
        // from a later one.
        int offset = getTotalCount();
        scheduleLoadingDefault();
        int tag = FriendApi.listFriendshipRequests(offset, 200, lastId, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                // Loading is cancelled even if the page is gone; only the list and content updates
                // are skipped once it is destroyed, because listView is null by then.
                cancelLoading();
                if (!isDestroyed()) {
                    FriendListData pagination = null;
                    if (success) {
                        // On success, data is expected to be a FriendListData; its items go
                        // through toItems, which accepts a null list.
                        pagination = (FriendListData) data;
                        ArrayList<ItemModel> models = pagination.getItems();
                        setListItems(toItems(models), offset);
                        showContent();
                        
                    } else {
                        // On failure, error is assumed to be a KTError, and its description is
                        // shown as a toast.
                        StringUtils.showToast(((KTError) error).description);
                        revealContent();
                    }
                    // On error, applyData receives a null pagination with the failure flag set,
                    // along with the same page size of 200 used in the request.
                    applyData(pagination, !success, 200);
                }
            }
        });
        
        addRequestTag(tag);
    }
    
    private ArrayList<BaseCell> toItems(ArrayList<ItemModel> models) {
        // A null model list gives an empty cell list rather than an exception.
        int size = models == null ? 0 : models.size();
        ArrayList<BaseCell> result = new ArrayList<BaseCell>();
        for (int i = 0; i < size; i++) {
            // Every model must be a FriendRequestItem, or this cast throws ClassCastException.
            // Each cell gets this page as its listener, so taps come back to onItemAction.
            FriendRequestItem obj = (FriendRequestItem) models.get(i);
            BaseCell item = new UserItemCell2(obj, this);
            result.add(item);
        }
        return result;
    }
    
    private void setListItems(ArrayList<BaseCell> items, int offset) {
        // The first page gets a fresh adapter. Later pages append their batch to the existing
        // adapter.
        if (isEmptyPage(offset)) {
            ItemAdapter adapter = new ItemAdapter(getActivityContext(), listView, items);
            listView.setAdapter(adapter);
        } else {
            // This branch relies on an earlier first page having put an ItemAdapter on listView.
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.addItems(items);
            adapter.refresh();
        }
    }
    
    private void ignoreRequest(final FriendRequestItem item) {
        // When tryLogin returns false, nothing is sent and no loading indicator appears.
        if (PageUtils.tryLogin(this)) {
            scheduleLoadingDefault();
            int tag = FriendApi.denyFriendship(item.requestId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                    cancelLoading();
                    if (success) {
                        Context context = AppContext.getContext();
                        // Each handled request lowers the app badge count by one; for example, a
                        // badge of 3 becomes 2.
                        Tools.setBadgeCount(context, Tools.getBadgeCount(context) - 1);
                        // The row is removed only after the server confirms; on failure the list
                        // stays as it was and the error is shown.
                        removeRequest(item);
                    } else {
                        PageUtils.showError(error);
                    }
                }
            });
            addRequestTag(tag);
        }
    }
    
    private void acceptRequest(final FriendRequestItem item) {
        if (PageUtils.tryLogin(this)) {
            scheduleLoadingDefault();
            int tag = FriendApi.acceptFriendship(item.requestId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                    cancelLoading();
                    if (success) {
                        Context context = getActivityContext();
                        Tools.setBadgeCount(context, Tools.getBadgeCount(context) - 1);
                        removeRequest(item);
                        // Other listeners learn of the new friendship through a
                        // "kt.friend.accepted" event. It carries the server's
                        // FriendshipAcceptResult, with extra set to the requester's nickname, or
                        // to null when the item has no user.
                        EventMessage msg = new EventMessage("kt.friend.accepted");
                        FriendshipAcceptResult result = (FriendshipAcceptResult) data;
                        result.extra = item.user == null ? null : item.user.nickname;
                        msg.data = result;
                        NotificationCenter.postNotification(msg);
                    } else {
                        PageUtils.showError(error);
                    }
                }
            });
            addRequestTag(tag);
        }
    }
    
    private void findViews() {
        listView = (ListView) getContentView().findViewById(R.id.request_list);
        
    }
    
    @Override
    protected View createHeaderView(Context context) {
        DialogOptions opt = new DialogOptions();
        opt.showBackButton = true;
        opt.title = AppContext.getContext().getResources().getString(R.string.friend_requests_title);
        // The clear icon asks for confirmation first; denyAllFriendships is sent only from the
        // confirm callback, and only when tryLogin passes.
        opt.addItem(R.drawable.lanvotec_common_clear, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                final Context ctx = getActivityContext();
                DialogUtils.showAlert(ctx, null, ctx.getString(R.string.clear_requests_confirm), R.string.clear_requests_ok, R.string.clear_requests_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        if (PageUtils.tryLogin(FriendRequestPage.this)) {
                            scheduleLoadingDefault();
                            int tag = FriendApi.denyAllFriendships(new KTNetRequestListener() {
                                @Override
                                public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                                    cancelLoading();
                                    if (success) {
                                        Context context = AppContext.getContext();
                                        // Since every request is gone, the badge goes straight to
                                        // zero instead of being lowered by one.
                                        Tools.setBadgeCount(context, 0);
                                        startTransition(context, null, null);
                                    } else {
                                        StringUtils.showToast(((KTError) error).description);
                                    }
                                }
                            });
                            
                            addRequestTag(tag);
                        }
                    }
                }, true);
            }
        });
        
        View view = DialogViews.buildView(context, this, opt);
        return view;
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.page_friend_requests;
    }
    
    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        // findViews must run before reload, because requestFriends' callback writes into listView.
        findViews();
        reload();
    }
    
    @Override
    public void onButtonClick(View view) {
    }
    
    @Override
    public int[] getClickableIds() {
        return null;
    }
    
    @Override
    protected ListView getListView() {
        return listView;
    }
    
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        
        // Ends any pull-to-refresh animation still running when the page comes back to the front.
        getPullRefreshView().onRefreshComplete();
    }
    
    @Override
    public int[] getAdapterViewIds() {
        return new int[] {
            R.id.request_list
        };
    }
    
    @Override
    protected void requestData() {
        if (PageUtils.tryLogin(this)) {
            requestFriends();
        }
    }
    
    @Override
    public void onDestroy(Context context) {
        // A list with no adapter counts the same as an empty one, so it also posts code 1.
        ItemAdapter adapter = ItemAdapter.from(listView);
        int cnt = adapter == null ? 0 : adapter.getCount();
        boolean clear = cnt == 0;
        
        // code is 1 when no requests are left in the list
        EventMessage msg = new EventMessage("kt.friend.requests.clear");
        msg.code = clear ? 1 : 0;
        NotificationCenter.postNotification(msg);
        
        // Nulling listView makes removeRequest skip any accept or ignore result that arrives after
        // destroy.
        listView = null;
        CoreManager.getInstance().setActive(false);
        super.onDestroy(context);
    }
    
    @Override
    public void onItemAction(BaseCell item, int itemId, Object info) {
        // Cells report 1 to accept, 4 to open a popup whose ignore entry denies the request, and 3
        // to open the requester's profile; in the first two cases info must be the
        // FriendRequestItem.
        switch (itemId) {
        case 1:
            acceptRequest((FriendRequestItem) info);
            break;
        
        case 4:
            PopupParams params = new PopupParams();
            params.menuResId = R.menu.lanvotec_menu_nearby;
            params.dismissCallback = new MenuPopup.Listener() {
                @Override
                public void onItemSelected(MenuPopup popup, MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.menu_ignore) {
                        ignoreRequest((FriendRequestItem) info);
                    }
                }
                
                @Override
                public void onMenuDismissed(MenuPopup popup) {
                }
            };
            
            applyPopupBounds(params);
            PopupMenuHelper.showForListItem(getActivityContext(), listView, item, params);
            
            break;
        
        case 3:
            
            HashMap<String, Object> data = new HashMap<String, Object>();
            Analytics.trackEvent(AppContext.getContext(), "elmetia_cross_active_users_main", null);
            data.put("model", info);
            // The profile page receives info under the "model" key.
            UserProfilePage page = new UserProfilePage(AppContext.getContext(), null, data);
            openControllerFrom(AppContext.getContext(), page);
            break;
        default:
            break;
        }
        
    }
    
    public void removeRequest(FriendRequestItem item) {
        // Items without a requestId are skipped, as is any call made after onDestroy has nulled
        // listView.
        if (listView != null && item.requestId != null) {
            ItemAdapter adapter = ItemAdapter.from(listView);
            // The row is found by its requestId; when this removes the last one and the count
            // reaches 0, control passes to enterPage.
            adapter.removeAt(adapter.findIndex(item.requestId));
            adapter.refresh();
            
            if (adapter.getCount() <= 0) {
                enterPage(getActivityContext());
            }
        }
    }
}
