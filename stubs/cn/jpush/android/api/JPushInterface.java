/*
 * Stand-in for the JPush SDK (cn.jpush.android.api, outside code). No push service: lifecycle
 * calls are kept in calls, and the registration id is one made for this install.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class JPushInterface {
    public static final List<String> calls = new ArrayList<String>();

    public static void onResume(Context context) {
        calls.add("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        calls.add("onPause " + context.getClass().getSimpleName());
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            // The id is made locally and is never empty here. JPush assigns its id from its
            // servers after registration.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        return id;
    }
}
