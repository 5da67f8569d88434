/*
 * Wraps AddFriendsManager. The static methods act on its shared pending action and panel without
 * needing an instance, while an instance only carries the builder that showMessages hands to
 * getPanel.
 */
package com.elmetia.friend;

import com.elmetia.widget.LoginDialogBuilder;

/**
 * The friends flow of the friend tab: the friends router (my friends and their requests) opened
 * from the tab's messages icon, and the pending "add friends" action of a panel opened with
 * action "ui-action-addfriends", which the friends page follows once.
 */
public class FriendFlow {

	private final LoginDialogBuilder builder;

	private FriendFlow(LoginDialogBuilder builder) {
		this.builder = builder;
	}

	/**
	 * The only way to get an instance, since the constructor is private.
	 */
	public static FriendFlow with(LoginDialogBuilder builder) {
		return new FriendFlow(builder);
	}

	public static boolean isPending() {
		return AddFriendsManager.hasPendingAction();
	}

	public static void clearPending() {
		AddFriendsManager.clearPendingAction();
	}

	/**
	 * Drops the router, so the next flow starts from the current login state.
	 */
	public static void release() {
		AddFriendsManager.destroyPanel();
	}

	/**
	 * Runs the friends router on this flow's builder: my friends (with the requests) when logged
	 * in, else the log-in prompt.
	 */
	public void showMessages() {
		// Which page start shows is decided by AddFriendsManager; calling release first makes
		// getPanel start from nothing.
		AddFriendsManager.getPanel(builder).start();
	}
}
