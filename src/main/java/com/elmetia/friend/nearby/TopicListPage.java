/*
 * Shows a paged feed of friends' actions, 30 per request, as FeedItemCell3 rows. requestData calls
 * loadFriendActions, which fetches the next batch and passes it to setListItems. setListItems
 * installs a new adapter for the first page and appends to the items list for later ones. Taps on
 * cells come back through onItemAction to open a topic, a user profile or an image preview. The
 * page also registers for "kt.loginstatus.changed".
 */
package com.elmetia.friend.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.FeedItemCell3;
import com.elmetia.topic.ui.TopicDetailPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.pagination.FriendsActionPagination;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendAction;
import com.elmetia.model.ImageItem;
import com.elmetia.model.ItemModel;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.likes.UserProfilePage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class TopicListPage extends ListPage implements OnItemActionListener {
    
    private ListView listView;
    private final int pageSize = 30;
    /**
     * The list given to the first page's adapter; later batches are appended to it, and onDestroy
     * drops it.
     */
    private ArrayList<BaseCell> items;
    
    private boolean loaded;
    
    public TopicListPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        NotificationCenter.addObserver(this, "kt.loginstatus.changed");
        setNavigator(PanelManager.getWidget());
    }
    
    private ArrayList<BaseCell> wrapItems(ArrayList<ItemModel> models) {
        int size = models == null ? 0 : models.size();
        ArrayList<BaseCell> result = new ArrayList<BaseCell>();
        for (int i = 0; i < size; i++) {
            // Every model must be a FriendAction or this cast throws; a null model list gives an
            // empty result.
            FriendAction obj = (FriendAction) models.get(i);
            BaseCell item = new FeedItemCell3(this, obj);
            result.add(item);
        }
        return result;
    }
    
    private void setListItems(ArrayList<BaseCell> items, int offset) {
        loaded = false;
        // With no list view there is nothing to fill, so the batch is dropped.
        if (listView == null) {
            return;
        }
        if (isEmptyPage(offset)) {
            this.items = items;
            ItemAdapter adapter = new ItemAdapter(getActivityContext(), listView, this.items);
            listView.setAdapter(adapter);
        } else {
            
            // Later cells are attached to the existing adapter one by one and added to items, and
            // then a single refresh redraws the list.
            ItemAdapter adapter = ItemAdapter.from(listView);
            int size = items == null ? 0 : items.size();
            for (int i = 0; i < size; i++) {
                BaseCell item = items.get(i);
                item.attachAdapter(adapter);
                this.items.add(item);
            }
            adapter.refresh();
        }
    }
    
    private void addHeaderFooter(View contentView) {
        Activity activity = (Activity) getActivityContext();
        // A blank view is added as a header and the adapter is set. The same view is then moved to
        // the footer and the adapter set again, so the list ends with that blank view as its
        // footer before bindList runs.
        ItemAdapter adapter = new ItemAdapter(activity, listView, null);
        
        View footer = new View(AppContext.getContext());
        listView.addHeaderView(footer);
        listView.setAdapter(adapter);
        
        listView.removeHeaderView(footer);
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        
    }
    
    private void loadFriendActions() {
        Activity activity = (Activity) getActivityContext();
        final int offset = getTotalCount();
        // Only later loads count as "more" in analytics: offset above 0 with rows already shown.
        if (offset > 0 && items != null && !items.isEmpty()) {
            Analytics.trackEvent(activity, "elmetia_community_topic_more", null);
        }
        // getTotalCount is multiplied by the page size to get the start position; with 30 per
        // page, an offset of 2 asks from item 60.
        int tag = FriendApi.listFriendActions(offset * pageSize, pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
                // Both the pull-refresh and loading indicators stop before the result is checked,
                // so neither stays on after success or failure.
                getPullRefreshView().onRefreshComplete();
                cancelLoading();
                FriendsActionPagination pagination = null;
                
                if (success) {
                    pagination = (FriendsActionPagination) data;
                    // A successful reply with null data still shows the content, and applyData
                    // then receives a null pagination.
                    if (pagination != null) {
                        ArrayList<ItemModel> friendlist = pagination.getItems();
                        ArrayList<BaseCell> signeditems = wrapItems(friendlist);
                        setListItems(signeditems, offset);
                    }
                    showContent();
                    
                } else {
                    // On failure, error is assumed to be a KTError, and its description is shown
                    // as a toast.
                    StringUtils.showToast(((KTError) error).description);
                    revealContent();
                }
                
                applyData(pagination, !success, pageSize);
            }
        });
        
        addRequestTag(tag);
    }

    @Override
    protected View createHeaderView(Context context) {
        Activity activity = (Activity) context;
        DialogOptions opt = new DialogOptions();
        opt.title = context.getString(R.string.friend_actions_title);
        opt.showBackButton = true;
        return DialogViews.buildView(context, this, opt);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_friend_actions;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        listView = (ListView) rootView.findViewById(R.id.friend_action_list);
        addHeaderFooter(rootView);
        bindList(listView);
        // The loading indicator is shown before the first request goes out.
        scheduleLoadingDefault();
        requestData();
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
        if (!loaded) {
            onRefresh();
        } else {
            getPullRefreshView().onRefreshComplete();
        }
    }
    
    @Override
    public int[] getAdapterViewIds() {
        return new int[] {
            R.id.friend_action_list
        };
    }

    @Override
    public void onItemAction(BaseCell item, int action, Object obj) {
        switch (action) {
        // Cells report 1 to open a topic's detail page, 0 to open a user's profile and 2 to
        // preview an image; obj is then a Topic, a CheckableItem or an image code string.
        case 1: {
            Topic topic = (Topic) obj;
            // Casting null to Topic succeeds, so this check after the cast still keeps a null
            // topic from opening a page.
            if (obj != null) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("model", topic);
                TopicDetailPage page = new TopicDetailPage(AppContext.getContext(), null, data);
                openControllerFrom(getActivityContext(), page);
                Analytics.trackEvent(AppContext.getContext(), "elmetia_community_topic_detail_click", null);
            }
        }
            break;
        
        case 0: {
            CheckableItem user = (CheckableItem) obj;
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("model", user);
            UserProfilePage page = new UserProfilePage(getActivityContext(), null, data);
            openControllerFrom(getActivityContext(), page);
        }
            break;
        
        case 2: {
            ImageItem image = new ImageItem();
            // The code string goes into a new ImageItem stored under "image_single_url", and
            // "image_isPreview" is set to true on the intent.
            image.code = (String) obj;
            Intent intent = new Intent();
            HashMap<String, Object> data = new HashMap<String, Object>();
            intent.putExtra("image_isPreview", true);
            data.put("image_single_url", image);
            PageUtils.showImageGallery(intent, data, this);
        }
            break;
        
        default:
            break;
        }
        
    }
    
    @Override
    public void onDestroy(Context context) {
        items = null;
        super.onDestroy(context);
    }
    
    @Override
    protected int[] getFooterTextIds() {
        return new int[] {
            R.string.friend_actions_status_main, R.string.friend_actions_status_sub
        };
    }
    
    @Override
    protected void requestData() {
        loadFriendActions();
        
    }
    
    @Override
    public void update(Observable o, Object arg) {
        if (arg != null && arg instanceof EventMessage) {
            EventMessage msg = (EventMessage) arg;
            if ("kt.loginstatus.changed".equals(msg.name)) {
            }
        }
    }
    
}
