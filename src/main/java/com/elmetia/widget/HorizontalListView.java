/*
 * Makes one child per adapter item, lays the children side by side and shifts them left by
 * scrollOffset, so scrolling works by relayout rather than by View scrolling. Any change to the
 * adapter's data rebuilds all the children. Drags move the offset within the content width found
 * by the last layout, and a tap is matched to a child by its x position.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out left to right that the user scrolls sideways; a tap on an item goes to the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private static boolean swipeEnabled = true;

	private ListAdapter adapter;
	/**
	 * Pixels the content is shifted left; it stays between 0 and contentWidth minus the view
	 * width.
	 */
	private int scrollOffset;
	/**
	 * Sum of the child widths, set in onLayout. It is 0 before the first layout, so any earlier
	 * scroll clamps to 0.
	 */
	private int contentWidth;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};
	private final GestureDetector gestures;

	/**
	 * Turns sideways scrolling of every horizontal list on or off; it comes back on at the next
	 * touch down.
	 */
	public static void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Each gesture starts with swiping allowed again, and returning true claims the
				// event stream so that the later scroll and tap events arrive.
				swipeEnabled = true;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (swipeEnabled) {
					// dx is the distance since the previous scroll event and is positive when the
					// finger moves left, so the content follows the finger.
					scrollTo(scrollOffset + (int) dx);
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// The child index equals the adapter position because rebuild adds every
						// item in order.
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollOffset = 0;
		rebuild();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			// getLeft is measured after the shift, so adding the offset back gives the absolute
			// position. For example, offset 100 and left 50 scroll to 150.
			scrollTo(getChildAt(position).getLeft() + scrollOffset);
		}
	}

	private void rebuild() {
		// Every change recreates all children, with no recycling: getView always gets a null
		// convert view.
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, lp, true);
			}
		}
		requestLayout();
	}

	private void scrollTo(int offset) {
		// Clamps to 0 through max(0, contentWidth - width). Content 500 wide in a view 300 wide
		// allows 0 to 200, and content narrower than the view stays at 0.
		scrollOffset = Math.max(0, Math.min(offset, Math.max(0, contentWidth - getWidth())));
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Unless the height is exact, the view shrinks to the tallest child.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			setMeasuredDimension(getMeasuredWidth(), maxHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = -scrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// Adding the offset back makes this the plain sum of the child widths.
		contentWidth = left + scrollOffset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
