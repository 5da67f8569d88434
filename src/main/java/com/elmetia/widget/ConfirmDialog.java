/*
 * Builds a dialog from a layout supplied by the caller and fills the title, message and buttons
 * only where the layout has views with the expected ids; missing views are skipped. Each bound
 * button calls its listener with this dialog and its button constant, then dismisses.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmetia.res.R;

/**
 * A dialog from a layout with a title, a message and up to two buttons; a button runs its
 * listener and closes the dialog.
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, int layoutRes) {
		super(context);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutRes);
		// The negative button stays gone unless setNegativeButton binds it, so a one-button dialog
		// needs no change to the layout.
		View negative = findViewById(R.id.dialog_negative_button);
		if (negative != null) {
			negative.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title) {
		TextView view = (TextView) findViewById(R.id.dialog_title);
		if (view != null) {
			view.setText(title);
		}
	}

	public void setMessage(String message) {
		TextView view = (TextView) findViewById(R.id.dialog_message);
		if (view != null) {
			view.setText(message);
		}
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		bindButton(R.id.dialog_positive_button, text, listener, DialogInterface.BUTTON_POSITIVE);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		bindButton(R.id.dialog_negative_button, text, listener, DialogInterface.BUTTON_NEGATIVE);
	}

	public void setButton(int textRes, DialogInterface.OnClickListener listener) {
		setPositiveButton(getContext().getString(textRes), listener);
	}

	private void bindButton(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
		TextView button = (TextView) findViewById(id);
		if (button == null) {
			return;
		}
		button.setVisibility(View.VISIBLE);
		// A null text keeps the label that the layout already has.
		if (text != null) {
			button.setText(text);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(ConfirmDialog.this, which);
				}
				// Runs even when the listener is null, so a bound button always closes the dialog.
				dismiss();
			}
		});
	}
}
