/*
 * Sends the device-init, account-init and account-submit calls through a KTNetDefaultDispatcher.
 * Each call builds a multipart request on baseUrl plus a fixed path, adds shared fields for os,
 * version, country and timestamp, then adds its own fields. Only after all of that is the full
 * parameter set signed and dispatched, so signing must stay the last step. baseUrl is shared
 * static state that callers set first; while it is empty every call reports code 3 to the listener
 * and returns 3. Responses stay raw JSON, and success means a code field equal to 0.
 */
package com.elmetia.startup.api;

import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.util.HashUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupApi {
	private static String deviceInitPath = "/1/device/init";
	private static String accountInitPath = "/1/account/init";
	private static String accountSubmitPath = "/1/account/submit";
	/**
	 * Read on every call, so a change applies to the next request.
	 */
	public static String baseUrl;

	/**
	 * Signs only once every parameter is in place, then dispatches on a new dispatcher and returns
	 * the request's tag.
	 */
	private static int dispatch(KTNetRequest request) {
		StartupApi.signRequest(request);
		KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
		dispatcher.dispatchRequest(request);
		return request.getTag();
	}

	public static int initAccount(String device_id, int type, String account_key, String app_version, KTNetRequestListener listener) {
		String url = baseUrl + StartupApi.accountInitPath;
		KTNetRequest request = StartupApi.createRequest(url, listener);
		// createRequest has already notified the listener in this case, so the 3 returned here is
		// a second report of the same failure.
		if (request == null) {
			return 3;
		}
		request.addParameter("device_id", device_id);
		request.addParameter("type", type);
		request.addParameter("account_key", account_key);
		request.addParameter("app_version", app_version);
		request.setHttpMethod(1);
		return StartupApi.dispatch(request);
	}

	public static int initDevice(String app_id, String device_key, String device_type, String channel_id, String app_version, KTNetRequestListener listener) {
		String url = baseUrl + StartupApi.deviceInitPath;
		KTNetRequest request = StartupApi.createRequest(url, listener);
		if (request == null) {
			return 3;
		}
		request.addParameter("app_id", app_id);
		request.addParameter("device_key", device_key);
		request.addParameter("device_type", device_type);
		request.addParameter("channel_id", channel_id);
		request.addParameter("app_version", app_version);
		request.setHttpMethod(1);
		return StartupApi.dispatch(request);
	}

	public static int submitAccount(String device_id, String account_id, String app_version, JSONArray datas, KTNetRequestListener listener) {
		String url = baseUrl + StartupApi.accountSubmitPath;
		KTNetRequest request = StartupApi.createRequest(url, listener);
		if (request == null) {
			return 3;
		}
		request.addParameter("device_id", device_id);
		request.addParameter("account_id", account_id);
		request.addParameter("app_version", app_version);
		// datas must be non-null; its JSON text is sent as one form field and included in the
		// signature.
		request.addParameter("datas", datas.toString());
		request.setHttpMethod(1);
		return StartupApi.dispatch(request);
	}

	private static KTNetRequest createRequest(String url, KTNetRequestListener listener) {
		KTNetRequest ret = null;
		// With no baseUrl the listener is called at once on the caller's thread with a null
		// request and the JSON body {"code":3}, and null is returned, so listener must be
		// non-null.
		if (TextUtils.isEmpty(baseUrl)) {
			JSONObject json = new JSONObject();
			try {
				json.put("code", 3);
			}
			catch (JSONException e) {}
			listener.onNetRequestComplete(null, false, null, json);
		} else {
			ret = new KTNetRequest();
			ret.setDispatchResponseInMainThread(false);
			ret.setURL(url);
			ret.addListener(listener);
			ret.setContentType("multipart/form-data");
			ret.addParameter("os", "android");
			ret.addParameter("os_version", Build.VERSION.RELEASE);
			ret.addParameter("country", Locale.getDefault().getCountry());
			// The millisecond timestamp is signed along with everything else, so two otherwise
			// equal requests get different signs.
			ret.addParameter("timestamp", System.currentTimeMillis());
			ret.setMIMEDataParser(KTNetJSONParser.getInstance());
			// Both parsers hand back the raw parsed JSON, so listeners receive the server's
			// JSONObject itself.
			ret.setModelParser(new KTNetModelParser() {
				@Override
				public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object rawData) {
					return rawData;
				}

				@Override
				public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object rawData) {
					return rawData;
				}

				@Override
				public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object rawData) {
					boolean ret = false;
					if (rawData != null && rawData instanceof JSONObject) {
						JSONObject root = (JSONObject) rawData;
						// optString turns a numeric 0 into "0", so a numeric or a text zero both
						// count; a missing code yields no match and means failure.
						if ("0".equalsIgnoreCase(root.optString("code"))) {
							ret = true;
						}
					}
					return ret;
				}
			});
		}
		return ret;
	}

	// Signs the sorted non-file parameters, joined as key%3Dvalue pairs separated by %26.
	private final static void signRequest(KTNetRequest request) {
		// TreeSet orders the keys in String order, which fixes the order of the signed pairs
		// whatever order they were added in.
		Set<String> signKeys = new TreeSet<String>(request.getParameterNames());
		String sign;
		// Drops any earlier sign so that an existing signature is never fed into the new one.
		if (signKeys.contains("sign")) {
			signKeys.remove("sign");
		}
		Set<String> fileNameKeys = request.getFileNames();
		Iterator iterator;
		// File parts such as binary uploads are left out of the signature.
		if (fileNameKeys != null) {
			iterator = fileNameKeys.iterator();
			while (iterator.hasNext()) {
				signKeys.remove(iterator.next());
			}
		}
		sign = "";
		boolean signFirst = true;
		iterator = signKeys.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			// With parameters b=2 and a=1 the string becomes a%3D1%26b%3D2, with no separator
			// before the first pair.
			sign = sign + (signFirst ? "" : "%26") + key + "%3D" + request.getParameter(key);
			signFirst = false;
		}
		// The salt is hashed on its own first, then the hashed salt and the pair string are hashed
		// together.
		request.addParameter("sign", HashUtil.hash(HashUtil.hash("YOUR_SIGN_SALT") + sign));
	}
}
