/*
 * Shows a topic list when started, and on pause marks both share actions as handled in
 * PanelManager so they are not acted on again.
 */
package com.elmetia.topic.ui;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.WindowLifecycle;
import com.elmetia.widget.LoginDialogBuilder;

public class ShareActionPage extends WindowLifecycle {

	public ShareActionPage(LoginDialogBuilder loginDialogBuild) {
		super(loginDialogBuild);
	}

	@Override
	protected void onStart() {
		show(new TopicListController2(AppContext.getContext(), null, null), null, null);
	}

	@Override
	public void onPause() {
		TopicActions.clearShareActions();
		super.onPause();
	}

}
