/*
 * A mutable holder that starts collapsed; callers set expanded directly.
 */
package com.elmetia.core;

/**
 * Whether an expandable text is shown in full; kept per list item.
 */
public class ExpandState {
	public boolean expanded;
}
