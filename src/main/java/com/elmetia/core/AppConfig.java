/*
 * Every switch is a public, non-final static, so any code can flip it at run time and the next
 * reader sees the new value. There are no accessors, and nothing here checks how the modes
 * combine.
 */
package com.elmetia.core;

/**
 * Feature switches of the community SDK. Features are on unless a mode below is chosen.
 */
public class AppConfig {
	public static boolean enabled = true;
	/**
	 * Starts false, unlike the feature switches above it.
	 */
	public static boolean ready = false;
	public static boolean communityEnabled = true;
	public static boolean friendEnabled = true;
	public static boolean socialEnabled = true;
	public static boolean phoneEnabled = true;
	public static boolean likesEnabled = true;
	public static boolean chatEnabled = true;
	public static boolean topicEnabled = true;
	public static boolean messagesEnabled = true;
	public static boolean levelEnabled = true;
	public static boolean nearbyFriendsEnabled = true;
	public static boolean contactsFriendsEnabled = true;
	public static boolean feedEnabled = true;
	public static boolean analyticsEnabled = true;
	/** Home tab (1000) in place of the messages tab (1004). */
	public static boolean newHomeTab = true;
	/** Only the message box is shown. */
	public static boolean messageOnlyMode = false;
	public static boolean backButtonEnabled = false;
	public static boolean embeddedMode = false;
	public static boolean debugMode = false;
	/** launchStandaloneMode opens the message box alone. */
	public static boolean standalone = false;
	/** Tab opened first: home when primaryEntry, friends when secondaryEntry, else messages. */
	public static boolean primaryEntry = true;
	/**
	 * Starts false, so by default primaryEntry alone picks the first tab, which is home.
	 */
	public static boolean secondaryEntry = false;
}
