/*
 * Static front over the plugin framework: each action method passes an action name and its
 * parameters to KTPluginExecutor.execute, so missing plugins and unlisted actions fail through the
 * callback in the same way. The property helpers read a registered plugin's properties by building
 * the key names the plugin is expected to answer. pluginsWithActionSupported filters all
 * registered plugins by action and region and sorts them by priority.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.SnsPluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The SNS actions and properties of the registered plugins, by plugin name.
 * Results: "authorize" a KTSNSAccount, "requestUserInfo" a KTSNSUser, "requestFriends" an
 * ArrayList of KTSNSUser, "postStatus" whatever the plugin reports.
 */
public class KTSNS {

	public static void authorize(Context context, String pluginName, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, pluginName, "authorize", null, callback);
	}

	public static void requestUserInfo(Context context, String pluginName, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, pluginName, "requestUserInfo", null, callback);
	}

	public static void requestFriends(Context context, String pluginName, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, pluginName, "requestFriends", null, callback);
	}

	/** image: null, a path or URL String, a Bitmap or JPEG bytes, as the plugin's "image.type" asks. */
	public static void postStatus(Context context, String pluginName, String target, String text, String description,
			Object image, String link, KTPluginExecutor.Callback callback) {
		// Every key is put even when its value is null, so the plugin always finds all five names.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("target", target);
		params.put("text", text);
		params.put("description", description);
		params.put("image", image);
		params.put("link", link);
		KTPluginExecutor.execute(context, pluginName, "postStatus", params, callback);
	}

	public static Object getProperty(Context context, String pluginName, String key) {
		KTPlugin plugin = SnsPluginRegistry.getPlugin(pluginName);
		// Returns null both for a plugin that isn't registered and for a property it doesn't have.
		return plugin == null ? null : plugin.getProperty(context, key);
	}

	public static boolean isActionSupported(Context context, String pluginName, String action) {
		KTPlugin plugin = SnsPluginRegistry.getPlugin(pluginName);
		return plugin != null && KTPluginExecutor.hasValue(context, plugin, "actions", action);
	}

	public static String[] shareableTargets(Context context, String pluginName) {
		return (String[]) getProperty(context, pluginName, "targets");
	}

	/** The plugin's display name, or that of one of its share targets. */
	public static String localizedName(Context context, String pluginName, String target) {
		// With target "timeline", the key is "name.timeline"; with a null target, it is "name".
		return (String) getProperty(context, pluginName, target == null ? "name" : "name." + target);
	}

	public static Drawable localizedIcon(Context context, String pluginName, String size, String target) {
		// Size "large" with no target gives "icon.large"; with target "friends", it gives
		// "icon.large.friends".
		return (Drawable) getProperty(context, pluginName, "icon." + size + (target == null ? "" : "." + target));
	}

	/** The plugins of a region set ("China", "International") that run action, highest priority first. */
	public static ArrayList<KTPlugin> pluginsWithActionSupported(final Context context, String action, String region) {
		ArrayList<KTPlugin> result = new ArrayList<KTPlugin>();
		for (KTPlugin plugin : SnsPluginRegistry.getPlugins()) {
			// A plugin must list both the action in "actions" and the region in "regions"; a
			// missing property excludes it.
			if (KTPluginExecutor.hasValue(context, plugin, "actions", action) && KTPluginExecutor.hasValue(context, plugin, "regions", region)) {
				result.add(plugin);
			}
		}
		Collections.sort(result, new Comparator<KTPlugin>() {
			@Override
			public int compare(KTPlugin a, KTPlugin b) {
				// Descending: priorities 5 and 10 compare to 10 - 5 = 5, so the plugin with 10
				// comes first; equal priorities keep registration order because the sort is
				// stable.
				return b.getPriority(context) - a.getPriority(context);
			}
		});
		return result;
	}
}
