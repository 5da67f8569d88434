/*
 * Wraps an existing view as a counter. The icon and count are written only when the view is a
 * TextView, and the checked state is stored as the view's selected state.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * A counter label: an icon left of a number, selected while checked (liked, favourited).
 */
public class IconCounter {
	private View view;

	public IconCounter(Context context, View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public void setIcon(int resId) {
		if (view instanceof TextView) {
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		}
	}

	public void setCount(int count) {
		if (view instanceof TextView) {
			((TextView) view).setText(String.valueOf(count));
		}
	}

	public void setChecked(Context context, boolean checked) {
		setChecked(context, checked, false);
	}

	/**
	 * @param animate pulses the counter when it becomes checked
	 */
	public void setChecked(Context context, boolean checked, boolean animate) {
		// Read before setSelected, so the pulse plays only when the view goes from unchecked to
		// checked.
		boolean changed = view.isSelected() != checked;
		view.setSelected(checked);
		if (animate && changed && checked) {
			// Scales to 130% around the view's centre and back once (one reverse repeat), about
			// 300 ms in all.
			ScaleAnimation pulse = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, view.getWidth() / 2f, view.getHeight() / 2f);
			pulse.setDuration(150);
			pulse.setRepeatCount(1);
			pulse.setRepeatMode(ScaleAnimation.REVERSE);
			view.startAnimation(pulse);
		}
	}
}
