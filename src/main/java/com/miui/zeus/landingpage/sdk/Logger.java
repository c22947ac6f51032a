/*
 * Sends info and error messages to the Android log, with every tag given a common prefix.
 */
package com.miui.zeus.landingpage.sdk;

import android.util.Log;

public class Logger {
    private static final String PREFIX = "Analytics-";

    public static String getTag(String tag) {
        // For example, tag "AppInfo" becomes "Analytics-AppInfo".
        return PREFIX + tag;
    }

    public static void info(String tag, String msg) {
        Log.i(getTag(tag), msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(getTag(tag), msg, throwable);
    }
}
