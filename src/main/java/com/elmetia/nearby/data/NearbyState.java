/*
 * One public static flag with no locking; it starts true, so each new process begins in the
 * needs-refresh state.
 */
package com.elmetia.nearby.data;

/**
 * State of the friend-finding data kept across pages: set when the logged-in user changes, so the
 * address-book matches (kept for the process) are read and uploaded again for the new user.
 */
public class NearbyState {

	public static boolean needRefresh = true;
}
