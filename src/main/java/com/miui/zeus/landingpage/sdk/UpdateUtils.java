/*
 * Decides whether background update traffic may go out: it checks the Data Saver setting for this
 * app and whether the active network is unmetered.
 */
package com.miui.zeus.landingpage.sdk;

import android.content.Context;
import android.net.ConnectivityManager;

public class UpdateUtils {
    /**
     * Returns true only when Data Saver restricts this app's background data, and it logs that
     * under the caller's tag. If there is no connectivity service, nothing is blocked.
     */
    public static boolean isUpdateBlocked(Context context, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            Logger.info(tag, "Data Saver restricts background data, update blocked.");
            return true;
        }
        return false;
    }

    public static boolean isNetworkAllowed() {
        // Uses ContextUtils.sAppContext, so ContextUtils.getAppContext must have run first or this
        // throws NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) ContextUtils.sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Allows traffic only on an active network that is not metered. If there is no
        // connectivity service, it gives false.
        return cm != null && !cm.isActiveNetworkMetered();
    }
}
