/*
 * Shows a paged list of a user's favorite topics and removes topics when they are unfavorited.
 * onViewCreated installs an empty adapter and calls requestData, which fetches 8 topics at an
 * offset derived from getTotalCount. Each response is turned into TopicCell rows that either
 * replace the adapter for the first page or are appended to it, and applyData passes the result to
 * ListPage. The constructor registers for "kt.unfavoritedtopic", and onNotification removes the
 * topic carried by that message from the current adapter. Row actions open a model page, the topic
 * detail page, or a menu that unfavorites the topic.
 */
package com.elmetia.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.cell.TopicCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.model.Topic;
import com.elmetia.res.R;
import com.elmetia.topic.ui.TopicActions;
import com.elmetia.topic.ui.TopicDetailPage;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class UnfavoritedTopicsPage extends ListPage implements OnItemActionListener {
    private String userId = null;

    private ArrayList<BaseCell> topicItems;

    public UnfavoritedTopicsPage(Context context, Intent intent, String userId) {
        super(context, intent);
        this.userId = userId;
        // Registered for the whole life of the page; onNotification handles this key.
        NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = true;
        options.title = AppContext.getContext().getString(R.string.favorite_topics);
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        ListView list = (ListView) view.findViewById(R.id.topic_list);
        Activity activity = ((Activity) getActivityContext());
        // An adapter with no items is installed at once, so the list has one before the first
        // response arrives.
        list.setAdapter(new ItemAdapter(getActivityContext(), list, null));
        bindList(list);
        // Loading the first page happens through requestData, which this class
        // overrides to start a request.
        requestData();
        scheduleLoadingDefault();
    }

    @Override
    public void onButtonClick(View v) {

    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    public void onNotification(EventMessage message) {
        super.onNotification(message);
        // The message data is treated as the Topic to remove. The adapter is looked up from the
        // list every time because showItems replaces it when a first page loads.
        if (message.matches("kt.unfavoritedtopic")) {
            Topic model = (Topic) message.data;
            ItemAdapter adapter = ItemAdapter.from((ListView) getContentView().findViewById(R.id.topic_list));
            adapter.removeItem(model);
            adapter.refresh();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.favorite_topics_page;
    }

    @Override
    public void onDestroy(Context activity) {
        topicItems = null;
        super.onDestroy(activity);
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{R.id.topic_list};
    }

    @Override
    protected int[] getFooterTextIds() {
        return new int[]{R.string.no_favorites_title, R.string.no_favorites_message};
    }

    @Override
    protected void requestData() {
        loadFavoriteTopics();
    }

    @Override
    protected ListView getListView() {
        return (ListView) getContentView().findViewById(R.id.topic_list);
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        onRefresh();
    }

    /**
     * actionType 0 opens a page for data, 1 opens TopicDetailPage with the topic under the "model"
     * key, and 3 shows the topic menu anchored at the row; other values are ignored. data is final
     * so that the menu listener can use it.
     */
    @Override
    public void onItemAction(BaseCell cell, int actionType, final Object data) {
        switch (actionType) {
            case 0:
                PageUtils.showModelPage(this, data);
                break;
            case 1: {
                Topic model = (Topic) data;
                if (model != null) {
                    HashMap<String, Object> extras = new HashMap<String, Object>();
                    extras.put("model", model);
                    TopicDetailPage page = new TopicDetailPage(AppContext.getContext(), null,
                            extras);
                    openControllerFrom(this.getActivityContext(), page);
                }
            }
            break;
            case 3: {
                PopupMenuHelper.PopupParams params = new PopupMenuHelper.PopupParams();
                params.menuResId = R.menu.topic_menu;

                params.dismissCallback = new MenuPopup.Listener() {
                    @Override
                    public void onItemSelected(MenuPopup menu, MenuItem item) {
                        // Any item selected in the menu unfavorites this row's topic; the item
                        // itself is not checked. This page is passed along as the third argument.
                        TopicActions.unfavoriteTopic(getActivityContext(), (Topic) data, UnfavoritedTopicsPage.this);

                    }

                    @Override
                    public void onMenuDismissed(MenuPopup menu) {
                    }
                };
                ListView plv = ((ListView) getContentView().findViewById(R.id.topic_list));
                applyPopupBounds(params);
                PopupMenuHelper.showForListItem((Activity) getActivityContext(), plv, cell, params);
            }
            break;
            default:
                break;
        }
    }

    /**
     * A null list gives an empty result; every model is cast to Topic.
     */
    private ArrayList<BaseCell> buildItems(ArrayList<ItemModel> models) {
        int count = models == null ? 0 : models.size();
        ArrayList<BaseCell> items = new ArrayList<BaseCell>();
        for (int i = 0; i < count; i++) {
            ItemModel data = models.get(i);
            TopicCell item = new TopicCell(UnfavoritedTopicsPage.this, (Topic) data);
            items.add(item);
        }

        return items;
    }

    private void showItems(ArrayList<BaseCell> items, int pageIndex) {
        ListView list = (ListView) getContentView().findViewById(R.id.topic_list);
        // For the first page the new items become topicItems, and a new adapter replaces the old
        // one, dropping its rows. Later pages are appended to the existing adapter.
        if (isEmptyPage(pageIndex)) {
            topicItems = items;
            list.setAdapter(new ItemAdapter(getActivityContext(), list, topicItems));
        } else {
            ItemAdapter adapter = ItemAdapter.from(list);
            adapter.addItems(items);
            adapter.refresh();
        }
    }

    // Loads one page of 8 favorite topics
    private void loadFavoriteTopics() {
        getActivityContext();
        // Captured before the request so the callback compares against the count at request time.
        // If getTotalCount returns 2, the request passes 16 and 8.
        final int pageIndex = getTotalCount();
        int requestId = AccountApi.getFavoriteTopics(userId, pageIndex * 8, 8,
                new KTNetRequestListener() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success,
                                                     Object response, Object error) {
                        // Responses that arrive after the page is destroyed are ignored entirely.
                        if (!isDestroyed()) {
                            cancelLoading();
                            getPullRefreshView().onRefreshComplete();
                            FriendListData data = null;
                            if (success) {
                                data = (FriendListData) response;
                                ArrayList<ItemModel> models = data.getItems();
                                ArrayList<BaseCell> items = buildItems(models);
                                showItems(items, pageIndex);

                                if (isEmptyPage(pageIndex)) {
                                }
                                showContent();
                            } else {
                                PageUtils.showError(error);
                                revealContent();
                            }
                            // Runs on both success and failure, with data null on failure and the
                            // same 8 the request asked for.
                            applyData(data, !success, 8);
                        }
                    }
                });
        addRequestTag(requestId);
    }
}
