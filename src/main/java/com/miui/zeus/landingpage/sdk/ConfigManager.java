/*
 * Keeps one process-wide instance bound to the application context and reads a stored version
 * string from the "analytics_config" preferences. A missing value becomes 0.0.0.
 */
package com.miui.zeus.landingpage.sdk;

import android.content.Context;

public class ConfigManager {
    private static final String PREFS_NAME = "analytics_config";
    private static final String KEY_VERSION = "version";

    private static volatile ConfigManager sInstance = null;

    private Context mContext;

    private ConfigManager(Context context) {
        mContext = ContextUtils.getAppContext(context);
    }

    /**
     * Synchronized, so two threads can't each build an instance. Only the first caller's context
     * is used, and later arguments are ignored.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigManager(context);
        }
        return sInstance;
    }

    public VersionInfo getVersionInfo() {
        // Reads the preference on every call, so a newly written value shows up at once. A missing
        // key gives "0.0.0", which parses to all zeros.
        return new VersionInfo(mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_VERSION, "0.0.0"));
    }
}
