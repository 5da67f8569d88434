/*
 * Shows the store game list. GameApi.getStoreGames is requested from requestData, and the first
 * load follows onResume calling onRefresh. Each response is turned into MoreGameCell rows and
 * applied at the current total count. At count zero a new adapter is created around the list;
 * otherwise the new cells are appended to the list already held in topics, and the adapter is
 * refreshed. Failures show an error, reveal the content and still report to applyData, so paging
 * state is updated in both cases.
 */
package com.elmetia.t.topics;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.cell.MoreGameCell;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.FriendListData;
import com.elmetia.model.GameItem;
import com.elmetia.model.ItemModel;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;

import java.util.ArrayList;

public class TopicListController extends ListPage {

    /**
     * The list handed to the first page's adapter. Later pages append to this same list, so it
     * must be non-null before a non-empty page arrives.
     */
    private ArrayList<BaseCell> topics;

    public TopicListController(Context context, Intent intent) {
        super(context, intent);
    }

    /**
     * The index given to each MoreGameCell restarts at 0 for every response: the first cell of a
     * second page also gets 0.
     */
    private ArrayList<BaseCell> toGameCells(ArrayList<ItemModel> models) {
        int size = models == null ? 0 : models.size();
        ArrayList<BaseCell> items = new ArrayList<BaseCell>();
        for (int i = 0; i < size; i++) {
            ItemModel model = models.get(i);
            items.add(new MoreGameCell((GameItem) model, i));
        }
        return items;
    }

    private void showTopics(ArrayList<BaseCell> topics, int position) {
        // The list view is looked up again on each call rather than cached, here and in
        // getListView.
        ListView listView = (ListView) getContentView().findViewById(IdRes.hj);
        if (isEmptyPage(position)) {
            this.topics = topics;
            ItemAdapter adapter = new ItemAdapter(getActivityContext(), listView, this.topics);
            listView.setAdapter(adapter);
        } else {
            ItemAdapter adapter = ItemAdapter.from(listView);
            int size = topics == null ? 0 : topics.size();
            for (int i = 0; i < size; i++) {
                BaseCell item = topics.get(i);
                // Appended cells are attached to the existing adapter before they join the shared
                // list. The adapter then updates once, after the loop.
                item.attachAdapter(adapter);
                this.topics.add(item);
            }
            adapter.refresh();
        }
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = true;
        options.title = context.getString(StringIds.dl);
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        bindList((ListView) view.findViewById(IdRes.hj));
        // The first request starts when the page is shown (onResume), with the loading indicator
        // already scheduled.
        scheduleLoadingDefault();
    }

    @Override
    public void onButtonClick(View view) {
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.am;
    }

    @Override
    public void onDestroy(Context context) {
        this.topics = null;
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        this.onRefresh();
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{IdRes.hj};
    }

    @Override
    protected void requestData() {
        addRequestTag(GameApi.getStoreGames(new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean bSuccess, Object data, Object error) {
                // A response arriving after the page is destroyed is dropped before any view is
                // touched.
                if (isDestroyed()) {
                    return;
                }
                // Read before showTopics adds anything, so it tells whether this response is the
                // first page.
                int position = getTotalCount();

                boolean isError = false;
                cancelLoading();
                getPullRefreshView().onRefreshComplete();

                FriendListData listData = null;
                if (bSuccess) {
                    listData = (FriendListData) data;
                    // A success with null data leaves the list unchanged but still shows the
                    // content.
                    if (listData != null) {
                        ArrayList<ItemModel> items = listData.getItems();
                        TopicListController.this.showTopics(toGameCells(items), position);
                    }
                    showContent();
                } else {
                    PageUtils.showError(error);
                    isError = true;
                    revealContent();
                }
                // The request itself carries no offset or limit; 15 is only what applyData is told
                // the page size is.
                applyData(listData, isError, 15);
            }

        }));
    }

    @Override
    protected ListView getListView() {
        return (ListView) getContentView().findViewById(IdRes.hj);
    }
}
