/*
 * init stores the Activity and the secret in statics, and until it runs getContext and
 * getAppSecret return null. getContext hands back the Activity itself, which is why callers can
 * cast it back to Activity.
 */
package com.elmetia.core;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's hold on the game: the current Activity (pages, dialogs and the casts to Activity use
 * it) and the app secret that reward signatures are checked with. The game's start sets both.
 */
public class AppContext {

    private static Activity activity;

    private static String appSecret;

    public static void init(Activity activity, String appSecret) {
        AppContext.activity = activity;
        AppContext.appSecret = appSecret;
    }

    public static Context getContext() {
        return activity;
    }

    public static String getAppSecret() {
        return appSecret;
    }
}
