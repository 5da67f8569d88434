/*
 * Builds requests for the interstitial query, show and click endpoints; each one is tagged with a
 * placement point string.
 */
package com.elmetia.interstial.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.Interstitial;
import com.elmetia.net.request.NetRequests;

/**
 * Client for the interstitial endpoints. Each method sends its request through NetRequests and
 * returns whatever NetRequests.send returns.
 */
public class InterstitialApi {

	
	/**
	 * Only the query request sets a success class, so its response data is parsed as an
	 * Interstitial.
	 */
	public static int queryInterstitial(String point, KTNetRequestListener listener) {
		String url = ApiUrls.resolve("game/intersitial/query");
		KTNetRequest request = NetRequests.create(url, false, listener);
		request.addParameter("point", point);
		request.setSuccessClass(Interstitial.class);
		return NetRequests.send(request);
	}
	
	/**
	 * Show and click send the interstitial id together with its point, so both calls can name the
	 * same placement.
	 */
	public static int showInterstitial(String id, String point, KTNetRequestListener listener) {
		String url = ApiUrls.resolve("game/intersitial/show");
		KTNetRequest request = NetRequests.create(url, false, listener);
		request.addParameter("intersitial_id", id);
		request.addParameter("point", point);
		return NetRequests.send(request);
	}
	
	public static int clickInterstitial(String id, String point, KTNetRequestListener listener) {
		String url = ApiUrls.resolve("game/intersitial/click");
		KTNetRequest request = NetRequests.create(url, false, listener);
		request.addParameter("intersitial_id", id);
		request.addParameter("point", point);
		return NetRequests.send(request);
	}
}
