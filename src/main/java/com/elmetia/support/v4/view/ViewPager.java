/*
 * A horizontal pager that keeps one object per page in items, for the current position and its two
 * neighbours only. populate builds that window from the adapter, and onLayout places each child by
 * its distance from currentItem, shifted by dragOffset. The GestureDetector turns horizontal
 * scrolls into dragOffset. On touch up or cancel, onTouchEvent either snaps back or calls
 * setCurrentItem, which moves the window and notifies the listener. The listener gets scroll state
 * 1 when a drag starts and 0 when it ends.
 */
package com.elmetia.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one page at a time; the user swipes to the next or previous page. Pages next to the
 * current one are kept, others are destroyed.
 */
public class ViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter adapter;
	private int currentItem;
	/**
	 * Pixel shift applied to every page while dragging; it goes negative as the finger moves left,
	 * toward the next page.
	 */
	private int dragOffset;
	private OnPageChangeListener listener;
	/**
	 * Maps a position to its adapter object; it holds only positions within one of currentItem.
	 */
	private final SparseArray<Object> items = new SparseArray<Object>();
	private final GestureDetector gestures;
	/**
	 * Set once a scroll turns out mainly horizontal; cleared on up or cancel.
	 */
	private boolean dragging;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Only a mainly horizontal scroll starts a drag. Until then onInterceptTouchEvent
				// returns false, so vertical scrolls still reach the child views.
				if (!dragging && Math.abs(dx) > Math.abs(dy)) {
					dragging = true;
					if (listener != null) {
						listener.onPageScrollStateChanged(1);
					}
				}
				if (dragging) {
					// GestureDetector's dx is the previous x minus the current x, so it is
					// positive when the finger moves left; subtracting it moves the pages with the
					// finger.
					dragOffset -= (int) dx;
					requestLayout();
					if (listener != null && getWidth() > 0) {
						// The direction is lost here. For example, a 270 px drag on a 1080 px view
						// reports 0.25 at currentItem, whichever way the drag went.
						listener.onPageScrolled(currentItem, Math.abs(dragOffset) / (float) getWidth(), Math.abs(dragOffset));
					}
				}
				return dragging;
			}
		});
	}

	public void setAdapter(PagerAdapter adapter) {
		// This has to run before the new adapter is assigned, because the old adapter must destroy
		// its own pages. items is only filled while an adapter is set.
		for (int i = 0; i < items.size(); i++) {
			this.adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
		}
		items.clear();
		this.adapter = adapter;
		// Every new adapter starts at page 0, so populate creates pages 0 and 1.
		currentItem = 0;
		populate();
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		// Clamps to the valid range: with 5 pages, 7 becomes 4 and -1 becomes 0.
		item = Math.max(0, Math.min(adapter.getCount() - 1, item));
		boolean changed = item != currentItem;
		currentItem = item;
		// A pending drag is dropped so the new page lays out at its rest position.
		dragOffset = 0;
		populate();
		// Fires only on a real change and after the new pages exist; clamping back to the same
		// page notifies nothing.
		if (changed && listener != null) {
			listener.onPageSelected(item);
		}
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	private void populate() {
		if (adapter == null) {
			return;
		}
		// Runs backwards because removeAt shifts the entries that follow.
		for (int i = items.size() - 1; i >= 0; i--) {
			int position = items.keyAt(i);
			// With currentItem 5, pages 3 and 7 are destroyed and pages 4 and 6 are kept.
			if (Math.abs(position - currentItem) > 1) {
				adapter.destroyItem(this, position, items.valueAt(i));
				items.removeAt(i);
			}
		}
		for (int p = currentItem - 1; p <= currentItem + 1; p++) {
			// Skips positions outside 0..count-1 and positions that already have an object, so no
			// page is created twice.
			if (p >= 0 && p < adapter.getCount() && items.get(p) == null) {
				items.put(p, adapter.instantiateItem(this, p));
			}
		}
		requestLayout();
	}

	/**
	 * Linear search through the kept pages; returns -1 when no page claims the child.
	 */
	private int positionOf(View child) {
		for (int i = 0; i < items.size(); i++) {
			if (adapter.isViewFromObject(child, items.valueAt(i))) {
				return items.keyAt(i);
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every child is measured to exactly the padded inner size, so all pages are the same
		// size.
		int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int position = positionOf(child);
			// Example: width 1080, currentItem 2, dragOffset -300 puts page 2 at -300 and page 3
			// at 780, each plus the left padding.
			int left = getPaddingLeft() + (position - currentItem) * width + dragOffset;
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		gestures.onTouchEvent(ev);
		// Once dragging starts, this view takes the rest of the gesture away from its children.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestures.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// A quarter of the width decides the swipe: on a 1080 px view, -300 goes to the next
			// page and 200 snaps back.
			int threshold = getWidth() / 4;
			int target = currentItem;
			if (dragOffset < -threshold) {
				target++;
			} else if (dragOffset > threshold) {
				target--;
			}
			if (dragging && listener != null) {
				listener.onPageScrollStateChanged(0);
			}
			dragging = false;
			dragOffset = 0;
			if (target != currentItem) {
				// setCurrentItem clamps, so a swipe past the last page stays where it is.
				setCurrentItem(target);
			} else {
				// No page change, so a fresh layout with dragOffset 0 snaps the pages back.
				requestLayout();
			}
		}
		// Always consumes the event so that the rest of the gesture keeps arriving here.
		return true;
	}
}
