/*
 * Plugins are looked up by getName, so that name must stay the same; properties are cast to the
 * types listed above, and a missing one is expected as null.
 */
package com.lanvotec.plugin;

import android.content.Context;

import java.util.HashMap;

/**
 * A plugin (an SNS provider's adapter) as the plugin framework sees it: a name, a priority, a set
 * of properties and the actions it runs.
 * Properties read by the framework: "actions" and "regions" (String[]: the actions run and the
 * region sets, "China"/"International", the plugin belongs to), "targets" (String[]: share
 * targets), "name" or "name." + target (String), "icon." + size or "icon." + size + "." + target
 * (Drawable); any other key is the plugin's own.
 */
public abstract class KTPlugin {

	public abstract String getName(Context context);

	/** Higher first in the lists the framework returns. */
	public abstract int getPriority(Context context);

	/**
	 * A wrong type for a framework key makes the caller's cast throw ClassCastException.
	 */
	public abstract Object getProperty(Context context, String key);

	/** Runs an action; reports through callback (which may be null) once. */
	public abstract void execute(Context context, String action, HashMap<String, Object> params, KTPluginExecutor.Callback callback);
}
