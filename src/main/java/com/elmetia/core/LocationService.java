/*
 * Every call fetches the LocationManager through AppContext, so AppContext.init must have run
 * first. The provider name from getProvider is what requestUpdates expects.
 */
package com.elmetia.core;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The device's location provider, for finding nearby players.
 */
public class LocationService {

	private static LocationManager manager() {
		return (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * True when some location provider is switched on.
	 */
	public static boolean isEnabled() {
		return getProvider() != null;
	}

	/**
	 * The best enabled provider (coarse accuracy is enough), or null.
	 */
	public static String getProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// The true flag limits the choice to enabled providers, so null means none is switched on.
		return manager().getBestProvider(criteria, true);
	}

	public static void requestUpdates(String provider, LocationListener listener) {
		// Updates come no more than once per 60000 ms, and only after a move of at least 100
		// metres.
		manager().requestLocationUpdates(provider, 60000L, 100f, listener);
	}

	public static void removeUpdates(LocationListener listener) {
		manager().removeUpdates(listener);
	}
}
