/*
 * Shows a paged list of topics for the user in the "model" entry, fetched with
 * TopicApi.getTopicFollowList in pages of 10. onViewCreated binds the list and loads the first
 * page. onResume resets paging and loads again, with pendingRefresh keeping the loading indicator
 * off for that request. Each response becomes FeedItemCell2 cells: the first page replaces the
 * adapter and later pages are appended to it. On the user's own profile, the server time of each
 * fetch is stored in preferences and handed to the cells on the next build. A "kt.deletedtopic"
 * notification triggers a refresh.
 */
package com.elmetia.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.cell.FeedItemCell2;
import com.elmetia.community.api.TopicApi;
import com.elmetia.topic.ui.TopicDetailPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ImageItem;
import com.elmetia.model.ItemModel;
import com.elmetia.model.TopicThread;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;

import java.util.ArrayList;
import java.util.HashMap;

public class UserTopicListController extends ListPage implements OnItemActionListener {

    /**
     * Set only by onResume. While true, loadTopics does not schedule the loading indicator, and
     * the callback clears the flag instead of cancelling loading, so the indicator is neither
     * shown nor cancelled for that reload.
     */
    private boolean pendingRefresh;
    /**
     * Supplies userId for the request and for the preference key. It is read from the "model"
     * entry, which is the same key onItemAction uses when it opens a topic page.
     */
    private CheckableItem model;
    ArrayList<BaseCell> topics;
    private ListView listView;
    private boolean isMyProfile;

    public UserTopicListController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent);
        model = (CheckableItem) data.get("model");
        isMyProfile = intent.getBooleanExtra("is_myprofile", false);
        // Pairs with onNotification, which refreshes the list when this event arrives.
        NotificationCenter.addObserver(this, "kt.deletedtopic");
    }

    private void prepareState() {
    }

    /**
     * The adapter is set before bindList receives the view, and paging is reset before the first
     * loadTopics, so that request starts at offset 0.
     */
    private void setupList() {
        bindAdapter();
        bindList(listView);
        Activity context = (Activity) this.getActivityContext();

        resetPaging();
        loadTopics();
    }

    private void bindAdapter() {
        ItemAdapter adapter = new ItemAdapter(this.getActivityContext(), listView, null);
        listView.setAdapter(adapter);
    }


    private void loadTopics() {

        // offset is the number of items already loaded, so a second request after 10 items asks
        // from 10 onward; getNextCursor supplies the time cursor sent with it.
        final int offset = this.getTotalCount();
        final int limit = 10;
        long requestTime = this.getNextCursor();

        if (!pendingRefresh) {
            scheduleLoadingDefault();
        }
        addRequestTag(TopicApi.getTopicFollowList(model.userId, offset, limit, requestTime, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean bSuccess, Object data, Object error) {

                FriendListData listData = null;
                boolean isError = false;

                // Mirrors the check in loadTopics: loading is cancelled only when it was
                // scheduled.
                if (pendingRefresh) {
                    pendingRefresh = false;
                } else {
                    cancelLoading();
                }

                if (bSuccess) {
                    listData = (FriendListData) data;
                    ArrayList<? extends ItemModel> items = listData.getItems();
                    // The cast assumes every item is a TopicThread, which toTopicItems relies on.
                    // offset decides whether the cells replace the list or are appended.
                    showTopics(toTopicItems((ArrayList<ItemModel>) items), offset);
                    if (isMyProfile) {
                        // Remember when the user's topics were last fetched
                        SharedPreferences.Editor pref = PreferenceUtil.getEditor(getActivityContext());
                        // The key ends in the user id, so id 42 is stored under
                        // "kt_query_user_topics42". toTopicItems already ran on the line above, so
                        // the cells of this response were built against the previous fetch time,
                        // not this one.
                        pref.putLong("kt_query_user_topics" + model.userId, listData.time);
                        PreferenceUtil.commit(pref);
                    }
                    if (isEmptyPage(offset)) {

                    }

                    showContent();
                } else {
                    PageUtils.showError(error);
                    isError = true;
                    revealContent();
                }

                // On failure listData is still null here. applyData receives it with the error
                // flag and the page size of 10 that was requested.
                applyData(listData, isError, limit);
                getPullRefreshView().onRefreshComplete();
            }

        }));
    }

    /**
     * Null input gives an empty list. lastTopicTime stays 0 unless this is the user's own profile;
     * there it is read under a key built from the logged-in user's id, using the same prefix the
     * load callback writes.
     */
    private ArrayList<BaseCell> toTopicItems(ArrayList<ItemModel> models) {
        int size = models == null ? 0 : models.size();
        ArrayList<BaseCell> items = new ArrayList<BaseCell>();
        long lastTopicTime = 0;
        if (isMyProfile) {
            lastTopicTime = PreferenceUtil.getPreferences(getActivityContext()).getLong("kt_query_user_topics" + LoginManager.getLoginUser().userId, 0);
        }
        for (int i = 0; i < size; i++) {
            ItemModel model = models.get(i);
            FeedItemCell2 item = new FeedItemCell2((TopicThread) model, this, lastTopicTime, isMyProfile);
            items.add(item);
        }
        return items;
    }

    /**
     * For the first page, an empty result first clears and refreshes the current adapter. A new
     * adapter holding the cells is then set either way. Later pages are added to the adapter
     * already on the list view.
     */
    private void showTopics(ArrayList<BaseCell> topics, int offset) {
        if (isEmptyPage(offset)) {
            if (topics == null || topics.size() == 0) {
                ItemAdapter adapter = ItemAdapter.from(listView);
                if (adapter != null) {
                    adapter.clear();
                    adapter.refresh();
                }
            }
            ItemAdapter adapter = new ItemAdapter(this.getActivityContext(), listView, topics);
            this.listView.setAdapter(adapter);

        } else {
            ItemAdapter adapter = ItemAdapter.from(listView);
            adapter.addItems(topics);
            adapter.refresh();
        }
    }

    private void findListView() {
        listView = (ListView) getContentView().findViewById(IdRes.hj);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = true;
        options.title = AppContext.getContext().getString(StringIds.gu);
        return DialogViews.buildView(AppContext.getContext(), this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        findListView();
        prepareState();
        setupList();
    }

    @Override
    public void onButtonClick(View view) {
    }

    @Override
    protected void onNotification(EventMessage message) {
        if (message.matches("kt.deletedtopic")) {
            this.onRefresh();
        }
    }

    @Override
    public void onItemAction(BaseCell cell, int action, Object extra) {
        switch (action) {

            // Action 2: extra is a String put into ImageItem.code and opened in the image gallery
            // in preview mode.
            case 2: {
                String top = (String) extra;
                ImageItem item = new ImageItem();
                item.code = top;
                Intent intent = new Intent();
                HashMap<String, Object> image = new HashMap<String, Object>();
                intent.putExtra("image_isPreview", true);
                image.put("image_single_url", item);
                PageUtils.showImageGallery(intent, image, UserTopicListController.this);
                break;
            }

            // Action 1: extra becomes the "model" entry of a new TopicDetailPage, which is opened
            // from the application context.
            case 1: {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("model", extra);
                TopicDetailPage controller = new TopicDetailPage(AppContext.getContext(), new Intent(), data);
                openControllerFrom(AppContext.getContext(), controller);
                break;
            }
        }
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.bx;
    }

    @Override
    public void onDestroy(Context context) {

        this.listView = null;
        this.model = null;
        this.topics = null;
        // Only the own-profile page clears status flag 8 and sets UserProfilePage.needRefresh when
        // it closes.
        if(isMyProfile) {
            StatusFlags.setFlag(8, false);
            UserProfilePage.needRefresh = true;
        }
        super.onDestroy(context);
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{IdRes.hj};
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    protected int[] getFooterTextIds() {
        // Two footer strings: the first is fixed, the second depends on whether the profile is the
        // user's own.
        int[] result = new int[2];
        result[0] = StringIds.dE;
        if (isMyProfile) {
            result[1] = StringIds.dq;
        } else {
            result[1] = StringIds.gL;
        }
        return result;
    }

    @Override
    protected void requestData() {
        loadTopics();
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // A resume reloads from the start. The flag suppresses the loading indicator, so the
        // existing rows stay visible while the request runs.
        pendingRefresh = true;
        resetPaging();
        loadTopics();

    }

    @Override
    protected ListView getListView() {
        return listView;
    }

}
