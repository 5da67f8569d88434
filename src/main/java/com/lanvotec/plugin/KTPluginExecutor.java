/*
 * Looks the plugin up in the registry, checks that its "actions" property lists the action, and
 * either hands the call to the plugin or reports a setup failure.
 */
package com.lanvotec.plugin;

import android.content.Context;

import java.util.HashMap;

/**
 * Runs a named action of a named plugin.
 */
public class KTPluginExecutor {

	public interface Callback {
		void onExecutionSuccess(Object result);

		void onExecutionFailure(KTPluginError error);
	}

	/**
	 * A missing plugin fails with 11001, an action it does not list in "actions" with 11009; both
	 * are kept as setup failures. callback may be null when the caller wants no answer.
	 */
	public static void execute(Context context, String pluginName, String action, HashMap<String, Object> params, Callback callback) {
		// A null name also finds no plugin.
		KTPlugin plugin = SnsPluginRegistry.getPlugin(pluginName);
		KTPluginError error = null;
		if (plugin == null) {
			error = new KTPluginError(11001, "Plugin not available: " + pluginName, "No plugin registered under this name", "Check the plugins registered at the start");
		} else if (!hasValue(context, plugin, "actions", action)) {
			error = new KTPluginError(11009, "Action not supported: " + action, pluginName + " does not support " + action, "Use another plugin");
		}
		if (error == null) {
			// From here on, reporting to the callback is the plugin's job; failures the plugin
			// reports are not recorded in the registry.
			plugin.execute(context, action, params, callback);
			return;
		}
		// Recorded first, so the failure is listed even when no callback is given.
		SnsPluginRegistry.addError(pluginName, error);
		if (callback != null) {
			callback.onExecutionFailure(error);
		}
	}

	/** Whether the plugin's String[] property key holds value. */
	public static boolean hasValue(Context context, KTPlugin plugin, String key, String value) {
		// The property must be a String[] or absent; a missing property means the value is not
		// listed.
		String[] values = (String[]) plugin.getProperty(context, key);
		if (values != null) {
			for (String v : values) {
				if (v.equals(value)) {
					return true;
				}
			}
		}
		return false;
	}
}
