/*
 * drawableStateChanged runs on every change in pressed state, so the alpha follows the press.
 * Views that are not clickable never dim.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that dims while pressed.
 */
public class StateImageView extends ImageView {

	public StateImageView(Context context) {
		super(context);
	}

	public StateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isPressed() && isClickable() ? 0.6f : 1f);
	}
}
