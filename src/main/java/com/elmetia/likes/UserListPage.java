/*
 * Lists the friends of the user passed under "model" in the extras, with a title chosen by the
 * "is_myprofile" intent flag. onViewCreated starts the loading state and calls requestData, which
 * asks FriendApi for that user's friends. The response becomes FriendItemCell rows that replace
 * the adapter when isEmptyPage reports the first page, and are appended otherwise. Action type 1
 * on a row opens a page for its model, and destroying this page sets UserProfilePage.needRefresh.
 */
package com.elmetia.likes;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.cell.FriendItemCell;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.res.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListPage extends ListPage implements OnItemActionListener {
    private CheckableItem targetUser;
    private ListView listView;
    private ArrayList<BaseCell> items;
    private boolean isMyProfile;

    public UserListPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent);
        // Cast from the extras without a check; loadFriends later reads its userId.
        targetUser = (CheckableItem) extras.get("model");
        isMyProfile = intent.getBooleanExtra("is_myprofile", false);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = true;
        if (isMyProfile) {
            options.title = context.getString(R.string.my_friends);
        } else {
            options.title = context.getString(R.string.friends);
        }
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        listView = (ListView) view.findViewById(R.id.user_list);
        scheduleLoadingDefault();
        requestData();
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{R.id.user_list};
    }

    @Override
    protected ListView getListView() {
        return listView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_list_page;
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        // Also ends any pull-to-refresh state, as the request callback does.
        getPullRefreshView().onRefreshComplete();
    }

    @Override
    public void onDestroy(Context activity) {
        targetUser = null;
        // Sets a static flag on UserProfilePage whenever this page is destroyed.
        UserProfilePage.needRefresh = true;
        items = null;
        super.onDestroy(activity);
    }

    @Override
    protected void requestData() {
        loadFriends();
    }

    @Override
    public void onButtonClick(View v) {

    }

    @Override
    public void onItemAction(BaseCell cell, int actionType, Object data) {
        switch (actionType) {
            case 1:
                PageUtils.showModelPage(this, data);
                break;
            default:
                break;
        }
    }

    private ArrayList<BaseCell> buildItems(ArrayList<ItemModel> models) {
        int count = models == null ? 0 : models.size();
        ArrayList<BaseCell> items = new ArrayList<BaseCell>();
        for (int i = 0; i < count; i++) {
            // Every model is cast to CheckableItem; a null list gives no rows.
            CheckableItem data = (CheckableItem) models.get(i);
            FriendItemCell item = new FriendItemCell(this, data);
            items.add(item);
        }
        return items;
    }

    private void showItems(ArrayList<BaseCell> items, int pageIndex) {
        if (isEmptyPage(pageIndex)) {
            this.items = items;
            ItemAdapter adapter = new ItemAdapter(this.getActivityContext(), listView, this.items);
            listView.setAdapter(adapter);
        } else {
            // Relies on an earlier first-page load having installed an ItemAdapter on listView.
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.addItems(items);
            adapter.refresh();
        }
        // Runs after every load, once the adapter for this response is in place.
        bindList(listView);
    }

    private void loadFriends() {
        // Captured before the request so the callback decides between replace and append using the
        // count at request time; the request itself passes only the user id.
        final int pageIndex = getTotalCount();
        int requestId = FriendApi.listFriendsBy(targetUser.userId, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success,
                                             Object response, Object error) {
                cancelLoading();
                getPullRefreshView().onRefreshComplete();
                if (success) {
                    FriendListData data = (FriendListData) response;
                    ArrayList<ItemModel> models = data.getItems();
                    ArrayList<BaseCell> items = buildItems(models);
                    showItems(items, pageIndex);
                    showContent();
                } else {
                    PageUtils.showError(error);
                    revealContent();
                }
            }

        });
        addRequestTag(requestId);
    }

}
