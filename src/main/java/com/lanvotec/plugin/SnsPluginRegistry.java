/*
 * Static tables shared by the whole process: plugins by name, in registration order, and the setup
 * failures, by plugin name, that KTPluginExecutor records.
 */
package com.lanvotec.plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * The SNS plugins present, by name, in the order they were registered (at the start), and the
 * failures that point at a plugin's setup.
 */
public class SnsPluginRegistry {

	private static final LinkedHashMap<String, KTPlugin> plugins = new LinkedHashMap<String, KTPlugin>();
	private static final Hashtable<String, ArrayList<KTPluginError>> errors = new Hashtable<String, ArrayList<KTPluginError>>();

	public static synchronized void register(Context context, KTPlugin plugin) {
		// A second plugin with the same name replaces the first but keeps the first one's place in
		// the order.
		plugins.put(plugin.getName(context), plugin);
	}

	public static synchronized KTPlugin getPlugin(String name) {
		return name == null ? null : plugins.get(name);
	}

	public static synchronized ArrayList<KTPlugin> getPlugins() {
		// Returns a copy, so callers may iterate while other threads register plugins.
		return new ArrayList<KTPlugin>(plugins.values());
	}

	/** Setup failures (a plugin asked for that is absent, an action it does not list), by plugin name. */
	public static Hashtable<String, ArrayList<KTPluginError>> getPluginErrors() {
		// Returns the live table itself; it is not guarded by this class's lock, only by the
		// table's own per-call locking.
		return errors;
	}

	static synchronized void addError(String pluginName, KTPluginError error) {
		// A null plugin name is stored under the key "null", since the table can't take a null
		// key.
		String key = String.valueOf(pluginName);
		ArrayList<KTPluginError> list = errors.get(key);
		if (list == null) {
			list = new ArrayList<KTPluginError>();
			errors.put(key, list);
		}
		list.add(error);
	}

	/** For developers: each plugin with its actions and regions, then the setup failures. */
	public static synchronized String getPluginInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		for (KTPlugin plugin : plugins.values()) {
			sb.append(plugin.getName(context))
					.append(" actions=").append(Arrays.toString((String[]) plugin.getProperty(context, "actions")))
					.append(" regions=").append(Arrays.toString((String[]) plugin.getProperty(context, "regions"))).append('\n');
		}
		for (String name : errors.keySet()) {
			for (KTPluginError error : errors.get(name)) {
				sb.append(name).append(": ").append(error.code).append(' ').append(error.description).append('\n');
			}
		}
		return sb.toString();
	}
}
