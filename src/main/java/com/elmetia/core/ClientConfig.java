package com.elmetia.core;

/**
 * Settings the client sends with its requests.
 */
public class ClientConfig {
	/** Kind of rewards asked for when a message's rewards are claimed. */
	public static int rewardType = 0;
}
