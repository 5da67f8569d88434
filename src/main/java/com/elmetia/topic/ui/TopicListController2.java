package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.PromotionCell;
import com.elmetia.cell.TopicCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FeedItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.model.PromotionData;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.AnimIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.resources.ids.ItemIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.community.api.TopicApi;
import com.elmetia.ui.ScrollLoadHelper.PageState;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Topic list controller
 */
public class TopicListController2 extends TopicListBase implements OnItemActionListener {

    private View toppedHeader;
    private TextView scrollButton;

    private Hashtable<String, String> pendingRequests;
    private ArrayList<BaseCell> topics;
    private int loadedCount;
    private PageState topicSource;
    private FriendListData lastResponse;

    // selected topic category
    private int categoryId = 0;

    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isDestroyed()) {
                showMenuIfNeeded();
            }
        }
    };

    public TopicListController2(Context context, Intent data, HashMap<String, Object> extras) {
        super(context, data, extras);

        NotificationCenter.addObserver(this, "kt.loginregister.finish");
        NotificationCenter.addObserver(this, "kt.toppedtopics.read");
        NotificationCenter.addObserver(this, "kt.scrollup");
        NotificationCenter.addObserver(this, "kt.scrolldown");
        NotificationCenter.addObserver(this, "kt.deletedtopic");
        setNavigator(PanelManager.getWidget());
    }
    
    private void showCategoryMenu() {
        if (PageUtils.tryLogin(this)) {
            KeyboardUtils.hideKeyboard(getContentView());
            
            final ArrayList<FeatureSwitch.TopicCategory> categories = FeatureSwitch.topicCategories;
            
            Context context = getContext();
            ActivityMenu menu = new ActivityMenu(context);

            int order = 0;
            for (final FeatureSwitch.TopicCategory category : categories) {
                MenuItemImpl menuItem = new MenuItemImpl(context);
                menuItem.setTitle(category.name);
                menuItem.setItemId(order);
                menu.add(menuItem);
                order++;
            }

            PopupMenuHelper.PopupParams popupParams = new PopupMenuHelper.PopupParams();
            popupParams.menu = menu;
            popupParams.checkedItem = 0;
            popupParams.anchor = getContentView().findViewById(IdRes.composeButton);
            popupParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            popupParams.dismissCallback = new MenuPopup.Listener() {
                @Override
                public void onItemSelected(MenuPopup popup, MenuItem item) {
                    FeatureSwitch.TopicCategory category = categories.get(item.getItemId());
                    
                    Intent data = new Intent();
                    data.putExtra("action", 0);
                    data.putExtra("category", category.id);
                    ComposePage topicComposePage = new ComposePage(getContext(), data, null);
                    openControllerFrom(getContext(), topicComposePage);
                }
                
                @Override
                public void onMenuDismissed(MenuPopup popup) {
                    TopicActions.clearShareActions();
                }
            };
            showPopupMenu(popupParams);
        }
    }
    
    private void showMenuIfNeeded() {
        if(!this.isDestroyed() && (TopicActions.isShareImageAction() || TopicActions.isShareScreenshotAction())) {
            showCategoryMenu();
        }
    }

    private synchronized static String getReadToppedIds() {
        String ids = PreferenceUtil.getString(AppContext.getContext(), null,
                "kt_readed_topic_topped_ids", null);
        return ids;
    }

    private void loadTopicSummaries(final FriendListData data,
            final ArrayList<ItemModel> topicList, final int page) {
        int topicListSize = topicList == null ? 0 : topicList.size();
        if (topicListSize == 0) {
            this.applyData(data, false, 15);
            setTopics(wrapTopics(topicList), page);
            showContent();
        } else {
            String topicIds = "";
            for (int i = 0; i < topicListSize; i++) {
                FeedItem item = (FeedItem) topicList.get(i);
                if (item.item instanceof Topic) {
                    topicIds += ((Topic) item.item).topicId + ",";
                }
            }
            if (topicIds.length() > 0) {
                topicIds = topicIds.substring(0, topicIds.length() - 1);
            }
            final int topicCount = topicListSize;
            addRequestTag(TopicApi.getTopicSummaries(topicIds, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(com.lanvotec.net.KTNetRequest request,
                        boolean success, Object result, Object error) {
                    cancelLoading();
                    if (success) {
                        FriendListData pageResult = (FriendListData) result;
                        if (pageResult != null) {
                            ArrayList<ItemModel> topicStateList = pageResult.getItems();
                            // merge the summaries into the loaded topics
                            for (int i = 0; i < topicCount; i++) {
                                FeedItem item = (FeedItem) topicList.get(i);
                                if (item.item instanceof Topic) {
                                    Topic topic = (Topic) item.item;
                                    int topicStateSize = topicStateList == null ? 0 : topicStateList
                                            .size();
                                    for (int j = 0; j < topicStateSize; j++) {
                                        if (topic.topicId == ((Topic.TopicState) topicStateList.get(j)).topicId) {
                                            ((Topic.TopicState) topicStateList.get(j)).applyTo(topic);
                                            break;
                                        }
                                    }
                                }
                            }
                            setTopics(wrapTopics(topicList), page);
                        }
                        showContent();
                    } else {
                        KTError koError = (KTError) error;
                        KTLog.d("KTTopicListController",
                                "topicSummaries failed, errorCode = " + koError.code);
                        StringUtils.showToast(koError.description);
                        revealContent();
                    }
                    applyData(data, !success, 15);
                }
            }));
        }
    }

    private void loadSummaries(final ArrayList<BaseCell> topics) {
        int topicListSize = topics == null ? 0 : topics.size();
        final int topicCount = topicListSize;
        String topicIds = "";

        for (int i = 0; i < topicCount; i++) {
            BaseCell cell = topics.get(i);
            if (cell instanceof TopicCell) {
                topicIds += ((Topic) topics.get(i).getItem()).topicId + ",";
            }
        }
        if (topicIds.length() > 0) {
            topicIds = topicIds.substring(0, topicIds.length() - 1);
        }
        addRequestTag(TopicApi.getTopicSummaries(topicIds, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(com.lanvotec.net.KTNetRequest request,
                    boolean success, Object result, Object error) {
                cancelLoading();
                if (success) {
                    FriendListData pageResult = (FriendListData) result;
                    if (pageResult != null) {
                        ArrayList<ItemModel> topicStateList = pageResult.getItems();
                        // merge the summaries into the shown topics
                        for (int i = 0; i < topicCount; i++) {
                            BaseCell cell = topics.get(i);
                            if (cell instanceof TopicCell) {
                                Topic topic = (Topic) topics.get(i).getItem();
                                int topicStateSize = topicStateList == null ? 0 : topicStateList
                                        .size();
                                for (int j = 0; j < topicStateSize; j++) {
                                    if (topic.topicId == ((Topic.TopicState) topicStateList.get(j)).topicId) {
                                        ((Topic.TopicState) topicStateList.get(j)).applyTo(topic);
                                        break;
                                    }
                                }
                            }
                        }
                        addTopics(topics, 0);
                    }
                    showContent();
                } else {
                    KTError koError = (KTError) error;
                    KTLog.d("KTTopicListController",
                            "topicSummaries failed, errorCode = " + koError.code);
                    StringUtils.showToast(koError.description);
                }
            }
        }));
    }

    private void addTopics(ArrayList<BaseCell> topics, int page) {
        if (listView != null) {
            if (this.isEmptyPage(page)) {
                this.topics = topics;
                ItemAdapter adapter = new ItemAdapter(getContext(), listView, this.topics);
                adapter.load();
            } else {
                ItemAdapter adapter = ItemAdapter.from(listView);
                int count = topics == null ? 0 : topics.size();

                for (int i = 0; i < count; i++) {
                    BaseCell cellItem = topics.get(i);
                    cellItem.attachAdapter(adapter);
                    this.topics.add(cellItem);
                }
            }
        }
    }

    private ArrayList<BaseCell> wrapTopics(ArrayList<ItemModel> topics) {
        int count = topics == null ? 0 : topics.size();
        ArrayList<BaseCell> result = new ArrayList<BaseCell>();
        for (int i = 0; i < count; i++) {
            FeedItem item = (FeedItem) topics.get(i);
            if (item.item instanceof Topic) {
                result.add(new TopicCell(this, (Topic) item.item));
            } else if (item.item instanceof PromotionData) {
                result.add(new PromotionCell((PromotionData) item.item, this, i));
            }

        }
        return result;
    }

    private void initAdapter(View parent) {
        Activity activity = (Activity) getContext();
        ItemAdapter adapter = new ItemAdapter(activity, listView, null);
        listView.setAdapter(adapter);
    }

    private void setTopics(ArrayList<BaseCell> topics, int page) {
        if (listView != null) {
            if (this.isEmptyPage(page)) {
                this.topics = topics;
                ItemAdapter adapter = new ItemAdapter(getContext(), listView, this.topics);
                listView.setAdapter(adapter);
            } else {
                ItemAdapter adapter = ItemAdapter.from(listView);
                int count = topics == null ? 0 : topics.size();

                for (int i = 0; i < count; i++) {
                    BaseCell cellItem = topics.get(i);
                    cellItem.attachAdapter(adapter);
                    this.topics.add(cellItem);
                }
                adapter.refresh();
            }
        }
    }

    private void updateToppedHeader(ArrayList<ItemModel> topicList) {
        if (topicList == null || topicList.size() == 0) {
            toppedHeader.findViewById(IdRes.toppedHeaderContainer).setVisibility(View.GONE);
        } else {
            toppedHeader.findViewById(IdRes.toppedHeaderContainer).setVisibility(View.VISIBLE);
            Topic topped0 = (Topic) topicList.get(0);
            TextView contentTextView = (TextView) toppedHeader.findViewById(IdRes.toppedContent);
            if (TextUtils.isEmpty(topped0.content)) {
                contentTextView.setText("["
                        + AppContext.getContext().getString(StringIds.contentPlaceholder) + "]");
            } else {
                contentTextView.setText(topped0.content);
            }
            toppedHeader.setOnClickListener(new ThrottledClickListener() {
                
                @Override
                public void onThrottledClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("category", categoryId);
                    TopicListController controller = new TopicListController(AppContext.getContext(), intent, null);
                    openControllerFrom(AppContext.getContext(), controller);
                }
            });
            String readIdsStr = getReadToppedIds();
            if (TextUtils.isEmpty(readIdsStr)) {
                ((TextView) toppedHeader.findViewById(IdRes.toppedUnreadBadge)).setText(""
                        + topicList.size());
                toppedHeader.findViewById(IdRes.toppedUnreadBadge).setVisibility(View.VISIBLE);
            } else {
                // count the topped topics that have not been read yet
                String[] readIds = readIdsStr.split(",");
                int unreadCount = 0;
                for (int i = 0; i < topicList.size(); i++) {
                    String id = String.valueOf(((Topic) topicList.get(i)).topicId);
                    int j = 0;
                    for (; j < readIds.length; j++) {
                        if (id.equals(readIds[j])) {
                            break;
                        }
                    }
                    if (j == readIds.length) {
                        unreadCount++;
                    }
                }
                if (unreadCount > 0) {
                    ((TextView) toppedHeader.findViewById(IdRes.toppedUnreadBadge)).setText(""
                            + unreadCount);
                    toppedHeader.findViewById(IdRes.toppedUnreadBadge).setVisibility(View.VISIBLE);
                } else {
                    toppedHeader.findViewById(IdRes.toppedUnreadBadge).setVisibility(View.GONE);
                }

            }
        }
    }

    private void requestToppedTopics(int category) {
        addRequestTag(TopicApi.getToppedTopicList(category, 0, 15, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(com.lanvotec.net.KTNetRequest request,
                    boolean success, Object result, Object error) {
                getPullRefreshView().onRefreshComplete();
                if (pendingRequests != null) {
                    pendingRequests.put("topicListTopped", "topicListTopped");

                    if (pendingRequests.size() == 2) {
                        cancelLoading();
                        pendingRequests.clear();
                        pendingRequests = null;
                    }
                } else {
                    cancelLoading();
                }
                if (success) {
                    FriendListData pageResult = (FriendListData) result;
                    if (pageResult != null) {
                        ArrayList<ItemModel> topicList = pageResult.getItems();
                        updateToppedHeader(topicList);
                    }
                } else {
                    KTError koError = (KTError) error;
                    KTLog.d("KTTopicListController",
                            "getTopicTopped failed, errorCode = " + koError.code);
                    StringUtils.showToast(koError.description);
                }
            }
        }));
    }

    private void requestTopics(int category) {
        Context context = getContext();
        final int totalCount = getTotalCount();

        if (totalCount > 0 && topics != null && !topics.isEmpty()) {
            Analytics.trackEvent(context, "elmetia_community_topic_more", null);
        }
        addRequestTag(TopicApi.getTopicList(category, totalCount, 15, getNextCursor(),
                new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(com.lanvotec.net.KTNetRequest request,
                            boolean success, Object result, Object error) {
                        getPullRefreshView().onRefreshComplete();
                        if (pendingRequests != null) {
                            pendingRequests.put("topicList", "topicList");
                            if (pendingRequests.size() == 2) {
                                cancelLoading();
                                pendingRequests.clear();
                                pendingRequests = null;
                            }
                        } else {
                            cancelLoading();
                        }
                        if (success) {
                            FriendListData pageResult = (FriendListData) result;
                            lastResponse = pageResult;
                            if (pageResult != null) {
                                ArrayList<ItemModel> topicList = pageResult.getItems();
                                int pageSize = pageResult.getItemCount();
                                int pageTotal = pageResult.getTotal();
                                loadedCount += pageSize;
                                loadTopicSummaries(pageResult, topicList, totalCount);
                            }
                        } else {
                            KTError koError = (KTError) error;
                            KTLog.d("KTTopicListController",
                                    "postRequestTopicData failed, errorCode = "
                                    + koError.code);
                            StringUtils.showToast(koError.description);
                        }
                    }
                }));

    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.topicListPage;
    }
    
    @Override
    protected View createHeaderView(final Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = false;
        options.title = context.getString(StringIds.allTopics);
        options.positiveListener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showCategoryPicker();
            }
        };
        
        options.addItem(ItemIds.searchIcon
                , new ThrottledClickListener() {
                    
                    @Override
                    public void onThrottledClick(View v) {
                        Activity activity = (Activity) context;
                        SearchHistoryPage searchHistoryPage = new SearchHistoryPage(activity, null);
                        openControllerWithinContext(activity, searchHistoryPage);
                    }
                });
        return DialogViews.buildView(context, this, options);
    }
    
    void selectCategory(int id, String name) {
        if (!isDestroyed()) {
            Context context = getContext();
            Analytics.trackEvent(context, "elmetia_community_topic_category_click", null);
            if (this.categoryId != id) {
                this.categoryId = id;
                this.scheduleLoadingDefault();
                if (pendingRequests != null) {
                    pendingRequests.clear();
                } else {
                    pendingRequests = new Hashtable<String, String>();
                }
                loadedCount = 0;
                onRefresh();
                requestToppedTopics(categoryId);
            }
        }
    }

    @Override
    protected void onViewCreated(Context context, View parent) {
        super.onViewCreated(context, parent);
        mainHandler.sendEmptyMessageDelayed(0, 300);
        // topped topics header
        toppedHeader = ((Activity) getContext()).getLayoutInflater().inflate(
                LayoutIds.toppedTopicHeader, null);
        toppedHeader.findViewById(IdRes.toppedHeaderContainer).setVisibility(View.GONE);
        listView.addHeaderView(toppedHeader, null, false);
        initAdapter(parent);
        topicSource = getLoader();
        scheduleLoadingDefault();
        requestToppedTopics(categoryId);
        requestTopics(categoryId);
    }

    @Override
    public void onButtonClick(View view) {
        if (view.getId() == IdRes.composeButton || view.getId() == IdRes.composeIcon) {
            if (PageUtils.tryLogin(this)) {
                Intent data = new Intent();
                data.putExtra("action", 0);

                ComposePage topicComposePage = new ComposePage(getContext(), data, null);
                openControllerFrom(getContext(), topicComposePage);
            }
        }
    }

    @Override
    public void onNotification(EventMessage msg) {
        super.onNotification(msg);
        if ("kt.loginregister.finish".equals(msg.name)) {
            loadSummaries(this.topics);
        } else if (msg.matches("kt.toppedtopics.read")) {
            toppedHeader.findViewById(IdRes.toppedUnreadBadge).setVisibility(View.GONE);
        } else if (msg.matches("kt.scrollup")) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), AnimIds.slideOut);
            anim.setFillAfter(true);
            anim.setInterpolator(new OvershootInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (scrollButton != null) {
                        scrollButton.setEnabled(false);
                    }
                }
            });
            scrollButton.startAnimation(anim);
        } else if (msg.matches("kt.scrolldown")) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), AnimIds.slideIn);
            anim.setInterpolator(new OvershootInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (scrollButton != null) {
                        scrollButton.setEnabled(true);
                        scrollButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            scrollButton.startAnimation(anim);
        } else if (msg.matches("kt.createdreply")) {
            final TopicReplyPagination pagination = (TopicReplyPagination) msg.data;
            TopicApi.getTopicSummaries(pagination.topicId, new KTNetRequestListener() {
                @SuppressWarnings({"rawtypes", "unchecked"})
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                        Object result, Object error) {
                    cancelLoading();
                    if (success) {
                        FriendListData pageResult = (FriendListData) result;
                        if (pageResult != null) {
                            ArrayList topicStateList = pageResult.getItems();
                            if (pagination.topicId
                                    .equals("" + ((Topic.TopicState) topicStateList.get(0)).topicId)) {
                                BaseCell cell = PageUtils.getNamedItem(listView, String.valueOf(pagination.topicId));
                                if (cell != null) {
                                    ((Topic.TopicState) topicStateList.get(0)).applyTo((Topic) cell
                                            .getItem());
                                    cell.refresh(listView);
                                }
                            }
                        }
                    }
                }
            });
        }
        else if (msg.matches("kt.deletedtopic")) {
            loadedCount = 0;
        }
    }

    @Override
    public void onItemAction(BaseCell item, int id, Object param) {
        super.onItemAction(item, id, param);
    }

    @Override
    public int[] getClickableIds() {
        return new int[]{IdRes.composeButton, IdRes.composeIcon};
    }

    @Override
    public void onDestroy(Context context) {
        topics = null;
        topicSource = null;
        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        KeyboardUtils.hideKeyboard(getContentView());
        super.onPause(context);
        NotificationCenter.removeObserver(this, "kt.scrollup");
        NotificationCenter.removeObserver(this, "kt.scrolldown");
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        NotificationCenter.addObserver(this, "kt.scrollup");
        NotificationCenter.addObserver(this, "kt.scrolldown");
    }

    @Override
    protected View createView(Context context) {
        View v = super.createView(context);
        scrollButton = (TextView) v.findViewById(IdRes.composeButton);
        scrollButton.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), AnimIds.slideIn);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (scrollButton != null) {
                    scrollButton.setEnabled(true);
                    scrollButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        scrollButton.startAnimation(anim);
        PageUtils.clearFocusOnScroll(listView);
        return v;
    }
    
    @Override
    protected boolean isTopLevel() {
        return true;
    }

    @Override
    protected void requestData() {
        this.requestTopics(categoryId);
    }

    @Override
    public void refresh() {
        KTLog.v("KTTopicListController", "TopicList refresh...");
        super.refresh();
        loadedCount = 0;
        requestToppedTopics(categoryId);
        onRefresh();
        
        KeyboardUtils.hideKeyboard(getContentView());
    }

    void showCategoryPicker(){
        Context context = this.getContext();
        ActivityMenu actionMenu = new ActivityMenu(context);
        final ArrayList<FeatureSwitch.TopicCategory> categories = FeatureSwitch.topicCategories;
        
        MenuItemImpl defaultItem = new MenuItemImpl(context);
        defaultItem.setItemId(0);
        defaultItem.setTitle(StringIds.allTopics);
        actionMenu.add(defaultItem);
        
        int checkedItem = 0;
        int item = 1;
        for( FeatureSwitch.TopicCategory category : categories ) {
            MenuItemImpl menuItem = new MenuItemImpl(context);
            menuItem.setItemId(category.id);
            menuItem.setTitle(category.name);
            actionMenu.add(menuItem);
            if( category.id == this.categoryId ) {
                checkedItem = item;
            }
            item++;
        }
        
        PopupMenuHelper.PopupParams popupParams = new PopupMenuHelper.PopupParams();
        popupParams.menu = actionMenu;
        popupParams.anchor = this.getInnerView();
        popupParams.checkedItem = checkedItem;
        popupParams.dismissCallback = new MenuPopup.Listener() {
            @Override
            public void onItemSelected(MenuPopup popup, MenuItem item) {
                int id = item.getItemId();
                selectCategory(id, (String) item.getTitle());
                TextView categorytitle = (TextView)getInnerView().findViewById(IdRes.header_title);
                categorytitle.setText(item.getTitle());
            }
            
            @Override
            public void onMenuDismissed(MenuPopup popup) {
            }
        };
        this.showPopupMenu(popupParams);
    }
}
