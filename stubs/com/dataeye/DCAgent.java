/*
 * Stand-in for the DataEye analytics SDK (com.dataeye, outside code). Nothing is sent: every
 * call into the SDK's classes is kept in calls, as "Class.method arg, arg, ...".
 */
package com.dataeye;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class DCAgent {
    public static final List<String> calls = new ArrayList<String>();

    public static synchronized void record(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method);
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? " " : ", ").append(args[i]);
        }
        calls.add(sb.toString());
    }

    public static void setDebugMode(boolean debug) {
        record("DCAgent.setDebugMode", debug);
    }

    public static void openAdTracking() {
        record("DCAgent.openAdTracking");
    }

    public static void setReportMode(int mode) {
        record("DCAgent.setReportMode", mode);
    }

    public static void onResume(Activity activity) {
        record("DCAgent.onResume", activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        record("DCAgent.onPause", activity.getClass().getSimpleName());
    }

    public static void uploadNow() {
        record("DCAgent.uploadNow");
    }

    public static void onKillProcessOrExit() {
        record("DCAgent.onKillProcessOrExit");
    }
}
