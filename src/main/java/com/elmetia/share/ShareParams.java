/*
 * A plain mutable holder with public fields and no logic; unset strings stay null and flags stay
 * false, so code that reads it must handle both.
 */
package com.elmetia.share;

import com.lanvotec.plugin.KTPluginExecutor;

/**
 * What SnsShareUtils posts to an SNS target, and the events and reward report around it.
 */
public class ShareParams {
	public String description;
	public String defaultDescription;
	public String statusText;
	public String title;
	public String link;
	public String imageUrl;
	public String shareId;
	public String startEvent;
	public String successEvent;
	public boolean requestReward;
	public boolean inviteFriends;
	public boolean useAppIcon;
	public KTPluginExecutor.Callback callback;
}
