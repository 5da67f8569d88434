/*
 * Keeps one shared add-friends panel across calls, opens a separate standalone add-friends page,
 * and tracks whether the "ui-action-addfriends" request in the panel intent has been dealt with.
 * getPanel builds the panel lazily, and destroyPanel cancels it so that the next getPanel builds a
 * new one.
 */
package com.elmetia.friend;

import android.content.Intent;

import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.nearby.AddFriendsPage;
import com.elmetia.friend.nearby.HomeRouterPage;
import com.elmetia.widget.LoginDialogBuilder;

/**
 * Manages the add-friends panel and its pending UI action.
 */
public class AddFriendsManager {

	private static HomeRouterPage addFriendsPanel = null;

	private static boolean addFriendsEnabled = true;

	public static HomeRouterPage getPanel(LoginDialogBuilder dialogBuilder) {
		// The builder is used only when the panel is first created; later calls return the same
		// panel whatever builder they pass.
		if (addFriendsPanel == null) {
			// create a HomeRouterPage for the first time it is called
			addFriendsPanel = new HomeRouterPage(dialogBuilder, null);
		}

		return addFriendsPanel;
	}

	public static void openStandalone() {
		if (AppConfig.enabled) {
			Intent intent = new Intent();
			intent.putExtra("standalone_mode", true);
			PanelManager.openWithPage(new AddFriendsPage(AppContext
					.getContext(), intent));
		}
	}

	public static void setEnabled(boolean enabled) {
		addFriendsEnabled = enabled;
	}

	public static boolean hasPendingAction() {
		Intent intent = PanelManager.getPanelIntent();
		if ("ui-action-addfriends".equals(intent
				.getStringExtra("action"))) {
			// Stays true until clearPendingAction marks the action handled, after which it returns
			// false for the same intent.
			return !PanelManager.isActionHandled("ui-action-addfriends");
		}
		return false;
	}

	public static void clearPendingAction() {
		PanelManager.markActionHandled("ui-action-addfriends");
	}

	public static void destroyPanel() {
		if (addFriendsPanel != null) {
			addFriendsPanel.cancel();
			addFriendsPanel = null;
		}
	}
}
