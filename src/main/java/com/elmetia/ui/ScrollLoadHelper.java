/*
 * Drives paged "load more" for an AdapterView and tracks how it scrolls. A Gallery triggers a load
 * when the selection comes within three items of the end. An AbsListView triggers one when fewer
 * than two items remain below the visible ones. In both cases requestLoadMore checks canLoadMore
 * and then calls LoadCallback.onLoadMore. The caller reports each fetched page through bindData,
 * which updates the shared PageState and clears the loading flag. The caller must call
 * onPageLoaded(true) first, because a new PageState is not ready. For lists, the helper also
 * forwards scrolling on/off to the ItemAdapter and posts a notification whenever the vertical
 * direction flips.
 */
package com.elmetia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.FriendListData;

public class ScrollLoadHelper {

    private AdapterView listView;
    /**
     * enabled gates loading as a whole. loading is true from requestLoadMore until the next
     * bindData, so only one request is outstanding at a time.
     */
    private boolean enabled = true;
    private boolean loading;
    private boolean scrolling;

    /**
     * state and initialState point to the same PageState from init until release clears both.
     */
    private PageState state;
    private PageState initialState;
    private LoadCallback listener;

    /**
     * With a null callback no listener is attached, so the helper never triggers loads.
     */
    public ScrollLoadHelper(AdapterView listView, LoadCallback callback) {
        super();
        this.listView = listView;
        this.listener = callback;
        init();
    }

    /**
     * The flag is forwarded to the list's ItemAdapter only when it actually changes, so repeated
     * touch or fling states send nothing.
     */
    private void setScrolling(AbsListView view, boolean scrolling) {
        if (this.scrolling != scrolling) {
            this.scrolling = scrolling;

            ItemAdapter adapter = ItemAdapter.from(view);
            if (null != adapter) {
                adapter.setScrolling(this.scrolling);
            }
        }
    }

    /**
     * Scroll-direction memory: the last first-visible position, the last screen y of the top
     * child, and the last direction posted.
     */
    private int lastFirstVisible = 0;
    private int lastChildTop = 0;
    private boolean lastScrollUp = false;

    private void notifyScrollDirection(boolean scrollUp) {
        if (scrollUp) {
            NotificationCenter.postNotification(new EventMessage("kt.scrollup"));
        } else {
            NotificationCenter.postNotification(new EventMessage("kt.scrolldown"));
        }
    }

    /**
     * True when the first visible position grows, or when the position is unchanged and the top
     * child has moved up on screen.
     */
    boolean scrollingUp = false;

    private synchronized void setLoading(boolean b) {
        loading = b;
    }

    private void init() {
        initialState = new PageState();
        state = initialState;
        attachScrollListener();
    }

    private void attachScrollListener() {
        if (listener == null) {
            return;
        }

        // The Gallery's existing selection listener is wrapped rather than replaced, so its
        // callbacks still run before the load check.
        if (listView instanceof Gallery) {
            final Gallery gallery = (Gallery) listView;
            final AdapterView.OnItemSelectedListener originalListener = gallery.getOnItemSelectedListener();
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (originalListener != null) {
                        originalListener.onItemSelected(parent, view, position, id);
                    }
                    // Example: with 10 items, selecting position 7 gives 10 - 7 = 3 and requests
                    // more. Position 6 gives 4 and does not.
                    if (gallery.getCount() - position <= 3) {
                        requestLoadMore();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (originalListener != null) {
                        originalListener.onNothingSelected(parent);
                    }
                }
            });
        } else if (listView instanceof AbsListView) {

            ((AbsListView) listView).setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Requires more than two items, with fewer than two beyond the last visible
                    // one. With 20 items, first 17 and 2 visible leaves 1, which loads. First 16
                    // leaves 2, which does not.
                    if (totalItemCount > 2 && totalItemCount - (firstVisibleItem + visibleItemCount) < 2) {
                        requestLoadMore();
                    }

                    if (listView.getChildCount() > 0) {
                        View topView = view.getChildAt(0);
                        int top = 0;
                        int arry[] = new int[2];
                        // The top child's screen y is used so that small moves within the same
                        // first item still show a direction.
                        topView.getLocationOnScreen(arry);
                        top = arry[1];

                        if (firstVisibleItem != lastFirstVisible) {
                            if (firstVisibleItem > lastFirstVisible) {
                                scrollingUp = true;
                            } else {
                                scrollingUp = false;
                            }
                            lastFirstVisible = firstVisibleItem;
                            lastChildTop = top;
                        } else {
                            // Equal tops keep the previous direction, so a pause does not flip it.
                            if (lastChildTop > top) {
                                scrollingUp = true;
                            } else if (lastChildTop < top) {
                                scrollingUp = false;
                            }

                            lastChildTop = top;
                        }
                        // At the very top of the list, scrollingUp is forced to false whatever the
                        // comparison gave.
                        if (firstVisibleItem == 0) {
                            scrollingUp = false;
                        }
                        // A notification is posted only on a change, so a long scroll one way
                        // sends one notification. For example, first visible going from 3 to 4
                        // flips to up and posts kt.scrollup once.
                        if (lastScrollUp != scrollingUp) {
                            lastScrollUp = scrollingUp;
                            notifyScrollDirection(scrollingUp);
                        }
                    }

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case SCROLL_STATE_TOUCH_SCROLL: {
                            setScrolling(view, true);
                            // Touch scrolling also clears focus from the list's children.
                            PageUtils.clearChildFocus((ViewGroup) view);
                            break;
                        }
                        case SCROLL_STATE_IDLE: {
                            setScrolling(view, false);

                            ItemAdapter adapter = ItemAdapter.from(view);
                            if (null != adapter) {
                                // The adapter is told when scrolling stops, after its scrolling
                                // flag has been cleared.
                                adapter.onScrollStopped();
                            }
                            break;
                        }
                        case SCROLL_STATE_FLING: {
                            setScrolling(view, true);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * loading is set before the callback runs, so a scroll event during onLoadMore is refused by
     * canLoadMore.
     */
    private void requestLoadMore() {
        if (canLoadMore()) {
            setLoading(true);
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    /**
     * Only an AbsListView's scroll listener is detached; a Gallery keeps its wrapped selection
     * listener. Every reference is cleared, including state, so getState returns null afterwards.
     */
    public void release() {
        if (listView instanceof AbsListView) {
            ((AbsListView) listView).setOnScrollListener(null);
        }
        listView = null;
        initialState = null;
        listener = null;
        state = null;
    }

    /**
     * set pageState from list data
     *
     * @param data       list data
     * @param limitCount default number of each fetch, if can't fetch enough data at a time, it's represent all data has been loaded.
     */
    public void bindData(FriendListData data, int limitCount) {
        if (data != null) {
            // Each non-null page increments the count. setLoadTime keeps only the first positive
            // time, so getLoadTime reports when the first page was loaded.
            state.increaseCount();
            state.setLoadTime(data.getTime());
            state.requesting = false;
            boolean finished = false;

            int listCount = data.getTotal();
            int currentData = data.getItemCount();
            // Done when the list is empty, the page is empty, or the page is shorter than the
            // limit. With limit 20, a page of 19 counts as finished.
            if (listCount == 0 || currentData == 0 || currentData < limitCount) {
                finished = true;
            }
            if (finished) {
                state.markFinished();
            }
            if (listener != null) {
                // The second argument is true when this page had no items.
                listener.onPageStateChanged(finished, currentData == 0);
            }
        } else {
            // A null result only stamps lastActionTime, which makes isRecent block further loads
            // for one second. The finished flag is left as it was.
            state.touch();
        }
        // loading is cleared on both paths, so a null result does not leave loading stuck.
        setLoading(false);
    }

    synchronized public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Must be called with true before any load-more can happen, because PageState.ready starts
     * false. Passing false changes nothing.
     */
    public void onPageLoaded(boolean loaded) {
        if (loaded) {
            state.ready = true;
            state.requesting = false;
        }
    }


    public boolean canLoadMore() {

        if (!enabled) {
            return false;
        }
        // Refused while a load is pending, after the last page, within a second of a null result,
        // or before the page is ready.
        if (loading || state.finished || state.isRecent() || !state.ready) {
            return false;
        }

        return true;
    }

    public PageState getState() {
        return state;
    }

    /**
     * Returns a fresh PageState without installing it, so getState and canLoadMore still use the
     * current one.
     */
    public PageState newState() {
        return new PageState();
    }

    /**
     * Its fields change only through the helper's methods or through reset.
     */
    public class PageState {

        private int count = 0;

        private long loadTime;

        private boolean finished;
        private boolean ready;

        private boolean requesting;
        private long lastActionTime;

        private void setLoadTime(long t) {
            if (loadTime <= 0) {
                loadTime = t;
            }
        }

        private void increaseCount() {
            count++;
        }

        private void markFinished() {
            finished = true;
        }

        private void touch() {
            lastActionTime = System.currentTimeMillis();
        }

        private boolean isRecent() {
            // While lastActionTime is still 0 this is false, so it blocks loads only after touch
            // has run.
            return System.currentTimeMillis() - lastActionTime < 1000;
        }

        public int getCount() {
            return count;
        }

        public long getLoadTime() {
            return loadTime;
        }

        /**
         * ready and lastActionTime are left alone, so a reset state can load again at once unless
         * it was touched within the last second.
         */
        public void reset() {
            count = 0;
            loadTime = 0;
            finished = false;
        }
    }

    public interface LoadCallback {

        public void onLoadMore();

        /**
         * @param finished whether all data has been loaded
         * @param empty    true when the last fetch returned no items
         */
        public void onPageStateChanged(boolean finished, boolean empty);
    }
}
