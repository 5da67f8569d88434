/*
 * Collects granted rewards in one shared instance and announces each batch. addRewards appends the
 * batch to a list guarded by its own lock, then posts the event outside that lock; the sharing
 * flag is static, so it belongs to the class rather than the instance.
 */
package com.elmetia.core;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewards granted to the player (message rewards, redeem codes, shares). Each batch is kept and
 * posted as "kt.rewards.received" with the list as data, for the game side to hand out.
 */
public class RewardManager {
	private static RewardManager instance;
	private static boolean sharing;
	private final ArrayList<Object> rewards = new ArrayList<Object>();

	public static synchronized RewardManager getInstance() {
		if (instance == null) {
			instance = new RewardManager();
		}
		return instance;
	}

	/**
	 * Set while a share that may earn a reward is in progress.
	 */
	public static void setSharing(boolean value) {
		sharing = value;
	}

	public void addRewards(List<?> items) {
		// Null or empty batches are dropped without an event.
		if (items == null || items.isEmpty()) {
			return;
		}
		synchronized (rewards) {
			rewards.addAll(items);
		}
		EventMessage message = new EventMessage("kt.rewards.received");
		// The event carries its own copy, so later changes to the caller's list do not reach
		// listeners.
		message.data = new ArrayList<Object>(items);
		NotificationCenter.postNotification(message);
	}
}
