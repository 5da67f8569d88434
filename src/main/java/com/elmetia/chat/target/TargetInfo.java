/*
 * Carries one public field, the joining user's id, which is null until assigned.
 */
package com.elmetia.chat.target;

/**
 * A system message (type 4, kind "join"): the user who joined the chat.
 */
public class TargetInfo {
	public String userId;
}
