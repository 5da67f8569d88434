package com.lanvotec.util;

/**
 * Derives a fixed-length secret key from a seed, so the same seed gives the same key in every
 * app that shares the stored data.
 */
public class KeyUtil {

	public static String getKey(String seed) {
		return HashUtil.hash(HashUtil.hash(seed) + seed).substring(0, 16);
	}
}
