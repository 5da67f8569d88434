/*
 * Builds and sends requests that all share one JSON parser and one envelope parser. create sets
 * the URL, listener, parsers and optional user token; send checks the feature switch, signs if
 * asked and dispatches; the envelope parser then decides success from the "code" field and builds
 * the model or KTError the listener gets. Signing reads the parameters at send time, so every
 * parameter must be added before send is called.
 */
package com.elmetia.net.request;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.util.HashUtil;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.ItemModel;
import com.elmetia.open.KTError;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Requests to the community server. The server answers {"code": 0, "data": {...}} on success
 * (data becomes the success model: the request's success object or a new success class instance
 * filled by fromJSON, else the data object itself) and {"code": n, "message": "..."} on failure,
 * which reaches the listener as KTError(n, message); a request that gets no answer fails with
 * code -1. The error is never null on failure.
 */
public class NetRequests {

    /**
     * Has no fields, so this one instance serves every request.
     */
    private static final KTNetModelParser envelopeParser = new KTNetModelParser() {
        @Override
        public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object rawData) {
            // A missing or non-numeric code reads as -1, so a body without a numeric code of 0
            // fails.
            return rawData instanceof JSONObject && ((JSONObject) rawData).optInt("code", -1) == 0;
        }

        @Override
        public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object rawData) {
            JSONObject data = ((JSONObject) rawData).optJSONObject("data");
            if (data == null) {
                // An absent data object becomes an empty one, so fromJSON is never handed null.
                data = new JSONObject();
            }
            // A success object set on the request wins; a new instance of the success class is
            // made only when none is set.
            ItemModel model = (ItemModel) request.getSuccessObject();
            if (model == null && request.getSuccessClass() != null) {
                try {
                    model = (ItemModel) request.getSuccessClass().newInstance();
                } catch (Exception e) {
                    // A class that cannot be instantiated, such as one without a public
                    // no-argument constructor, is rethrown unchecked here instead of becoming a
                    // KTError.
                    throw new IllegalStateException(e);
                }
            }
            if (model == null) {
                return data;
            }
            model.fromJSON(data, null);
            return model;
        }

        @Override
        public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object rawData) {
            // A JSON body with a code keeps the server's code and message; a missing message
            // becomes the empty string.
            if (rawData instanceof JSONObject && ((JSONObject) rawData).has("code")) {
                JSONObject root = (JSONObject) rawData;
                return new KTError(root.optInt("code", -1), root.optString("message"));
            }
            // Any other body falls back to -1: no response gives "Network error", while an HTML
            // page with status 502 gives "Server error 502".
            return new KTError(-1, response == null ? "Network error" : "Server error " + response.getStatusCode());
        }
    };

    /**
     * A request to url; with userRequired, the logged-in user's token goes with it as user_token.
     */
    public static KTNetRequest create(String url, boolean userRequired, KTNetRequestListener listener) {
        KTNetRequest request = new KTNetRequest();
        request.setURL(url);
        if (listener != null) {
            request.addListener(listener);
        }
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(envelopeParser);
        if (userRequired) {
            CheckableItem user = LoginManager.getLoginUser();
            // Without a logged-in user the request goes out with no user_token, and no error is
            // raised here.
            if (user != null) {
                request.addParameter("user_token", user.userToken);
            }
        }
        return request;
    }

    /**
     * Sends the request unless the portal has switched the SDK off (extra "skip-ktenabled-check"
     * sends it anyway); signs it first when extra "sign-required" is set. Returns its tag.
     */
    public static int send(KTNetRequest request) {
        // A new dispatcher per call; cancel uses the static KTNetDefaultDispatcher.cancel with the
        // tag, so no dispatcher has to be kept.
        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
        // Only Boolean.TRUE counts for these extras, so a missing extra or the string "true" does
        // not skip the check.
        if (!FeatureSwitch.isEnabled() && !Boolean.TRUE.equals(request.getExtra("skip-ktenabled-check"))) {
            dispatcher.dispatchError(request, new KTError(-1, "ElmeTia Feature is disabled in portal side"));
            // The tag is returned on this path too, so the caller gets one whether or not the
            // request was sent.
            return request.getTag();
        }
        if (Boolean.TRUE.equals(request.getExtra("sign-required"))) {
            // Signing comes right before dispatch so the signature covers every parameter added so
            // far.
            sign(request);
        }
        dispatcher.dispatchRequest(request);
        return request.getTag();
    }

    public static void cancel(int tag) {
        KTNetDefaultDispatcher.cancel(tag);
    }

    // The scheme StartupApi signs with: the sorted non-file parameters as key%3Dvalue pairs joined
    // by %26, hashed after the hash of the secret (here the app secret).
    private static void sign(KTNetRequest request) {
        // TreeSet sorts the names in String order, so the signed text does not depend on the order
        // parameters were added; an old sign is removed so re-signing never hashes it.
        Set<String> keys = new TreeSet<String>(request.getParameterNames());
        keys.remove("sign");
        keys.removeAll(request.getFileNames());
        StringBuilder pairs = new StringBuilder();
        for (String key : keys) {
            if (pairs.length() > 0) {
                pairs.append("%26");
            }
            // Values are appended as they are; for example a=1 and b=2 give a%3D1%26b%3D2.
            pairs.append(key).append("%3D").append(request.getParameter(key));
        }
        request.addParameter("sign", HashUtil.hash(HashUtil.hash(AppContext.getAppSecret()) + pairs));
    }
}
