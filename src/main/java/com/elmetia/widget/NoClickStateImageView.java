/*
 * Sets clickable to false after construction, which overrides any clickable attribute and also
 * turns off the parent's dimming, since that needs isClickable.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A StateImageView that takes no clicks itself, so taps reach the list row under it.
 */
public class NoClickStateImageView extends StateImageView {

	public NoClickStateImageView(Context context) {
		super(context);
		setClickable(false);
	}

	public NoClickStateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);
	}
}
