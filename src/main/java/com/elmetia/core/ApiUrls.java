/*
 * init copies the manifest value into a static once, while resolve reads the system property again
 * on every call, so a property set later still takes effect. resolve only joins strings and does
 * not check the result.
 */
package com.elmetia.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Turns a server path ("game/general/baseinfo") into a URL on the community server. The server's
 * base is a setting: the manifest meta-data "elmetia.server.base" read by init at the start, or
 * the system property of the same name, which wins (runs and tests point it at the stand-in).
 */
public class ApiUrls {
    public static final String BASE_SETTING = "elmetia.server.base";

    private static String base;

    public static void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing or null key leaves any earlier base unchanged, and a package that cannot
            // be found is swallowed by the empty catch.
            if (metaData != null && metaData.getString(BASE_SETTING) != null) {
                base = metaData.getString(BASE_SETTING);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static String resolve(String path) {
        String server = System.getProperty(BASE_SETTING, base);
        if (server == null) {
            server = "";
        }
        // Adds a slash only when the base lacks a trailing one: base "srv" with path "game/x"
        // gives "srv/game/x", and base "srv/" gives the same. With neither setting, server is ""
        // and the result is "/game/x".
        return server.endsWith("/") ? server + path : server + "/" + path;
    }
}
