/*
 * flags is -1, with every bit set, so isEnabled(2048) computes -1 & 2048 = 2048, and every mask
 * counts as on.
 */
package com.elmetia.core;

/**
 * Optional features as bits (2048 camera, 4096 image picking, 16384 plugin error entry, 65536
 * account switching); all are on.
 */
public class FeatureFlags {
	private static long flags = -1L;

	public static boolean isEnabled(long feature) {
		return (flags & feature) == feature;
	}
}
