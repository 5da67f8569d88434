/*
 * A plain mutable value handed to Callback.onExecutionFailure and, for setup failures, kept in the
 * registry's error list.
 */
package com.lanvotec.plugin;

/**
 * The failure a plugin action reports. Codes: 11001 the plugin is not available, 11005 cancelled
 * by the user, 11008 not authorized, 11009 the action is not supported.
 */
public class KTPluginError {

	public int code;
	public String description;
	public String failureReason;
	public String recoverySuggestion;

	public KTPluginError(int code, String description, String failureReason, String recoverySuggestion) {
		this.code = code;
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
	}
}
