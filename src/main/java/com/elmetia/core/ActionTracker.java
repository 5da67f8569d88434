/*
 * Keeps one process-wide count per action code, synchronized so concurrent increments are not
 * lost.
 */
package com.elmetia.core;

import android.util.SparseIntArray;

/**
 * Counts user actions by kind: 1 page shown, 2 topic posted, 4 reply posted.
 */
public class ActionTracker {
	private static final SparseIntArray counts = new SparseIntArray();

	public static synchronized void track(int action) {
		// get returns 0 for a code not seen before, so the first track(2) stores 1.
		counts.put(action, counts.get(action) + 1);
	}
}
