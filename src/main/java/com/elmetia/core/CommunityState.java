/*
 * Public static flags that both sides read and assign directly, without locking.
 */
package com.elmetia.core;

/**
 * State of the community window shared with the game side.
 */
public class CommunityState {
	public static boolean communityShowing;
	/** Touches outside the panel are consumed (not passed to the game). */
	public static boolean consumeTouches = true;
}
