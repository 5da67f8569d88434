package com.elmetia.form;

import android.view.View;
import android.view.ViewGroup;

/**
 * This controller is a simple wrapper for EnableController. Let View enabled or disabled by a list of ValidatorGroup.
 */
public class ViewEnabler extends EnableController {
	private View view;

	public ViewEnabler(View view) {
		this.view = view;
	}

	@Override
	protected void onRelease() {
		view = null;
		super.onRelease();
	}

	@Override
	protected void setEnabledState(boolean b) {
		// Children are only toggled one level deep, and only their enabled flag changes;
		// grandchildren and the children's clickable state stay as they were.
		view.setEnabled(b);
		view.setClickable(b);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				vg.getChildAt(i).setEnabled(b);
			}
		}
	}
}
