/*
 * Base for list screens that load pages on scroll and show a footer row for loading or end-of-list
 * text. bindList attaches a ScrollLoadHelper whose callbacks send load-more requests to onLoadMore
 * and finished or empty changes to showFooterState. Subclasses implement requestData and
 * getListView and report each response through applyData, which passes the data and page size back
 * to the helper. onRefresh resets paging before requesting, while onLoadMore shows the loading
 * footer first. cancelRequests disables the helper until the next applyData enables it again.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.controller.BaseViewController;
import com.elmetia.model.FriendListData;
import com.elmetia.res.R;
import com.elmetia.ui.ScrollLoadHelper;

import java.util.HashMap;

/**
 * 封装了ScrollLoadHelper和底部加载状态的页面
 */
public abstract class ListPage extends BaseViewController {

    /**
     * Null until bindList runs and again after onDestroy; the accessors that check it return 0 or
     * do nothing while it is null.
     */
    protected ScrollLoadHelper scrollLoader;

    /**
     * Records whether footerView is attached to the list, so it is added at most once.
     */
    private boolean footerAdded = false;

    private View footerView;

    public ListPage(Context context, Intent pageData) {
        super(context, pageData);
    }

    public ListPage(Context context, Intent pageData, HashMap<String, Object> args) {
        super(context, pageData, args);
    }

    /**
     * Inflated once and reused for every state; the context must be an Activity for the cast to
     * hold.
     */
    private View getFooterView() {
        if (footerView == null) {
            footerView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_footer, null);
        }
        return footerView;
    }

    /**
     * Hook run by onLoadMore after the loading footer is shown and before requestData.
     */
    protected void beforeLoadMore() {
    }

    /**
     * Both read the helper's page state and return 0 before bindList; the load time serves as the
     * cursor for the next page.
     */
    protected int getTotalCount() {
        return scrollLoader != null ? scrollLoader.getState().getCount() : 0;
    }

    protected long getNextCursor() {
        return scrollLoader != null ? scrollLoader.getState().getLoadTime() : 0;
    }

    protected void resetPaging() {
        if (scrollLoader != null) {
            scrollLoader.getState().reset();
        }
    }

    /**
     * Unlike the accessors above this does not check for null, so bindList must have run first.
     */
    protected ScrollLoadHelper.PageState getLoader() {
        return scrollLoader.getState();
    }

    protected void bindList(AdapterView list) {
        scrollLoader = new ScrollLoadHelper(list, new ScrollLoadHelper.LoadCallback() {

            @Override
            public void onLoadMore() {
                ListPage.this.onLoadMore();
            }

            @Override
            public void onPageStateChanged(boolean finished, boolean empty) {
                // Unfinished lists hide the footer; finished ones show state 3 when empty and
                // state 2 otherwise.
                if (!finished) {
                    showFooterState(0);
                } else {
                    showFooterState(empty ? 3 : 2);
                }
            }
        });
    }

    /**
     * @param isError  the request failed (data is null then)
     * @param pageSize the number of items asked for; a shorter page is the last one
     */
    protected void applyData(FriendListData data, boolean isError, int pageSize) {
        // Turns loading back on after cancelRequests turned it off.
        if (scrollLoader != null) {
            scrollLoader.setEnabled(true);
        }
        // A failed request hides the footer before the helper is told the load did not succeed.
        if (isError) {
            showFooterState(0);
        }
        if (scrollLoader != null) {
            scrollLoader.bindData(data, pageSize);
            scrollLoader.onPageLoaded(!isError);
        }
    }

    @Override
    public void onDestroy(Context context) {
        // Releases the helper and drops the footer so neither outlives the page.
        if (scrollLoader != null) {
            scrollLoader.release();
            scrollLoader = null;
        }
        if (footerView != null) {
            footerView.setOnClickListener(null);
            footerView = null;
        }
        super.onDestroy(context);
    }

    protected boolean isEmptyPage(int total) {
        return total <= 0;
    }

    /**
     * States: 0 hides the footer, 1 shows loading, 2 and 3 show the text from getFooterTextIds
     * indices 0 and 1. footerAdded keeps the footer from being added twice.
     */
    protected void showFooterState(int state) {
        // Without a list there is nothing to show, so every state does nothing.
        ListView list = getListView();
        if (list == null)
            return;
        View footer = getFooterView();
        View progress = footer.findViewById(R.id.footer_progress);
        TextView message = (TextView) footer.findViewById(R.id.footer_message);
        switch (state) {
            case 0:
                progress.setVisibility(View.GONE);
                // Removal is tried only once the adapter is the HeaderViewListAdapter that
                // ListView wraps around its adapter when headers or footers are present.
                if (list != null && list.getAdapter() instanceof HeaderViewListAdapter) {
                    View idleFooter = getFooterView();
                    idleFooter.findViewById(R.id.footer_progress).setVisibility(View.GONE);
                    list.removeFooterView(idleFooter);
                }
                footerAdded = false;
                break;
            case 1:
                if (!footerAdded) {
                    list.addFooterView(footer);
                    footerAdded = true;
                }
                progress.setVisibility(View.VISIBLE);
                message.setVisibility(View.GONE);
                break;
            case 2:
                // With the default text ids of {0, 0}, both text states remove the footer instead
                // of showing it.
                int[] footerTextIds = getFooterTextIds();
                if (footerTextIds[0] > 0) {
                    if (!footerAdded) {
                        list.addFooterView(footer);
                        footerAdded = true;
                    }
                    progress.setVisibility(View.GONE);
                    message.setVisibility(View.VISIBLE);
                    message.setText(footerTextIds[0]);
                } else {
                    if (footerAdded) {
                        if (list != null && list.getAdapter() instanceof HeaderViewListAdapter) {
                            list.removeFooterView(footer);
                        }
                        footerAdded = false;
                    }
                }
                break;
            case 3:
                int[] footerIds = getFooterTextIds();
                if (footerIds[1] > 0) {
                    if (!footerAdded) {
                        list.addFooterView(footer);
                        footerAdded = true;
                    }
                    progress.setVisibility(View.GONE);
                    message.setVisibility(View.VISIBLE);
                    message.setText(footerIds[1]);
                } else {
                    if (footerAdded) {
                        list.removeFooterView(footer);
                        footerAdded = false;
                    }
                }
                break;
        }
    }
    
    /**
     * 底部文字的默认实现，子类可以覆盖
     * @return int[]  [状态2时底部显示的文字资源ID，状态3时底部显示的文字资源ID]，0表示不显示
     */
    protected int[] getFooterTextIds() {
        // 0 in either slot means no text for that state.
        return new int[]{0,0};
    }

    protected abstract void requestData();

    @Override
    public void cancelRequests() {
        if (scrollLoader != null) {
            scrollLoader.setEnabled(false);
        }
    }

    protected abstract ListView getListView();

    public void onRefresh() {
        // The footer is hidden and paging reset before the first page is requested again.
        showFooterState(0);
        if (scrollLoader != null) {
            scrollLoader.getState().reset();
        }
        requestData();
    }

    protected void onLoadMore() {
        showFooterState(1);
        beforeLoadMore();
        requestData();
    }

}
