/*
 * Holds a group's id, fixed when the object is built, and its name, icon path and info, which stay
 * null until their setters run. As a KTChatTarget it answers getId, displayName and avatar
 * straight from those fields, so a session keyed by the id works before the profile is filled in.
 */
package com.elmetia.chat;

/**
 * A chat group; its id is the group key the server gives for a game group code.
 */
public class KTChatGroup extends KTChatTarget {
	private String groupId;
	private String groupName;
	private String groupIconPath;
	private String groupInfo;

	public KTChatGroup(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public String getId() {
		return groupId;
	}

	@Override
	public String displayName() {
		return groupName;
	}

	@Override
	public String avatar() {
		return groupIconPath;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupIconPath() {
		return groupIconPath;
	}

	public void setGroupIconPath(String groupIconPath) {
		this.groupIconPath = groupIconPath;
	}

	public String getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(String groupInfo) {
		this.groupInfo = groupInfo;
	}
}
