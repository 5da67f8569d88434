/*
 * Shows hot keywords in a two-column grid and the stored search history in a list, and opens
 * SearchResultPage for whatever keyword the user picks or types. The keyword field is shared
 * state: the header's text watcher, the editor action, grid and list taps and suggestion picks all
 * set it or read it before openSearchResults sends it on. onViewCreated loads history from
 * SearchHistory2 and calls requestData. requestData fetches the hot keywords and then rebuilds the
 * history list, and onResume repeats the load after a pause. The fromSuggestion flag stops a
 * picked suggestion, written back into the field, from opening the suggestion popup again.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.cell.TextItemView;
import com.elmetia.cell.TextLineCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.model.SearchHint;
import com.elmetia.model.SearchSuggestion;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.community.api.TopicApi;
import com.elmetia.widget.ConfirmDialog;
import com.elmetia.widget.menu.MenuPopup;
import com.elmetia.widget.menu.MenuPopup.Listener;

import java.util.ArrayList;

/**
 * The class responsible for displaying searching history and hot searching
 * keywords <br>
 * <br>
 * 显示搜索历史和搜索热词的类 <br>
 */
public class SearchHistoryPage extends ListPage implements OnItemActionListener {
    private TextView titleView;
    private TextView historyTitle;
    private GridView tagGrid;
    private TextView hintView;
    private TextView clearHistoryButton;
    private ListView historyList;
    /**
     * Created empty in onViewCreated; setHistoryItems later gives the list a new adapter and
     * leaves this field unchanged.
     */
    ItemAdapter historyAdapter;
    private ArrayList<BaseCell> historyItems;
    private ArrayList<SearchSuggestion> searchHistory;
    private String keyword;
    /**
     * Set by onPause and consumed by onResume, so history and hot keywords are reloaded only when
     * the page comes back after being paused.
     */
    private boolean needsRefresh;
    /**
     * When true, onRefresh ends the pull gesture without reloading; setHistoryItems clears it.
     */
    private boolean pendingReload;
    private boolean fromSuggestion;

    public SearchHistoryPage(Context context, Intent intent) {
        super(context, intent);
    }

    private void clearHistory() {
        // historyItems is the list backing the current adapter, so emptying it in place and then
        // refreshing clears the rows without a new adapter. Before the first requestData callback
        // historyItems is null, and clearItems treats that as empty.
        ItemAdapter adapter = ItemAdapter.from(historyList);
        clearItems(historyItems);
        SearchHistory2.clearHistory(getActivityContext());
        adapter.refresh();
    }

    private void showResults(ArrayList<ItemModel> models) {
        if (models.size() > 0) {
            // An empty result hides both the grid and its title; the views are not shown again in
            // the shown code.
            bindTagGrid(models);
        } else {
            historyTitle.setVisibility(View.GONE);
            tagGrid.setVisibility(View.GONE);
        }
    }

    private void bindTagGrid(ArrayList<ItemModel> items) {
        // Every model must be a SearchHint. A null or empty list still gets an adapter, built with
        // a null cell list.
        int itemCount = null == items ? 0 : items.size();
        ArrayList<BaseCell> cellItems = null;

        if (itemCount > 0) {
            cellItems = new ArrayList<BaseCell>();
            for (int i = 0; i < itemCount; i++) {
                String keyword = ((SearchHint) items.get(i)).getKeyword();
                // Each cell gets its position, so the grid index travels with the keyword.
                cellItems.add(new TextLineCell(this, keyword, i));
            }
        }
        tagGrid.setNumColumns(2);
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), tagGrid, cellItems);
        tagGrid.setAdapter(adapter);
    }

    /**
     * Walks the stored list from its end, so the last stored entry is shown first. For example,
     * stored [a, b, c] gives rows c, b, a. A null list gives an empty result.
     */
    private ArrayList<BaseCell> buildHistoryItems(ArrayList<SearchSuggestion> historyItems) {
        int count = null == historyItems ? 0 : historyItems.size();
        ArrayList<BaseCell> cellItems = new ArrayList<BaseCell>();
        for (int i = count - 1; i >= 0; i--) {
            cellItems.add(new TextItemView(this, historyItems.get(i).text));
        }
        return cellItems;
    }

    private void setHistoryItems(ArrayList<BaseCell> items) {
        pendingReload = false;
        // Looks the list up again by id and gives it a new adapter, so historyItems and the
        // adapter always hold the same list; clearHistory depends on that.
        ListView list = (ListView) getContentView().findViewById(IdRes.searchHistoryList);
        historyItems = items;
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), list, historyItems);
        list.setAdapter(adapter);
        adapter.refresh();

    }

    private void clearItems(ArrayList<BaseCell> items) {
        int count = null == items ? 0 : items.size();
        // Removes from the end backwards, so no remaining element shifts before it is removed;
        // null counts as empty.
        for (int i = count - 1; i >= 0; i--) {
            items.remove(i);
        }
    }

    private void confirmClearHistory(final Context context) {
        // The context must be an Activity, since the dialog and its strings come from it.
        Activity activity = (Activity) context;
        ConfirmDialog dialog = new ConfirmDialog(activity, LayoutIds.confirmDialog);
        dialog.setMessage(activity.getString(StringIds.KTPStringIdClearAllData));
        dialog.setNegativeButton(activity.getString(StringIds.KTPStringIdCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Confirming wipes both the rows on screen and the saved history, then hides the footer
        // button with INVISIBLE, which keeps its space in the footer.
        dialog.setPositiveButton(activity.getString(StringIds.KTPStringIdConfirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearHistory();
                clearHistoryButton.setVisibility(View.INVISIBLE);
            }
        });
        dialog.show();
    }

    @Override
    protected View createHeaderView(final Context context) {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showBackButton = true;
        dialogOptions.textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                String text = editable.toString();
                // An empty field leaves keyword at its last value, so clearing the text does not
                // clear the keyword.
                if (!TextUtils.isEmpty(text)) {
                    keyword = text.trim();
                }
                if (!fromSuggestion) {
                    // Suggestion pick flow: fromSuggestion is set, then replace makes this watcher
                    // run again. That nested run sees the flag, skips the popup, resets the flag
                    // and stores the trimmed text. After that the untrimmed title is stored as the
                    // keyword and the results page opens.
                    TopicActions.showSearchSuggestions(getInnerView(), SearchHistoryPage.this, text, new Listener() {
                        @Override
                        public void onItemSelected(MenuPopup popup, MenuItem item) {
                            fromSuggestion = true;
                            String itemText = (String) item.getTitle();
                            // Replaces the whole text of the field with the
                            // picked suggestion, then opens the results page.
                            editable.replace(0, editable.length(), itemText);
                            keyword = itemText;
                            openSearchResults();
                        }

                        @Override
                        public void onMenuDismissed(MenuPopup popup) {
                        }
                    });
                }
                // Reset on every pass, so only the single change that a suggestion pick causes
                // skips the popup.
                fromSuggestion = false;
            }

            @Override
            public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
            }

            @Override
            public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
            }
        };
        dialogOptions.inputClickListener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Gives the field focus but keeps the soft keyboard closed.
                v.requestFocus();
                closeKeyboardOf(v);
            }
        };

        dialogOptions.editorActionListener = new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String text = v.getText().toString().trim();
                        // Checks the trimmed field text, but openSearchResults sends the keyword
                        // field that the watcher set.
                        if (!TextUtils.isEmpty(text)) {
                            openSearchResults();
                        }
                        break;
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
        Activity activity = (Activity) getActivityContext();
        titleView = (TextView) contentView.findViewById(IdRes.searchTitle);
        // The layout may have no title view, so a missing one is skipped.
        if (null != titleView) {
            titleView.setVisibility(View.GONE);
        }
        historyTitle = (TextView) contentView.findViewById(IdRes.hotKeywordsTitle);
        tagGrid = (GridView) contentView.findViewById(IdRes.hotKeywordsGrid);
        hintView = (TextView) contentView.findViewById(IdRes.searchHistoryTitle);
        // The history heading is hidden until stored history is found.
        hintView.setVisibility(View.INVISIBLE);

        historyList = (ListView) getContentView().findViewById(IdRes.searchHistoryList);
        searchHistory = SearchHistory2.loadHistory(context);
        historyAdapter = new ItemAdapter(context, historyList, null);

        View footer = activity.getLayoutInflater().inflate(LayoutIds.searchHistoryFooter, null);
        clearHistoryButton = (TextView) footer.findViewById(IdRes.clearHistoryButton);
        clearHistoryButton.setText(StringIds.KTPStringIdClearSearchHistory);
        clearHistoryButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                confirmClearHistory(context);
            }
        });
        // The footer is added before setAdapter, as older ListView versions require.
        historyList.addFooterView(footer);
        int historyCount = searchHistory.size();
        // With no stored history the clear button is hidden; onResume can show it again.
        if (historyCount > 0) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            clearHistoryButton.setVisibility(View.INVISIBLE);
        }

        historyList.setAdapter(historyAdapter);
        // The loading view is shown here and cancelled in the requestData callback.
        scheduleLoadingDefault();
        requestData();
    }

    @Override
    public void onButtonClick(View v) {

    }

    @Override
    public void onItemAction(BaseCell item, int action, Object params) {
        switch (action) {
            // Actions 1 and 2 both carry the keyword as params, and its string form becomes the
            // keyword; params must not be null.
            case 1:
            case 2:
                keyword = params.toString();
                openSearchResults();
                break;

            default:
                break;
        }

    }

    @Override
    protected int[] getClickableIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.searchHistoryPage;
    }

    @Override
    public void onDestroy(final Context context) {
        // The grid adapter is detached and the grid reference dropped before the superclass
        // teardown.
        historyItems = null;
        if (tagGrid != null) {
            tagGrid.setAdapter(null);
            tagGrid = null;
        }
        super.onDestroy(context);
    }

    @Override
    public void onBackPressed(final Context context) {
        // Back is handled by resumePage instead of the superclass method.
        resumePage(context);
    }

    @Override
    public void onPause(final Context context) {
        super.onPause(context);
        needsRefresh = true;
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] { IdRes.searchHistoryList };
    }

    /**
     * 刷新界面<br>
     *
     * <br>
     */
    @Override
    public void onResume(final Context context) {
        super.onResume(context);
        if (needsRefresh) {
            needsRefresh = false;
            searchHistory = SearchHistory2.loadHistory(context);
            if (searchHistory != null && searchHistory.size() > 0) {
                // Only shows the clear button again. An empty history here leaves it as it was,
                // and requestData rebuilds the rows either way.
                if (!clearHistoryButton.isShown()) {
                    clearHistoryButton.setVisibility(View.VISIBLE);
                }
            }
            requestData();
        }
    }

    @Override
    protected void requestData() {
        // Requests up to "10" hot keywords, passed as a string. The history list is rebuilt
        // whether or not this request succeeds. On failure the error is shown and the existing
        // content is revealed.
        addRequestTag(TopicApi.getHotKeywords("10", new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(final KTNetRequest request, final boolean isSuccess,
                    final Object responseObj, final Object userData) {
                cancelLoading();
                if (isSuccess) {
                    FriendListData data = (FriendListData) responseObj;
                    ArrayList<ItemModel> models = data.getItems();
                    showResults(models);
                    setHistoryItems(buildHistoryItems(searchHistory));
                    showContent();
                } else {
                    KTError error = (KTError) userData;
                    StringUtils.showToast(error.description);
                    setHistoryItems(buildHistoryItems(searchHistory));
                    revealContent();
                }
            }
        }));
    }

    @Override
    public void onRefresh() {
        // While a reload is pending the pull gesture is ended at once, so no second request
        // starts.
        if (!pendingReload) {
            super.onRefresh();
        } else {
            getPullRefreshView().onRefreshComplete();
        }
    }

    @Override
    protected ListView getListView() {
        // Returns null, so this page names no ListView to the superclass.
        return null;
    }

    public void openSearchResults() {
        Intent intent = new Intent();
        // SearchResultPage reads this "keyword" extra in its constructor; a null keyword is passed
        // through unchanged.
        intent.putExtra("keyword", keyword);
        SearchResultPage p = new SearchResultPage(AppContext.getContext(), intent, null);
        openControllerFrom(AppContext.getContext(), p);
    }
}
