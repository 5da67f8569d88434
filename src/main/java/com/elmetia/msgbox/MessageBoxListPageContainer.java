/*
 * Hosts the inbox in a window: onStart shows a new MessageBoxListPage with a null intent, so no
 * close button. onPause marks the "action-open-msgbox" action handled before the base pause.
 */
package com.elmetia.msgbox;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.WindowLifecycle;
import com.elmetia.widget.LoginDialogBuilder;

public class MessageBoxListPageContainer extends WindowLifecycle {
	public MessageBoxListPageContainer(LoginDialogBuilder builder) {
		super(builder);
	}

	@Override
	protected void onStart() {
		MessageBoxListPage page = new MessageBoxListPage(AppContext.getContext(),null);
		show(page, null, null);
	}

	@Override
	public void onPause() {
		PanelManager.markActionHandled("action-open-msgbox");
		super.onPause();
	}
}
