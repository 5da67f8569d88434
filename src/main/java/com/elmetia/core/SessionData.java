/*
 * Holds two static maps shared by the whole process; the singleton carries no state of its own,
 * and refresh empties both maps for every holder of them.
 */
package com.elmetia.core;

import java.util.HashMap;

/**
 * Per-session caches of the message box.
 */
public class SessionData {
	public static final HashMap<String, Object> messageCache = new HashMap<String, Object>();
	public static final HashMap<String, Object> noticeCache = new HashMap<String, Object>();
	private static SessionData instance;

	public static synchronized SessionData getInstance() {
		if (instance == null) {
			instance = new SessionData();
		}
		return instance;
	}

	/**
	 * Drops the cached messages so they are fetched again.
	 */
	public void refresh() {
		messageCache.clear();
		noticeCache.clear();
	}
}
