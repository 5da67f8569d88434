/*
 * Lazily creates one shared instance, synchronized so concurrent first calls get the same object;
 * its flag starts false.
 */
package com.elmetia.core;

/**
 * Whether pages must reload their data the next time they are shown.
 */
public class AppState {
	private static AppState instance;
	private boolean forceRefresh;

	public static synchronized AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}
}
