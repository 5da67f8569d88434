package com.lanvotec.util;

import android.app.Dialog;

/**
 * Dialog helpers.
 */
public class DialogUtils {

	/**
	 * Dismisses the dialog if it is showing; a window that is already gone is ignored.
	 */
	public static void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				KTLog.d("DialogUtils", "dismiss failed", e);
			}
		}
	}
}
