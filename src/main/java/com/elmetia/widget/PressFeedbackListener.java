/*
 * Sets alpha to 0.6 on down and back to 1 on up or cancel. Moves leave the view dimmed until one
 * of those arrives.
 */
package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed. Returns false so the view's click listener still fires.
 */
public class PressFeedbackListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(0.6f);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setAlpha(1f);
			break;
		}
		return false;
	}
}
