/*
 * Reads the running app's own versionCode through the package manager, and logs and returns 0 if
 * that lookup throws.
 */
package com.miui.zeus.landingpage.sdk;

import android.content.Context;

public class AppInfo {
    private static final String TAG = "AppInfo";

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.error(TAG, "getVersionCode", e);
            // A failed lookup also gives 0, so callers cannot tell it apart from a real
            // versionCode of 0.
            return 0;
        }
    }
}
