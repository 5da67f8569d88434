/*
 * Measures with a nearly unbounded AT_MOST height, so the ListView reports the full height of all
 * its rows.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView inside a ScrollView: measures all its rows so the outer view scrolls.
 */
public class KTListViewInScrollView extends ListView {

	public KTListViewInScrollView(Context context) {
		super(context);
	}

	public KTListViewInScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifted right by 2 because a MeasureSpec keeps its mode in the top two bits and leaves
		// 30 bits for the size.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
