/*
 * Game-facing entry point whose only call forwards dismissal to PanelManager.
 */
package com.elmetia.open;

import com.elmetia.core.page.PanelManager;

/**
 * Public calls of the community SDK.
 */
public class ElmeTia {

	/**
	 * Closes the community window.
	 */
	public static void dismiss() {
		PanelManager.scheduleDismiss();
	}
}
