/*
 * Writes each message to the Android log at debug priority under the DCSim tag.
 */
package com.dataeye.sim;

import android.util.Log;

/** Debug output of the SIM readers. */
class DebugLog {
    static void log(String message) {
        Log.d("DCSim", message);
    }
}
