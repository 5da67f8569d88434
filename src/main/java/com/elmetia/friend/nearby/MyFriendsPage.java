/*
 * Shows the user's friend list and a summary of pending friend requests. loadFriendList either
 * replays pagination data passed to the constructor or fetches friends over the network; both
 * paths post message 0, and handleMessage stores the list in dataMap and then, unless a FriendFlow
 * is pending, fetches friendship requests. That response arrives as message 2, and
 * updateFriendRequests redraws the list and decides between the avatar panel and the compact
 * request entry by comparing the server total with the stored badge count. Notifications hide the
 * request entry or remove a deleted friend. dataMap is recreated on each load and nulled in
 * onDestroy.
 */
package com.elmetia.friend.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.AvatarCell;
import com.elmetia.cell.FriendItemCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.friend.FriendFlow;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.model.ItemModel;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.Tools;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.LoginDialogBuilder;
import com.elmetia.widget.PressFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MyFriendsPage extends BaseViewController implements TextWatcher, OnItemActionListener {
    private final String friendListKey = "friendlist";
    private final String searchKey = "search";
    private ArrayList<ItemModel> cachedList;
    private ItemAdapter galleryAdapter;
    /**
     * Upper bound on avatar cells in the request gallery; set to 5 in the constructor.
     */
    private int maxGalleryItems;
    private RelativeLayout requestPanel;
    private TextView requestCountText;
    private ListView friendListView;
    private LinearLayout headerLayout;
    /**
     * Request total from the last response, compared with Tools' badge count in
     * updateFriendRequests and onPause; 0 until a response arrives.
     */
    private int requestTotal = 0;
    /**
     * List data keyed by "friendlist" and "search"; buildAdapterList reads one key or the other
     * depending on searchMode.
     */
    private HashMap<String, ArrayList<ItemModel>> dataMap;
    /**
     * Friend list handed in through the "pagination" parameter; loadFriendList uses it once
     * instead of a network call and then clears it.
     */
    private FriendListData paginationData;

    public MyFriendsPage(Context context, Intent request, HashMap<String, Object> param) {
        super(context, request);

        // All three topics are dispatched in onNotification.
        NotificationCenter.addObserver(this, "kt.friend.requests.clear");
        NotificationCenter.addObserver(this, "kt.friend.delete");

        NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");

        // The passed list is ignored while a FriendFlow is pending, and a null param is allowed.
        if (!FriendFlow.isPending() && param != null) {
            paginationData = (FriendListData) param.get("pagination");
        }

        // Requires AppContext.getContext() to be an Activity, or the cast throws.
        boolean isPortrait = ((Activity) AppContext.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
        }
        // Same cap of 5 that updateFriendRequests applies through displaySize.
        maxGalleryItems = 5;

        setNavigator(PanelManager.getWidget());
    }

    private void openFriendRequests() {
        // Stores the current total as the badge count before leaving, so the next
        // updateFriendRequests counts only requests added since. Example: total 7 is stored; a
        // later total of 9 shows 2.
        Tools.setBadgeCount(getActivityContext(), requestTotal);
        FriendRequestPage page = new FriendRequestPage(AppContext.getContext(), new Intent());
        openControllerFrom(AppContext.getContext(), page);
    }

    private void loadFriendRequests() {
        // Called with fixed arguments (0, 20, 0L) each time; the result is passed on to the
        // handler as message 2 rather than applied here.
        int request = FriendApi.listFriendshipRequests(0, 20, 0L, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object obj, Object error) {
                Handler handler = getHandler();
                // Posted before the isDestroyed check, so loading is cancelled on success and on
                // failure; handleMessage drops it if the page has been destroyed by then.
                handler.sendEmptyMessageDelayed(4, 2);
                KTLog.v("YpMyFirendsPage", "get friendrequest complete");
                if (isDestroyed()) {
                    return;
                }
                if (success) {
                    KTLog.v("YpMyFirendsPage", "get friendrequest success");
                    // Delivered 10 ms later as message 2, which runs updateFriendRequests on the
                    // handler thread.
                    handler.sendMessageDelayed(handler.obtainMessage(2, (FriendListData) obj), 10);
                    showContent();
                } else {
                    PageUtils.showError(error);
                    revealContent();
                }
            }

        });
        addRequestTag(request);
    }

    private ArrayList<BaseCell> buildAdapterList(HashMap<String, ArrayList<ItemModel>> dataMap, boolean searchMode) {
        // Returns null when there is no content view; refreshList then passes that null to the new
        // ItemAdapter.
        if (getContentView() == null) {
            return null;
        }
        ArrayList<BaseCell> list = new ArrayList<BaseCell>();

        if (searchMode) {
            // ====== SEARCH
            ArrayList<ItemModel> data = dataMap.get("search");
            if (data != null && data.size() != 0) {
                for (ItemModel item : data) {
                    // Each item is cast to CheckableItem; any other ItemModel subtype would throw
                    // ClassCastException.
                    FriendItemCell cell = new FriendItemCell(this, (CheckableItem) item);
                    list.add(cell);
                }
            }
        } else {
            // ====== DEFAULT
            ArrayList<ItemModel> data = dataMap.get("friendlist");
            // With no friends, the stored friendship-request count for the logged-in user is reset
            // to "0". The key includes that user's id, so getLoginUser must return a user here.
            if (data == null || data.size() == 0) {
                PreferenceUtil.putString(getActivityContext(), "rms_community_datacache_type", "rms_community_datacache_name_friendship_request_count" + LoginManager.getLoginUser().userId,
                        "0");
            }

            // ===== FRIEND LIST
            if (data != null && data.size() != 0) {
                for (ItemModel item : data) {
                    FriendItemCell cell = new FriendItemCell(this, (CheckableItem) item);
                    list.add(cell);
                }
            }

        }

        return list;
    }

    private void updateFriendList(FriendListData model) {
        KTLog.v("YpMyFirendsPage", "updateView4FriendList");
        ArrayList<ItemModel> userList = model.getItems();
        // Only the data is replaced here; the list view is redrawn when updateFriendRequests calls
        // refreshList.
        dataMap.put("friendlist", userList);
    }

    private void removeFriend(String userId) {
        // Copies into a new list, so the list stored under "friendlist" is not modified in place.
        // The loop then removes every entry with a matching userId, duplicates included.
        ArrayList<ItemModel> oldList = new ArrayList<ItemModel>();
        if (dataMap.get("friendlist") != null) {
            for (ItemModel model : dataMap.get("friendlist")) {
                oldList.add((CheckableItem) model);
            }
        }
        for (Iterator<ItemModel> iter = oldList.iterator(); iter.hasNext();) {
            CheckableItem old = (CheckableItem) iter.next();
            if (userId.equals(old.userId)) {
                iter.remove();
            }
        }
        // The filtered copy replaces the stored list, and the view is rebuilt from it in default
        // mode.
        dataMap.put("friendlist", oldList);
        refreshList(dataMap, false);
    }

    private void showRequestGallery(ArrayList<CheckableItem> oldList) {
        if (getContentView() != null) {
            ArrayList<BaseCell> list = new ArrayList<BaseCell>();
            // A null list counts as empty. Example: 8 items with a cap of 5 give 5 avatar cells.
            int totalSize = oldList == null ? 0 : oldList.size();
            int size = totalSize > maxGalleryItems ? maxGalleryItems : totalSize;
            for (int i = 0; i < size; i++) {
                AvatarCell cell = new AvatarCell(oldList.get(i));
                list.add(cell);
            }

            HorizontalListView gallery = (HorizontalListView) getContentView().findViewById(IdRes.friend_request_gallery);

            // A new adapter replaces any previous one on each call; galleryAdapter keeps only the
            // latest.
            galleryAdapter = new ItemAdapter(getActivityContext(), gallery, list);
            gallery.setAdapter(galleryAdapter);
            gallery.setSelection(0);
            galleryAdapter.notifyDataSetChanged();
            galleryAdapter.refresh();
            KTLog.d("YpMyFirendsPage", "setFriendRequestGallery size=" + oldList.size());
        }
    }

    private void setEmptyState(boolean searchMode) {

    }

    private void updateFriendRequests(FriendListData model) {
        KTLog.v("YpMyFirendsPage", "updateView4FriendRequests");
        // The friend list is redrawn first, so it updates even when the request total is 0.
        refreshList(dataMap, false);

        requestTotal = model.getTotal();

        if (requestTotal > 0) {
            // ===== DISPLAY REQUSET BUTTON
            int requestOld = Tools.getBadgeCount(getActivityContext());

            // Example: total 12 against a stored 9 shows 3 new requests. Total 4 against a stored
            // 9 gives -5, so the full total of 4 is shown instead.
            if (requestTotal != requestOld) {
                int requestCount = requestTotal - requestOld;
                if (requestCount < 0) {
                    requestCount = requestTotal;
                }

                int total = model.getTotal();
                String badgeText = String.valueOf(requestCount);
                // The cutoff checks the server total, not the difference. Example: total 120
                // against a stored 100 shows "N" rather than 20.
                if (total >= 100) {
                    badgeText = "N";
                }

                requestCountText.setText(badgeText);
                requestPanel.setVisibility(View.VISIBLE);

                // AVATAR CELLS
                ArrayList<ItemModel> modelList = model.getItems();
                ArrayList<CheckableItem> list = new ArrayList<CheckableItem>();
                int index = 0;
                // The loop adds an item before it checks the index, so at least one avatar is
                // built; at most min(requestCount, 5) are built.
                int displaySize = Math.min(requestCount, 5);
                for (ItemModel item : modelList) {
                    CheckableItem data = new CheckableItem();

                    // Each item must be a FriendRequestItem. Only the sender's headUrl is copied
                    // into a new CheckableItem for the AvatarCell.
                    CheckableItem friend = ((FriendRequestItem) item).user;
                    data.headUrl = friend.headUrl;

                    list.add(data);
                    index++;
                    if (index >= displaySize) {
                        break;
                    }
                }
                showRequestGallery(list);

            } else {
                // Nothing new since the stored count: the panel is hidden and the compact request
                // entry is shown.
                requestPanel.setVisibility(View.GONE);
                if (getContentView() != null) {
                    View v = getContentView().findViewById(IdRes.request_entry);
                    v.setVisibility(View.VISIBLE);
                    // Replaces the listener bindRequestEntryClicks put on request_entry. From here
                    // a tap opens FriendRequestPage without calling Tools.setBadgeCount.
                    v.setOnClickListener(new ThrottledClickListener() {

                        @Override
                        public void onThrottledClick(View v) {
                            FriendRequestPage page = new FriendRequestPage(AppContext.getContext(), new Intent());
                            openControllerFrom(AppContext.getContext(), page);

                        }
                    });
                    v.setOnTouchListener(new PressFeedbackListener());

                }
            }

        } else {
            // With no pending requests, both the panel and the compact entry are hidden.
            requestPanel.setVisibility(View.GONE);
            if (getContentView() != null) {
                View v = getContentView().findViewById(IdRes.request_entry);
                v.setVisibility(View.GONE);
            }
        }
    }

    private void refreshList(HashMap<String, ArrayList<ItemModel>> dataMap, boolean searchMode) {
        ArrayList<BaseCell> list = buildAdapterList(dataMap, searchMode);
        // Builds a new adapter on each call instead of updating the existing one.
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), friendListView, list);

        friendListView.setAdapter(adapter);
    }

    private void setRequestButtonVisible(boolean exposed) {
        RelativeLayout rl = requestPanel;

        // The panel is hidden in both cases; only request_entry depends on the flag. Example:
        // exposed true hides the entry, false shows it.
        rl.setVisibility(View.GONE);

        View v = getContentView().findViewById(IdRes.request_entry);
        v.setVisibility(exposed ? View.GONE : View.VISIBLE);
    }

    private boolean handleNotLoggedIn() {
        // When a FriendFlow is pending, its flag is cleared and AddFriendsPage is opened.
        // Returning true makes onPause skip its badge sync.
        if (FriendFlow.isPending()) {
            FriendFlow.clearPending();
            AddFriendsPage page = new AddFriendsPage(AppContext.getContext(), new Intent());
            openController(page);
            return true;
        }
        return false;
    }

    /**
     * findViews must run first: it looks up requestPanel, which bindRequestEntryClicks dereferences.
     */
    private void setupViews() {
        findViews();
        reloadFriends();
        bindRequestEntryClicks();
    }

    @Override
    protected View createHeaderView(Context context) {
        Activity activity = (Activity) context;
        DialogOptions options = new DialogOptions();
        options.title = context.getString(StringIds.my_friends_title);
        options.showBackButton = true;
        // The header's add icon logs the same event as FriendListPage's add button, but opens
        // AddFriendsPage with a null Intent and no network check.
        options.addItem(DrawableIds.add_friend_icon, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Context context = getActivityContext();
                Analytics.trackEvent(getActivityContext(), "elmetia_community_friend_click_add", null);

                AddFriendsPage addPage = new AddFriendsPage(context, null);
                openControllerFrom(context, addPage);
            }
        });
        View view = DialogViews.buildView(context, this, options);
        return view;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        View btnInvite = view.findViewById(IdRes.invite_button);

        // Same login-dependent behaviour as the invite button in FriendListPage.
        btnInvite.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (LoginManager.isLoggedIn()) {
                    UserGridPage grid = new UserGridPage(AppContext.getContext(), new Intent());
                    LoginDialogBuilder b = getDialogBuilder();
                    b.showPage(getActivityContext(), grid, null, null);
                    b.close(getActivityContext(), MyFriendsPage.this);
                } else {
                    enterPage(getActivityContext());
                }
            }
        });

        // Runs after the invite listener is bound; setupViews needs the content view that
        // onViewCreated supplies.
        setupViews();
    }

    @Override
    public void onButtonClick(View v) {
        int id = v.getId();
        // request_button is the only id returned by getClickableIds, so this is the only branch
        // reached.
        if (IdRes.request_button == id) {
            openFriendRequests();
        }
    }

    @Override
    protected void onNotification(EventMessage event) {
        super.onNotification(event);
        if (event.matches("kt.friend.requests.clear")) {
            // A positive code hides the compact entry; zero or negative shows it. The request
            // panel is hidden either way.
            setRequestButtonVisible(0 < event.code);

        } else if (event.matches("kt.friend.delete")) {

            // The event data must be a CheckableItem for the deleted friend; its userId selects
            // the rows to remove.
            CheckableItem item = (CheckableItem) event.data;
            removeFriend(item.userId);

        } else if (event.matches("kt.newmsgstatus.changed")) {

            if (4 == event.code) {
                if (event.count > 0) {

                }
            }
        }
    }

    @Override
    public void onItemAction(BaseCell cell, int action, Object obj) {
        switch (action) {
        case 1:
            // Action 1 opens the page for the tapped item's model; every other action is ignored.
            PageUtils.showModelPage(this, obj);
            break;

        default:
            break;
        }
    }

    @Override
    public int[] getClickableIds() {
        return new int[] {IdRes.request_button};
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.my_friends_page;
    }

    @Override
    public void onDestroy(Context context) {
        // References are cleared so later callbacks cannot reach these views; network callbacks
        // and handleMessage return early once isDestroyed is true.
        paginationData = null;
        galleryAdapter = null;
        cachedList = null;
        // dataMap is set back to null here and rebuilt by loadFriendList on the next load.
        dataMap = null;
        friendListView = null;
        headerLayout = null;
        requestPanel = null;
        requestCountText = null;
        // Clears any pending FriendFlow so it is not carried into the next page that checks it.
        FriendFlow.clearPending();
        super.onDestroy(context);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] {IdRes.friend_list};
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        // Example: requestTotal 5 while the badge holds 3 sets requestTotal to 3 and reloads
        // everything. Nothing happens when no response has set requestTotal yet.
        if (!handleNotLoggedIn()) {
            if (requestTotal != 0) {
                int item = Tools.getBadgeCount(context);
                if (requestTotal != item) {
                    requestTotal = item;
                    reloadFriends();
                }
            }
        }
    }

    public void findViews() {
        // Requires getContentView to be non-null, so this runs from onViewCreated through
        // setupViews.
        friendListView = (ListView) getContentView().findViewById(IdRes.friend_list);
        PageUtils.clearFocusOnScroll(friendListView);

        headerLayout = (LinearLayout) getContentView().findViewById(IdRes.header_layout);
        requestPanel = (RelativeLayout) getContentView().findViewById(IdRes.request_panel);
        requestCountText = (TextView) getContentView().findViewById(IdRes.request_count);

        setEmptyState(true);
    }

    public void reloadFriends() {
        loadFriendList();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once destroyed, messages are dropped and the base handler is not called.
        if (isDestroyed()) {
            return false;
        }
        switch (msg.what) {
        case 0: {
            // ==== FRIEND LIST RESPONSE
            FriendListData model = (FriendListData) msg.obj;
            updateFriendList(model);
            // While a FriendFlow is pending, requests are not fetched, so message 2 and its list
            // redraw do not follow.
            if (!FriendFlow.isPending()) {
                loadFriendRequests();
            }
        }
            break;

        case 2: {
            FriendListData model = (FriendListData) msg.obj;
            updateFriendRequests(model);
        }
            break;

        case 4: {
            // Message 4 is posted by the request-list callback to stop the loading indicator.
            cancelLoading();
        }
            break;

        default:
            break;
        }

        // Every message is also passed to the base handler, including the ones handled above.
        return super.handleMessage(msg);
    }

    public void bindRequestEntryClicks() {
        Activity activity = (Activity) getActivityContext();

        // One listener serves both request_entry and the panel, so either tap records the badge
        // count through openFriendRequests.
        ThrottledClickListener listener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                openFriendRequests();
            }
        };

        getContentView().findViewById(IdRes.request_entry).setOnClickListener(listener);
        requestPanel.setOnClickListener(listener);
        requestPanel.setOnTouchListener(new PressFeedbackListener());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    protected void loadFriendList() {
        // Each load starts with an empty map, which drops both the stored friend list and any
        // search results.
        dataMap = new HashMap<String, ArrayList<ItemModel>>();
        if (paginationData != null) {
            // Posted to the handler rather than handled inline, so it takes the same message-0
            // path as a network response.
            getHandler().obtainMessage(0, paginationData).sendToTarget();
            paginationData = null;
        } else if (PageUtils.checkNetwork(this)) {
            KTLog.v("YpMyFirendsPage", "getListData");
            scheduleLoadingDefault();
            int request = FriendApi.listFriends(new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object obj, Object error) {
                    if (isDestroyed()) {
                        return;
                    }
                    // Loading is cancelled on failure too. A failure posts no message 0, so
                    // friendship requests are not fetched.
                    cancelLoading();
                    Handler handler = getHandler();
                    if (success) {
                        handler.sendMessage(handler.obtainMessage(0, (FriendListData) obj));
                    } else {
                        PageUtils.showError(error);
                    }
                }
            });
            addRequestTag(request);
        }
    }
}
