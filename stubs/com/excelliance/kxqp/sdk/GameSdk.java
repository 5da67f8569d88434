/*
 * Stand-in for the update SDK (com.excelliance.kxqp.sdk, outside code). There is no update
 * server: each query is kept in queries and answered NO_UPDATE.
 */
package com.excelliance.kxqp.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class GameSdk {
    public static final int NO_UPDATE = 0;
    public static final List<String> queries = new ArrayList<String>();

    public static void queryUpdate(Activity activity, IQueryUpdateCallback callback, boolean showUi) {
        queries.add(activity.getPackageName() + " showUi=" + showUi);
        callback.onUpdateResult(NO_UPDATE);
    }
}
