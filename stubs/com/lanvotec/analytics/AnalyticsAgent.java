/*
 * Stand-in for the outside analytics service behind com.lanvotec.analytics.AnalyticsAgent (its
 * vendor is not named in the code). It sends nothing: it keeps the sessions and events it is
 * handed, so that a run can read them.
 */
package com.lanvotec.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsAgent {
    /** One entry per event: the app key, the event name and its parameters (may be null). */
    public static final List<Object[]> events = new ArrayList<Object[]>();

    /** The app keys whose session is open. */
    public static final List<String> sessions = new ArrayList<String>();

    public static synchronized void trackEvent(Context context, String appKey, String event, Map<String, String> params) {
        events.add(new Object[] {appKey, event, params});
    }

    public static synchronized void startSession(Context context, String appKey) {
        sessions.add(appKey);
    }

    public static synchronized void endSession(Context context, String appKey) {
        sessions.remove(appKey);
    }
}
