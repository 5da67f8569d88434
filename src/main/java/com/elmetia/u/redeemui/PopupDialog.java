/*
 * Popup window for the shared LoginDialogBuilder. The back key goes to the builder's goBack
 * instead of closing the popup. Both close and window detach clear
 * LoginDialogManager.currentDialog, so show can open a new popup afterwards.
 */
package com.elmetia.u.redeemui;

import android.content.Context;

import com.lanvotec.util.DialogUtils;
import com.elmetia.core.page.BaseDialog;
import com.elmetia.widget.LoginDialogBuilder;

public class PopupDialog extends BaseDialog {

	private LoginDialogBuilder dialogHost;

	public PopupDialog(Context context, LoginDialogBuilder dialogHost) {
		super(context);
		this.dialogHost = dialogHost;
	}

	@Override
	public void close(Context context) {
		// The detach hook of the parent class runs before the dismiss, and this class's own
		// override then clears the reference again.
		super.onDetachedFromWindow();
		DialogUtils.dismiss(this);
		LoginDialogManager.currentDialog = null;
	}

	@Override
	public void onBackPressed() {
		dialogHost.goBack(this.getContext());
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LoginDialogManager.currentDialog = null;
	}

}
