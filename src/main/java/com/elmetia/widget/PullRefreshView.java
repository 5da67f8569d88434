/*
 * Watches touches without consuming them, so the wrapped list still scrolls. A pull counts when
 * the gesture starts at the top and ends far enough below. refreshing then stays true, blocking
 * further refreshes, until onRefreshComplete.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Wraps a list: pulling down while the list is at its top asks the listener to refresh; the
 * owner calls onRefreshComplete when the data has arrived.
 */
public class PullRefreshView extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_DISTANCE_DP = 60;

	private OnRefreshListener listener;
	private boolean refreshing;
	/**
	 * Y of a down that started at the top, or -1 when none did.
	 */
	private float downY = -1;

	public PullRefreshView(Context context) {
		super(context);
	}

	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	private boolean atTop() {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		if (child instanceof AbsListView) {
			AbsListView list = (AbsListView) child;
			// An empty list counts as at its top; otherwise the first item must be visible and not
			// scrolled above the top padding.
			return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		return child == null || child.getScrollY() == 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// Converted from dp to pixels, so at density 2 the finger must move down more than 120
			// px.
			float pull = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			if (downY >= 0 && ev.getY() - downY > pull && !refreshing && listener != null) {
				refreshing = true;
				listener.onRefresh();
			}
			downY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
