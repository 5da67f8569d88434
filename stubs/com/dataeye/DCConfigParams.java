/*
 * Stand-in for the DataEye SDK's online parameters (com.dataeye, outside code). No server: the
 * parameters are those a run puts in params, and update() tells the listener at once.
 */
package com.dataeye;

import java.util.HashMap;
import java.util.Map;

public class DCConfigParams {
    public static final Map<String, Integer> params = new HashMap<String, Integer>();
    private static ConfigParamsUpdateListener listener;

    public static void setConfigParamsUpdateListener(ConfigParamsUpdateListener l) {
        listener = l;
    }

    public static void update() {
        DCAgent.record("DCConfigParams.update");
        if (listener != null) {
            listener.callback();
        }
    }

    public static int getParameterInt(String key, int defaultValue) {
        Integer value = params.get(key);
        return value == null ? defaultValue : value;
    }
}
