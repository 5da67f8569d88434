/*
 * Wraps a plugin so lists can key it by name.
 */
package com.elmetia.model;

import com.lanvotec.plugin.KTPlugin;
import com.elmetia.core.AppContext;
import com.elmetia.model.Identifiable;

public class PluginEntry implements Identifiable {
	
	public KTPlugin plugin;

	@Override
	public String getKey() {
		// The name is computed from the application context on each call; plugin must be set
		// first.
		return plugin.getName(AppContext.getContext());
	}

}
