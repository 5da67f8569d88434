/*
 * Size-changing setters request layout, and setCurrentPage only repaints. Every dot is a square as
 * big as the normal dot's larger side, dots sit spacing apart, and the row is centred.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page; the current page's dot uses the selected drawable.
 */
public class PageIndicator extends View {
	private Drawable dot;
	private Drawable selectedDot;
	private int pageCount;
	private int currentPage;
	private int spacing;

	public PageIndicator(Context context) {
		super(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDotDrawable(int resId) {
		dot = getResources().getDrawable(resId);
		requestLayout();
	}

	public void setSelectedDotDrawable(int resId) {
		selectedDot = getResources().getDrawable(resId);
		requestLayout();
	}

	public void setDotSpacing(int spacing) {
		this.spacing = spacing;
		requestLayout();
	}

	public void setPageCount(int count) {
		pageCount = count;
		requestLayout();
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		invalidate();
	}

	private int dotSize() {
		// The selected dot is drawn at this size too. With no normal dot the size is 0 and nothing
		// is drawn.
		return dot == null ? 0 : Math.max(dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = dotSize();
		// Example: 3 pages of 10 px with spacing 4 give 3*10 + 2*4 = 38 plus padding; 0 pages give
		// 0 because the gap count is clamped.
		int width = pageCount * size + Math.max(0, pageCount - 1) * spacing + getPaddingLeft() + getPaddingRight();
		int height = size + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = dotSize();
		if (size == 0) {
			return;
		}
		int total = pageCount * size + Math.max(0, pageCount - 1) * spacing;
		// Centred in the full width, with padding ignored.
		int left = (getWidth() - total) / 2;
		int top = (getHeight() - size) / 2;
		for (int i = 0; i < pageCount; i++) {
			// A page index outside 0 to count-1 highlights no dot.
			Drawable d = i == currentPage && selectedDot != null ? selectedDot : dot;
			d.setBounds(left, top, left + size, top + size);
			d.draw(canvas);
			left += size + spacing;
		}
	}
}
