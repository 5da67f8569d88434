/*
 * Keeps the right compound drawable from construction as a clear button, which is shown only while
 * the field holds text; the other three drawables stay as they are. Releasing a touch over it
 * empties the text and tells the listener, and that event does not reach the EditText.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear button (its right compound drawable) shown while it holds text.
 */
public class KTClearableEditText extends EditText {

	public interface OnClearListener {
		void onClear(KTClearableEditText editText);
	}

	private Drawable clearDrawable;
	private OnClearListener clearListener;

	public KTClearableEditText(Context context) {
		super(context);
		init();
	}

	public KTClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Read once; index 2 is the right drawable, so a field built without one never shows a
		// clear button.
		clearDrawable = getCompoundDrawables()[2];
		// Runs before the watcher is added, so any initial text already decides whether the button
		// shows.
		updateClearButton();
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateClearButton();
			}
		});
	}

	public void setOnClearListener(OnClearListener listener) {
		clearListener = listener;
	}

	private void updateClearButton() {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], length() > 0 ? clearDrawable : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getPaddingRight() - getCompoundDrawables()[2].getBounds().width()) {
			setText("");
			if (clearListener != null) {
				clearListener.onClear(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
