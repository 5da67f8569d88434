/*
 * Keeps every badge in one static int guarded by the class lock, and posts an event only when a
 * call changes that int.
 */
package com.elmetia.core;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;

/**
 * "New" badges as bits: 1 messages, 2 topics, 4 friend requests, 8 my topics, 16 likes,
 * 32/64/128 notices, 256 profile.
 */
public class StatusFlags {
	private static int flags;

	/**
	 * A change of the bit is posted as "kt.newmsgstatus.changed" with code = the bit and count 1
	 * (set) or 0 (cleared).
	 */
	public static void setFlag(int bit, boolean on) {
		synchronized (StatusFlags.class) {
			int old = flags;
			if (on) {
				flags |= bit;
			} else {
				flags &= ~bit;
			}
			// Example: with flags 1, setFlag(4, true) makes 5 and posts code 4, count 1; repeating
			// it leaves 5 and posts nothing.
			if (old == flags) {
				return;
			}
		}
		// The lock is released before posting, so this call does not hold it while listeners run.
		EventMessage message = new EventMessage("kt.newmsgstatus.changed");
		message.code = bit;
		message.count = on ? 1 : 0;
		NotificationCenter.postNotification(message);
	}

	public static synchronized boolean flagOf(int bit) {
		// A mask of several bits is true when any one is set, e.g. flagOf(3) with flags 2.
		return (flags & bit) != 0;
	}
}
