/*
 * Lazily creates one shared instance, synchronized on first access. active starts false, and
 * panelOpened is a separate static shared by all callers.
 */
package com.elmetia.core;

/**
 * Whether the community window is in use.
 */
public class CoreManager {
	private static CoreManager instance;
	/** Set once the community window has been opened. */
	public static boolean panelOpened;
	private boolean active;

	public static synchronized CoreManager getInstance() {
		if (instance == null) {
			instance = new CoreManager();
		}
		return instance;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
