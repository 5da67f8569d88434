/* Stand-in for the DataEye SDK's level calls (com.dataeye.plugin, outside code): records them. */
package com.dataeye.plugin;

import com.dataeye.DCAgent;

public class DCLevels {
    public static void begin(String levelId) {
        DCAgent.record("DCLevels.begin", levelId);
    }

    public static void fail(String levelId, String reason) {
        DCAgent.record("DCLevels.fail", levelId, reason);
    }

    public static void complete(String levelId) {
        DCAgent.record("DCLevels.complete", levelId);
    }
}
