/*
 * Holds the settings for one popup as public fields with no logic, so nothing here checks them or
 * gives them defaults beyond Java's zero values.
 */
package com.elmetia.u.redeemui;

import com.elmetia.open.KTAccountManager;

/**
 * How LoginDialogManager builds one redeem popup: whether it can be closed, who opened it, the
 * popup once built and the listener told when the popup is closed without a login.
 */
public class DialogConfig {
	public boolean closable;
	public boolean modal;
	public int source;
	public PopupDialog dialog;
	public KTAccountManager.KTLoginListener loginListener;
}
