/*
 * Lets the user pick a friend to start a one-to-one chat. When the content view is created,
 * setupViews finds the views and loadFriendList requests friends if tryLogin passes. The network
 * callback posts message 0 to the page handler. handleMessage then keeps only friends, sorts them
 * into friendGroups and rebuilds the list adapter. friendGroups is the shared state: its
 * friend-list key holds the loaded friends, and each search builds a separate map under the search
 * key just for display. Clearing the search field redraws the full list. Choosing a friend opens
 * ChatController and closes the picker. A logout notification opens LoginWaitPage, and a
 * friend-delete notification reloads everything.
 */
package com.elmetia.chat.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.cell.UserCell;
import com.elmetia.chat.ChatHelper;
import com.elmetia.chat.KTChatUser;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.tools.PinyinUtils;
import com.elmetia.tools.StringUtils;
import com.elmetia.ui.res.Ids;
import com.elmetia.ui.res.Layouts;
import com.elmetia.ui.res.Strings;
import com.elmetia.widget.KTClearableEditText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 选择好友
 */
public class SelectFriendPage extends BaseViewController implements OnItemActionListener {

    /**
     * Set in findViews. showFriendList and handleMessage use it without a null check, so they
     * depend on onViewCreated having run first.
     */
    private ListView friendListView;

    /**
     * Map keys: this one marks the loaded, sorted friends in friendGroups, and the next marks
     * filtered results in the map searchFriends builds.
     */
    private final String friendListKey = "friendlist";
    private final String searchListKey = "searchlist";
    private ImageView emptyIcon;
    private LinearLayout emptyLayout;
    /**
     * Replaced by a new empty map at the start of each load. Until the reply arrives, hasFriends
     * is false and a search finds nothing.
     */
    private HashMap<String, ArrayList<ItemModel>> friendGroups;

    public SelectFriendPage(final Context context, Intent intent) {
        super(context, intent);
        NotificationCenter.addObserver(this, "kt.friend.requests.clear");
        NotificationCenter.addObserver(this, "kt.friend.delete");
        NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
        setNavigator(PanelManager.getWidget());
        NotificationCenter.addObserver(this, "kt.chat.user.logout.success");
    }

    /**
     * Returns true only when the friend-list key holds a non-empty list. A null map or a missing
     * key gives false.
     */
    protected boolean hasFriends() {
        boolean hasView = false;
        if (friendGroups != null) {
            ArrayList<ItemModel> list = friendGroups.get(friendListKey);
            if (list != null && !list.isEmpty()) {
                hasView = true;
            }
        }
        return hasView;
    }

    /**
     * 创建数据源
     */
    private ArrayList<BaseCell> buildFriendItems(HashMap<String, ArrayList<ItemModel>> users, boolean isSearch) {
        // Before the content view exists this returns null instead of a list, and showFriendList
        // hands that straight to the adapter.
        if (getContentView() == null) {
            return null;
        }
        ArrayList<BaseCell> friendItems = new ArrayList<BaseCell>();
        // Search mode reads only the search key and normal mode only the friend-list key. A
        // missing or empty list yields an empty cell list. Each item is cast to CheckableItem.
        if (isSearch) {
            ArrayList<ItemModel> searchList = users.get(searchListKey);
            if (searchList != null && searchList.size() != 0) {
                for (ItemModel searchItem : searchList) {
                    UserCell item = new UserCell(this, (CheckableItem) searchItem);
                    friendItems.add(item);
                }
            }
        } else {
            ArrayList<ItemModel> friendList = users.get(friendListKey);
            if (friendList == null || friendList.size() == 0) {
                return friendItems;
            }
            for (ItemModel friend : friendList) {
                UserCell item = new UserCell(this, (CheckableItem) friend);
                friendItems.add(item);
            }
        }
        return friendItems;
    }

    /**
     * 显示好友列表
     */
    private void showFriendList(HashMap<String, ArrayList<ItemModel>> users, boolean isSearch) {
        // A new adapter is built on each call, so the list shows exactly the cells of the map
        // passed in.
        ArrayList<BaseCell> friendItems = buildFriendItems(users, isSearch);
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), friendListView, friendItems);
        friendListView.setAdapter(adapter);
    }

    @Override
    public void onButtonClick(View v) {

    }

    @Override
    protected void onNotification(EventMessage e) {
        // Logout opens the waiting page from this page rather than replacing it.
        if (e.matches("kt.chat.user.logout.success")) {
            LoginWaitPage loginHomePage = new LoginWaitPage(getActivityContext());
            openControllerFrom(getActivityContext(), loginHomePage);
        } else if (e.matches("kt.friend.delete")) {
            // A deleted friend reruns setupViews, which finds the views again and reloads the
            // whole list from the network.
            setupViews();
        }
    }

    @Override
    public void onItemAction(BaseCell cell, int type, Object data) {
        // Action type 1 opens the item's model page and type 2 starts a chat. Other types are
        // ignored.
        switch (type) {
            case 1:
                PageUtils.showModelPage(this, data);
                break;
            case 2:
                HashMap<String, Object> extra = new HashMap<String, Object>();
                CheckableItem checkableItem = (CheckableItem) data;
                KTChatUser user = new KTChatUser();
                // A new KTChatUser is filled from the picked item by ChatHelper.syncUser. It is
                // then passed as the chat target with chatType 1, the same value SessionListPage
                // uses for user targets.
                ChatHelper.syncUser(checkableItem, user);
                extra.put("target", user);
                extra.put("chatType", 1);
                ChatController dialog = new ChatController(getActivityContext(), null, extra);
                openController(dialog);
                // The picker leaves from under the chat (startTransition would bring it back to front).
                closeController(this);
                break;
        }
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return Layouts.selectFriend;
    }


    public void getNavigator() {

    }

    @Override
    public void onDestroy(Context context) {
        // The views and data are released here. The network callback and handleMessage both check
        // isDestroyed before touching them.
        friendGroups = null;
        friendListView = null;
        emptyIcon = null;
        super.onDestroy(context);
    }

    @Override
    public int[] getAdapterViewIds() {
        int[] ids = {Ids.friendListView};
        return ids;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * findViews must run before reloadFriends, because the reply path uses friendListView and
     * emptyLayout.
     */
    private void setupViews() {
        findViews();
        reloadFriends();
        getNavigator();
    }

    public void findViews() {
        friendListView = (ListView) getContentView().findViewById(Ids.friendListView);
        PageUtils.clearFocusOnScroll(friendListView);
        emptyLayout = (LinearLayout) getContentView().findViewById(Ids.emptyLayout);
        emptyIcon = (ImageView) getContentView().findViewById(Ids.emptyIcon);
    }

    public void reloadFriends() {
        loadFriendList();
    }

    @Override
    protected View createHeaderView(Context context) {
        final DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.title = context.getString(Strings.selectFriendTitle);
        options.showBackButton = true;
        options.addDefaultItem();
        // The search runs after every edit with the whole current text, not only the changed part.
        options.textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchFriends(s.toString());
            }
        };

        options.clearListener = new KTClearableEditText.OnClearListener() {

            @Override
            public void onClear(KTClearableEditText v) {
                // Clearing restores the unfiltered friends already held in friendGroups, with no
                // new request.
                showFriendList(friendGroups, false);
            }
        };
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, final View contentView) {
        super.onViewCreated(context, contentView);
        setupViews();
        // The cast assumes the activity context is an Activity. The footer is added after
        // setupViews has set friendListView.
        LayoutInflater inflater = ((Activity) getActivityContext()).getLayoutInflater();
        View footView = inflater.inflate(Layouts.friendListFooter, null);
        TextView textView = (TextView) footView.findViewById(Ids.footerText);
        textView.setText(context.getString(Strings.friendListFooter));
        friendListView.addFooterView(footView);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // After destroy the message is dropped and not passed to the superclass.
        if (isDestroyed()) {
            return false;
        }
        switch (msg.what) {
            // What 0 is the friend-list reply posted by loadFriendList. The list view is visible
            // only when friends exist, and the empty layout only when none do.
            case 0:
                updateFriendList((FriendListData) msg.obj);
                friendListView.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
                showFriendList(friendGroups, false);
                emptyLayout.setVisibility(hasFriends() ? View.GONE : View.VISIBLE);
                emptyIcon.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
                break;
        }
        return super.handleMessage(msg);
    }


    protected void loadFriendList() {
        // The map is reset before the login check, so a failed check leaves an empty map and
        // hasFriends returns false.
        friendGroups = new HashMap<String, ArrayList<ItemModel>>();
        if (PageUtils.tryLogin(this)) {
            KTLog.v("KTChatSelectFriendController", "getListData");
            // The loading indicator started here is cancelled in the callback on both success and
            // failure.
            scheduleLoadingDefault();
            addRequestTag(FriendApi.listFriends(new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object data, Object error) {
                    if (isDestroyed()) {
                        return;
                    }

                    cancelLoading();
                    Handler handler = getHandler();
                    if (isSuccess) {
                        // The data goes through the handler instead of being applied here, so
                        // handleMessage does the list update.
                        handler.sendMessage(handler.obtainMessage(0, (FriendListData) data));
                        showContent();
                    } else {
                        PageUtils.showError(error);
                        revealContent();
                    }
                }
            }));
        }
    }

    private void updateFriendList(FriendListData data) {
        KTLog.v("KTChatSelectFriendController", "updateView4FriendList");
        // Only items whose isFriend flag is set are kept. For example, 5 items with 2 friends
        // store those 2, sorted. If none are friends, the friend-list key is never set and
        // hasFriends stays false.
        ArrayList<ItemModel> users = data.getItems();
        if (users != null && users.isEmpty() == false) {
            ArrayList<ItemModel> friendUsers = new ArrayList<ItemModel>();
            for (ItemModel itemModel : users) {
                if(((CheckableItem) itemModel).isFriend){
                friendUsers.add(itemModel);}
            }
            if (friendUsers != null && !friendUsers.isEmpty()) {
                sortByName(friendUsers);
                friendGroups.put(friendListKey, friendUsers);
            }
        }
    }

    /**
     * Matching is a case-sensitive substring test on the nickname, so "an" matches "Dan" but not
     * "AN". An empty key matches every friend, because indexOf of an empty string returns 0. No
     * match shows a toast and an empty list.
     */
    private void searchFriends(String key) {
        HashMap<String, ArrayList<ItemModel>> searchGroups = new HashMap<String, ArrayList<ItemModel>>();
        ArrayList<ItemModel> searchList = new ArrayList<ItemModel>();
        if (friendGroups.get(friendListKey) != null) {
            for (ItemModel searchItem : friendGroups.get(friendListKey)) {
                if (((CheckableItem) searchItem).nickname.indexOf(key)!=-1) {
                    searchList.add((CheckableItem) searchItem);
                }
            }
        }
        if(searchList.size()==0){
            StringUtils.showToast(Strings.searchNoResult);
        }
        searchGroups.put(searchListKey, searchList);
        showFriendList(searchGroups, true);

    }

    /**
     * 按好友名称排序
     */
    private void sortByName(ArrayList<ItemModel> list) {
        // Collator.getInstance uses the default locale. One instance serves every comparison of
        // this in-place sort.
        final Collator collator = Collator.getInstance();
        Collections.sort(list, new Comparator() {
            public int compare(Object item1, Object item2) {
                // Names are compared by their sort key where PinyinUtils gives one, falling back
                // to the raw name. A locale Collator orders the results.
                String en1 = PinyinUtils.getSortKey(((CheckableItem) item1).nickname);
                String en2 = PinyinUtils.getSortKey(((CheckableItem) item2).nickname);
                String n1 = en1 != null ? en1 : ((CheckableItem) item1).nickname;
                String n2 = en2 != null ? en2 : ((CheckableItem) item2).nickname;
                return collator.compare(n1, n2);
            }
        });
    }
}
