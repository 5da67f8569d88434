/* Stand-in for the DataEye SDK's event calls (com.dataeye, outside code): records them. */
package com.dataeye;

import java.util.Map;
import java.util.TreeMap;

public class DCEvent {
    public static void onEvent(String eventId) {
        DCAgent.record("DCEvent.onEvent", eventId);
    }

    public static void onEvent(String eventId, String label) {
        DCAgent.record("DCEvent.onEvent", eventId, label);
    }

    public static void onEvent(String eventId, Map<String, String> map) {
        DCAgent.record("DCEvent.onEvent", eventId, new TreeMap<String, String>(map));
    }

    public static void onEventCount(String eventId, int count) {
        DCAgent.record("DCEvent.onEventCount", eventId, count);
    }
}
