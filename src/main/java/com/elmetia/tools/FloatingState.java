/*
 * Holds a single process-wide flag in a static field, starting true.
 */
package com.elmetia.tools;

/**
 * Whether the community's floating entry may show (hidden while the camera is open).
 */
public class FloatingState {

	private static boolean visible = true;

	public static void setVisible(boolean visible) {
		FloatingState.visible = visible;
	}
}
