/*
 * Writes string entries into a private preferences file named after the appKey. init must run
 * before putString, because prefs stays null until it does.
 */
package com.dataeye.push.log;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push registration records, kept in one preferences file per appKey; init picks the file
 * that the next writes go to.
 */
class PushPrefs {
    private static SharedPreferences prefs;

    static void init(Context context, String appKey) {
        prefs = context.getSharedPreferences("DC_Push_" + appKey, Context.MODE_PRIVATE);
    }

    static void putString(String key, String value) {
        // commit writes to disk before it returns.
        prefs.edit().putString(key, value).commit();
    }
}
