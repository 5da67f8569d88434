/*
 * Runs a paged topic search for a keyword and shows topic and promotion cells below a header that
 * shows the total. requestSearch sends the query with the current offset and a page size of 15,
 * updates the header, and passes the items to loadTopicSummaries. That method fetches state for
 * the returned topics, applies it to them, and only then calls showResultItems, which replaces the
 * list for a first page and appends for later pages. The keyword comes from the "keyword" extra
 * and can be edited in the header. Each search saves it to SearchHistory2. createContentView must
 * run before onViewCreated, because setupAdapter uses the listView it sets.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.cell.PromotionCell;
import com.elmetia.cell.TopicCell;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.model.FeedItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.model.PromotionData;
import com.elmetia.model.SearchSuggestion;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.community.api.TopicApi;
import com.elmetia.widget.menu.MenuPopup;
import com.elmetia.widget.menu.MenuPopup.Listener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * KTTopicSearchWindow <br>
 * The class responsible for displaying topic searching results <br>
 * <br>
 * 主题搜索结果界面，显示搜索结果的类 <br>
 * <br>
 */
public class SearchResultPage extends TopicListBase implements OnItemActionListener {
    private String keyword;
    /**
     * The list owned by the current adapter; appended pages are added to it in place.
     */
    private ArrayList<BaseCell> resultItems;
    private TextView resultCountView;
    private boolean fromSuggestion;
    /**
     * Static, so it is shared by all instances and passed as the page number of every search.
     */
    public static int currentPage = 0;

    public SearchResultPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        keyword = intent.getStringExtra("keyword");
    }

    /**
     * convert item models into cell items to be adapted by the list view<br>
     * <br>
     * 转换数据模型为针对各个list view适配的cell item<br>
     *
     */
    private ArrayList<BaseCell> buildResultItems(ArrayList<ItemModel> items) {
        // Each model must be a FeedItem. Items that are neither Topic nor PromotionData are
        // skipped, so the result can be shorter than the input. Promotion cells keep their index
        // in the input list.
        int itemCount = null == items ? 0 : items.size();
        ArrayList<BaseCell> cellItems = new ArrayList<BaseCell>();
        for (int i = 0; i < itemCount; i++) {
            FeedItem feedItem = (FeedItem) items.get(i);
            if (feedItem.item instanceof Topic) {
                cellItems.add(new TopicCell(this, (Topic) feedItem.item));
            } else if (feedItem.item instanceof PromotionData) {
                cellItems.add(new PromotionCell((PromotionData) feedItem.item, this, i));
            }
        }
        return cellItems;
    }

    /**
     * Load the state data of the topics in the search result, apply it to
     * the topics and then show the search result<br>
     *
     */
    private void loadTopicSummaries(final ArrayList<ItemModel> items, final int offset) {
        int itemCount = null == items ? 0 : items.size();

        // With nothing returned the empty list is shown at once, which for a first page clears old
        // results.
        if (itemCount == 0) {
            showResultItems(buildResultItems(items), offset);
        } else {
            String topicIds = "";
            for (int i = 0; i < itemCount; i++) {
                FeedItem feedItem = (FeedItem) items.get(i);
                if (feedItem.item instanceof Topic) {
                    // Builds a comma-joined id list; topics 12 and 34 give "12,34,", and the
                    // trailing comma is cut below to give "12,34". With promotions only, the
                    // string stays empty and is still sent.
                    topicIds += ((Topic) feedItem.item).topicId + ",";
                }
            }

            final int count = itemCount;
            topicIds = (topicIds.length() > 0) ? topicIds.substring(0, topicIds.length() - 1) : topicIds;
            addRequestTag(TopicApi.getTopicSummaries(topicIds, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(final KTNetRequest request, final boolean isSuccess,
                        final Object responseObj, final Object userData) {
                    cancelLoading();
                    if (isSuccess) {
                        FriendListData data = (FriendListData) responseObj;
                        if (data != null) {
                            ArrayList<ItemModel> stateItems = data.getItems();

                            // For each topic the state list is searched in order, and only the
                            // first state with a matching topicId is applied. Topics with no match
                            // keep their search data.
                            for (int i = 0; i < count; i++) {
                                FeedItem feedItem = (FeedItem) items.get(i);
                                if (feedItem.item instanceof Topic) {
                                    Topic topic = (Topic) feedItem.item;
                                    int stateCount = ((null == stateItems) ? 0 : stateItems.size());
                                    for (int j = 0; j < stateCount; j++) {
                                        if (topic.topicId == ((Topic.TopicState) stateItems.get(j)).topicId) {
                                            ((Topic.TopicState) stateItems.get(j)).applyTo(topic);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Rendering happens only after the state is applied, and a null
                            // response shows no rows at all.
                            showResultItems(buildResultItems(items), offset);
                        }
                        showContent();
                    } else {
                        KTError error = (KTError) userData;
                        KTLog.d("KTTopicSearchController", "topicSummaries failed, errorCode = " + error.code);
                        StringUtils.showToast(error.description);
                        // On failure the search items are not shown; only the error toast appears.
                        revealContent();
                    }
                }
            }));
        }
    }

    private void setupAdapter(final View contentView) {
        // set adapter
        Activity acti = (Activity) getActivityContext();
        // Starts with an empty adapter; showResultItems replaces or fills it once results arrive.
        ItemAdapter adapter = new ItemAdapter(acti, listView, null);
        listView.setAdapter(adapter);
    }

    /**
     * Show the search result
     */
    private void showResultItems(ArrayList<BaseCell> items, int offset) {
        if (listView != null) {
            // isEmptyPage on the request's starting offset decides between replacing and
            // appending.
            if (isEmptyPage(offset)) {
                resultItems = items;
                ItemAdapter adapter = new ItemAdapter(getActivityContext(), listView, resultItems);
                listView.setAdapter(adapter);

            } else {
                // Appending relies on resultItems still holding the list from a first-page render.
                // Each cell is attached to the existing adapter before it is added, and one
                // refresh follows.
                ItemAdapter adapter = ItemAdapter.from(listView);
                int itemCount = null == items ? 0 : items.size();

                for (int i = 0; i < itemCount; i++) {
                    BaseCell item = items.get(i);
                    item.attachAdapter(adapter);
                    resultItems.add(item);
                }
                adapter.refresh();
            }

        }
    }

    private void requestSearch(final int page) {
        // The offset is captured before the request, so the callback adds items at the position
        // where this request began, even if the count changes meanwhile.
        final int offset = getTotalCount();
        long nextCursor = getNextCursor();
        scheduleLoadingDefault();
        addRequestTag(TopicApi.searchTopics(page, keyword, offset, 15, nextCursor,
                new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest request, final boolean isSuccess,
                            final Object responseObj, final Object userData) {
                        // The pull-refresh gesture and the loading view are both ended first,
                        // whatever the outcome.
                        getPullRefreshView().onRefreshComplete();
                        cancelLoading();
                        FriendListData data = null;
                        if (isSuccess) {
                            data = (FriendListData) responseObj;
                            if (data != null) {
                                ArrayList<ItemModel> items = data.getItems();
                                // The count header is shown only when this page returned items,
                                // and it shows the server total, not the page size.
                                if (items.size() > 0) {
                                    if (resultCountView.getVisibility() == View.GONE) {
                                        resultCountView.setVisibility(View.VISIBLE);
                                    }
                                    String countHint = getActivityContext().getString(StringIds.KTPStringIdTopicSearchHint);
                                    resultCountView.setText(StringUtils.format(countHint, new Object[] { data.getTotal() }));
                                } else {
                                    resultCountView.setVisibility(View.GONE);
                                }
                                loadTopicSummaries(items, offset);
                                SearchSuggestion history = new SearchSuggestion();
                                history.text = keyword;
                                // The keyword is saved on every successful search, so repeated
                                // searches save it again.
                                SearchHistory2.saveKeyword(getActivityContext(), history);
                            }
                            showContent();
                        } else {
                            // The error toast is skipped when the keyword is empty, but the
                            // content is revealed in both cases.
                            if (!TextUtils.isEmpty(keyword)) {
                                resultCountView.setVisibility(View.GONE);
                                KTError error = (KTError) userData;
                                KTLog.d("KTTopicSearchController", "postSearch failed, errorCode = " + error.code);
                                StringUtils.showToast(error.description);
                            }
                            revealContent();
                        }
                        // Gets the response, null on failure or an empty body, with a failure flag
                        // and the page size of 15.
                        applyData(data, !isSuccess, 15);
                    }
                }));
    }

    @Override
    protected View createHeaderView(final Context context) {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showBackButton = true;
        dialogOptions.inputText = keyword;
        dialogOptions.textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence text, final int arg1, final int arg2, final int arg3) {
            }

            @Override
            public void beforeTextChanged(final CharSequence text, final int arg1, final int arg2, final int arg3) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                String text = editable.toString();
                if (!TextUtils.isEmpty(text)) {
                    keyword = text.trim();
                } else {
                    // Unlike SearchHistoryPage, an empty field clears the keyword, so the search
                    // action then does nothing.
                    keyword = "";
                }
                if (!fromSuggestion) {
                    TopicActions.showSearchSuggestions(getInnerView(), SearchResultPage.this, text, new Listener() {
                        @Override
                        public void onItemSelected(MenuPopup popup, MenuItem item) {
                            // The flag makes the watcher's nested run, caused by replace, skip the
                            // popup; that run also resets the flag.
                            fromSuggestion = true;
                            String itemText = (String) item.getTitle();
                            editable.replace(0, editable.length(), itemText);
                            keyword = itemText;
                            // A picked suggestion runs a fresh search: the keyboard is closed, the
                            // keyword is saved, and paging is reset so the results start from the
                            // first page.
                            if (!TextUtils.isEmpty(keyword)) {
                                dismissKeyboard();
                                scheduleLoadingDefault();
                                SearchSuggestion history = new SearchSuggestion();
                                history.text = keyword;
                                SearchHistory2.saveKeyword(context, history);
                                resetPaging();
                                requestSearch(currentPage);
                            }
                        }

                        @Override
                        public void onMenuDismissed(MenuPopup popup) {
                        }
                    });
                }
                fromSuggestion = false;
            }
        };
        dialogOptions.inputClickListener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
            }
        };
        dialogOptions.editorActionListener = new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        KTLog.i("KTTopicSearchController", "aa searchResult strSearch====" + keyword);
                        // Uses the keyword from the watcher rather than the field text, and runs
                        // the same steps as a suggestion pick.
                        if (!TextUtils.isEmpty(keyword)) {
                            dismissKeyboard();
                            scheduleLoadingDefault();
                            SearchSuggestion history = new SearchSuggestion();
                            history.text = keyword;
                            SearchHistory2.saveKeyword(context, history);
                            resetPaging();
                            requestSearch(currentPage);
                        }
                        break;
                    default:
                }
                // Returning false leaves the action unconsumed, so default editor handling still
                // runs.
                return false;
            }
        };
        return DialogViews.buildView(context, this, dialogOptions);
    }

    @Override
    protected void onViewCreated(final Context context, final View contentView) {
        super.onViewCreated(context, contentView);
        setupAdapter(contentView);
        scheduleLoadingDefault();
        // The first search starts through onRefresh, which here also hides the keyboard.
        onRefresh();
    }

    @Override
    public void onButtonClick(final View v) {

    }

    @Override
    public int[] getClickableIds() {
        return new int[] { IdRes.searchTitle, IdRes.searchAction };
    }

    /**
     * clean up the result items <br>
     *
     */
    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        resultItems = null;
    }

    /**
     * hide keyboard<br>
     *
     */
    @Override
    public void onPause(final Context context) {
        // The keyboard is hidden before the superclass pauses the page.
        KeyboardUtils.hideKeyboard(getContentView());
        super.onPause(context);
    }

    @Override
    public void onResume(final Context context) {
        super.onResume(context);
    }

    @Override
    protected View createContentView(final Context context) {
        Activity acti = (Activity) getActivityContext();
        View contentView = super.createContentView(context);
        // setupAdapter, called from onViewCreated, depends on listView being set here.
        listView = (ListView) contentView.findViewById(IdRes.topicList);
        // The count header is added here, before setupAdapter gives the list its adapter. It
        // starts as inflated and is hidden or shown per search.
        View headerView = acti.getLayoutInflater().inflate(LayoutIds.searchResultHeader, null);
        resultCountView = (TextView) headerView.findViewById(IdRes.searchResultCount);
        listView.addHeaderView(headerView);
        PageUtils.clearFocusOnScroll(listView);
        return contentView;
    }

    @Override
    protected void requestData() {
        // Every reload searches with the shared currentPage and the offset of the rows already
        // loaded.
        requestSearch(currentPage);
    }

    @Override
    public void onRefresh() {
        KTLog.v("KTTopicSearchController", "TopicList refresh...");
        super.onRefresh();
        // Hidden after the superclass refresh, so a pull or the first load also closes the
        // keyboard.
        KeyboardUtils.hideKeyboard(getContentView());
    }
}
