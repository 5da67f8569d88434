/*
 * Static helpers that start and end sessions and send events through AnalyticsAgent under one of
 * two keys held in FeatureSwitch. The primary methods and trackEvent use analyticsKeyForKt, and
 * the secondary ones use analyticsKeyForGame. Each call does nothing while its key is empty. A
 * shared firstUse flag links trackEvent and reportFirstUse, so the one-off first-use event is only
 * sent before trackEvent has sent anything, and setFirstUse can set or clear the flag from
 * outside.
 */
package com.elmetia.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.analytics.AnalyticsAgent;
import com.elmetia.model.FeatureSwitch;

import java.util.Map;

/**
 * Reports sessions and events to the analytics agent under the configured keys.
 */
public class Analytics {

    /**
     * Starts true. It is cleared by trackEvent when that sends, and by reportFirstUse, and can be
     * set either way through setFirstUse.
     */
    private static boolean firstUse = true;

    public static void logEvent(final Context context, final String event) {
    }

    public static void trackEvent(final Context context, final String event,
                                  Map<String, String> params) {
        if (!TextUtils.isEmpty(FeatureSwitch.analyticsKeyForKt)) {
            // Cleared before sending, so a later reportFirstUse sends nothing once a regular event
            // has gone out.
            firstUse = false;
            AnalyticsAgent.trackEvent(context, FeatureSwitch.analyticsKeyForKt, event,
                    params);
        }
    }

    public static void setFirstUse(boolean used) {
        Analytics.firstUse = used;
    }

    public static void startSecondarySession(final Context context) {
        if (!TextUtils.isEmpty(FeatureSwitch.analyticsKeyForGame)) {
            AnalyticsAgent.startSession(context, FeatureSwitch.analyticsKeyForGame);
        }
    }

    public static void trackPrimaryEvent(final Context context,
                                         final String event, Map<String, String> params) {
        // Same key and call as trackEvent, but firstUse is left untouched, so these events do not
        // suppress reportFirstUse.
        if (!TextUtils.isEmpty(FeatureSwitch.analyticsKeyForKt)) {
            AnalyticsAgent.trackEvent(context, FeatureSwitch.analyticsKeyForKt, event,
                    params);
        }
    }

    public static void endSecondarySession(final Context context) {
        if (!TextUtils.isEmpty(FeatureSwitch.analyticsKeyForGame)) {
            AnalyticsAgent.endSession(context, FeatureSwitch.analyticsKeyForGame);
        }
    }

    public static void trackSecondaryEvent(final Context context,
                                           final String event, Map<String, String> params) {
        if (!TextUtils.isEmpty(FeatureSwitch.analyticsKeyForGame)) {
            AnalyticsAgent.trackEvent(context, FeatureSwitch.analyticsKeyForGame, event,
                    params);
        }
    }

    public static void endPrimarySession(Context context) {
        if (!TextUtils.isEmpty(FeatureSwitch.analyticsKeyForKt)) {
            AnalyticsAgent.endSession(context, FeatureSwitch.analyticsKeyForKt);
        }
    }

    /**
     * Sends "elmetia_used" only if no event has gone through trackEvent yet.
     */
    public static void reportFirstUse(Context context) {
        if (firstUse) {
            trackEvent(context, "elmetia_used", null);
            // Also cleared here because trackEvent only clears it when the key is set. With an
            // empty key the flag still drops, so the first-use attempt is made once.
            firstUse = false;
        }
    }
}
