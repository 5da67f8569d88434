/*
 * Turns a response body, decoded as UTF-8, into a JSONObject, giving null for a missing response
 * or body and for any text that isn't a JSON object, such as an array.
 */
package com.lanvotec.net;

import org.json.JSONObject;

/**
 * Reads an answer's body as a JSON object (null when it is not one).
 */
public class KTNetJSONParser {
    /**
     * The parser keeps no state, so one shared instance serves every request.
     */
    private static final KTNetJSONParser instance = new KTNetJSONParser();

    public static KTNetJSONParser getInstance() {
        return instance;
    }

    public Object parse(KTNetResponse response) {
        if (response == null || response.data == null) {
            return null;
        }
        try {
            return new JSONObject(new String(response.data, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
