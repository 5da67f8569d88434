/*
 * Shows a paged grid of users and, when likes are enabled, a second grid of popular users.
 * onViewCreated sets the column count from orientation, binds userGrid for ListPage paging and
 * calls requestData. Each response either replaces or appends to the grid's adapter and, with
 * likes on, locates the likes grid and calls loadLikedUsers, whose callback ends the loading
 * state. AppConfig flags decide which notifications are observed and which header item and
 * sections appear. Tapping a user opens UserProfilePage.
 */
package com.elmetia.friend.nearby;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.cell.CountItemCell;
import com.elmetia.cell.ImageItemCell;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.friend.FriendFlow;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.Tools;
import com.elmetia.community.api.TopicApi;
import com.elmetia.likes.UserProfilePage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class UserGridPage extends ListPage implements OnItemActionListener {
    /**
     * Stays null until a successful requestData with likes enabled; showUsers does nothing while
     * it is null.
     */
    private GridView likesGrid;
    private GridView userGrid;

    /**
     * Count passed to getUserList and to applyData; set to 35 on every request.
     */
    private int pageOffset;
    private int gridColumns;

    public UserGridPage(Context context, Intent data) {
        super(context, data);

        setNavigator(PanelManager.getWidget());

        if (AppConfig.likesEnabled) {
            NotificationCenter.addObserver(this, "kt.likedreply");
            NotificationCenter.addObserver(this, "kt.likedtopic");
        }
        if (AppConfig.messagesEnabled) {
            NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
        }
    }

    private void showUsers(ArrayList<ItemModel> activityList) {
        // A null or empty list leaves cells null, and that null is passed to the new adapter.
        int size = activityList == null ? 0 : activityList.size();

        ArrayList<BaseCell> cells = null;
        if (size > 0) {
            cells = new ArrayList<BaseCell>();
            for (int i = 0; i < size; i++) {
                CheckableItem person = (CheckableItem) activityList.get(i);
                CountItemCell cell = new CountItemCell(this, person, i);
                cells.add(cell);
            }
        }

        // The likes grid always has 5 columns, whatever the orientation.
        final int LIKES_COLUMN = 5;
        if (likesGrid == null) {
            return;
        }
        likesGrid.setNumColumns(LIKES_COLUMN);
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), likesGrid, cells);
        likesGrid.setAdapter(adapter);
    }

    private void updateUserGrid(ArrayList<ItemModel> activityList, int offset, int total) {
        // total is received but not read here.
        int size = activityList == null ? 0 : activityList.size();
        ArrayList<BaseCell> cells = null;

        if (size > 0) {
            cells = new ArrayList<BaseCell>();
            for (int i = 0; i < size; i++) {
                CheckableItem person = (CheckableItem) activityList.get(i);
                ImageItemCell cell = new ImageItemCell(this, person);
                cells.add(cell);
            }
        }

        // offset is the item count captured when the request was sent. isEmptyPage decides from it
        // whether to build a new adapter or append; appending requires an ItemAdapter set by an
        // earlier call.
        if (isEmptyPage(offset)) {
            ItemAdapter adapter = new ItemAdapter(getActivityContext(), userGrid, cells);
            userGrid.setAdapter(adapter);
        } else {
            ItemAdapter adapter = (ItemAdapter) userGrid.getAdapter();
            adapter.addItems(cells);
            adapter.refresh();
        }
    }

    private void loadLikedUsers() {
        // Returns early once the grid has child views, so later like notifications do not refetch
        // while it is populated.
        if (likesGrid != null && likesGrid.getChildCount() > 0) {
            // Skip loading if already exists
            return;
        }
        int req = TopicApi.getPopularUsers(new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object userList, Object error) {
                if (isDestroyed()) {
                    return;
                }

                // Loading is cancelled here because requestData leaves it running when likes are
                // enabled.
                cancelLoading();
                if (success) {
                    FriendListData model = (FriendListData) userList;
                    if (model != null) {
                        ArrayList<ItemModel> list = model.getItems();
                        showUsers(list);
                    }

                    showContent();
                } else {
                    PageUtils.showError(error);
                    revealContent();
                }
            }

        });

        addRequestTag(req);
    }

    @Override
    protected void beforeLoadMore() {
        super.beforeLoadMore();

    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions options = new DialogOptions();
        options.title = context.getString(StringIds.users_title);
        if (AppConfig.messagesEnabled) {
            // Registered with id 999; onViewCreated and onNotification show or hide it by that id.
            options.addItemWithId(DrawableIds.message_icon, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    FriendFlow.with(getDialogBuilder()).showMessages();
                }
            }, 999, false);
        }
        View view = DialogViews.buildView(context, this, options);

        return view;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        userGrid = (GridView) view.findViewById(IdRes.user_grid);
        Configuration configuration = AppContext.getContext().getResources().getConfiguration();
        // Landscape gets 7 columns and any other orientation gets 5.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridColumns = 7;
        } else {
            gridColumns = 5;
        }
        userGrid.setNumColumns(gridColumns);
        bindList(userGrid);

        // Without likes, the likes section is hidden and the scroll container's bottom margin is
        // set to 6 pixels. This requires its layout params to be RelativeLayout.LayoutParams.
        if (!AppConfig.likesEnabled) {
            view.findViewById(IdRes.likes_section).setVisibility(View.GONE);
            View scrollview = view.findViewById(IdRes.scroll_container);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollview.getLayoutParams();
            params.bottomMargin = 6;
            scrollview.setLayoutParams(params);
        }
        if (AppConfig.messagesEnabled) {
            // Initial visibility comes from StatusFlags.flagOf(4), the same code 4 that
            // onNotification checks for message status.
            PageUtils.setViewVisible(this, 999, StatusFlags.flagOf(4));
        }

        requestData();
    }

    @Override
    public void onButtonClick(View v) {
        if (v.getId() == IdRes.action_button) {
            // The friends' activity feed.
            openControllerFrom(getActivityContext(), new TopicListPage(getActivityContext(), new Intent(), null));
        }
    }

    @Override
    protected void onNotification(EventMessage event) {
        super.onNotification(event);
        if (event.matches("kt.likedreply") || event.matches("kt.likedtopic")) {
            // loadLikedUsers returns early when the likes grid already has children.
            loadLikedUsers();
        } else if (event.matches("kt.newmsgstatus.changed") && event.code == 4) {
            PageUtils.setViewVisible(this, 999, event.count > 0);
        }
    }

    @Override
    public void onItemAction(BaseCell cell, int action, Object obj) {
        // obj is cast before the switch, so every action must carry a CheckableItem.
        CheckableItem model = (CheckableItem) obj;
        switch (action) {
        case 0:
        case 1:
            // Actions 0 and 1 both open the profile; isFastClick suppresses repeated taps.
            if (!Tools.isFastClick()) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("model", model);
                UserProfilePage profile = new UserProfilePage(getActivityContext(), null, data);
                openControllerFrom(getActivityContext(), profile);
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void applyData(FriendListData data, boolean encounterError, int offset) {
        super.applyData(data, encounterError, offset);

        // Runs after the base applyData, so loading is cancelled whatever the base class does with
        // the data.
        cancelLoading();
    }

    @Override
    public int[] getClickableIds() {
        return new int[] {IdRes.action_button};
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.user_grid_page;
    }

    @Override
    public void onDestroy(Context context) {
        // Adapters are detached before the grid references are dropped; the likes grid is handled
        // only when likes are enabled.
        if (userGrid != null) {
            userGrid.setAdapter(null);
            userGrid = null;
        }
        if (AppConfig.likesEnabled && likesGrid != null) {
            likesGrid.setAdapter(null);
            likesGrid = null;
        }
        super.onDestroy(context);
    }

    @Override
    protected boolean isTopLevel() {
        return true;
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] {IdRes.user_grid, IdRes.likes_grid};
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    protected void requestData() {
        // The pages loaded so far give the page index. The same value goes to updateUserGrid, which
        // decides whether to replace or append. pageOffset is the page size: 5 rows of 7 or 7 of 5.
        final int size = getTotalCount();

        pageOffset = 35;

        scheduleLoadingDefault();
        int req = TopicApi.getUserList(size, pageOffset, getNextCursor(), new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object object, Object error) {
                if (isDestroyed()) {
                    return;
                }

                // Pull-to-refresh is completed before success is checked, so it ends on failure
                // too.
                getPullRefreshView().onRefreshComplete();

                FriendListData model = null;
                if (success) {
                    model = (FriendListData) object;
                    if (model != null) {
                        ArrayList<ItemModel> list = model.getItems();
                        updateUserGrid(list, size, model.getTotal());
                        if (isEmptyPage(size)) {
                        }
                    }

                    // The likes grid is located lazily here. With likes on, loading stays visible
                    // until loadLikedUsers' callback cancels it.
                    if (AppConfig.likesEnabled) {
                        likesGrid = (GridView) getContentView().findViewById(IdRes.likes_grid);
                        loadLikedUsers();
                    } else {
                        cancelLoading();
                        showContent();
                    }
                } else {
                    PageUtils.showError(error);
                    revealContent();
                }

                // Runs on success and on failure. On failure model is null and encounterError is
                // true, and pageOffset (35) is passed as the offset.
                applyData(model, !success, pageOffset);
            }

        });

        addRequestTag(req);
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        // Cancelling requests also starts onRefresh.
        onRefresh();
    }

    @Override
    protected ListView getListView() {
        return null;
    }

    @Override
    protected Hashtable<String, Object> getExtraParams() {
        Hashtable<String, Object> extra = null;
        // Extra parameters are sent only when analytics is enabled and feature switch 1 is on;
        // otherwise null is returned.
        if (AppConfig.analyticsEnabled && FeatureSwitch.isSwitchOn(1)) {
            extra = new Hashtable<String, Object>();
            extra.put("analytics", "userlist");
        }
        return extra;
    }
}
