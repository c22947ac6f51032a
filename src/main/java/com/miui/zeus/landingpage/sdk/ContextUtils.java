/*
 * Turns any context into the application context and reads the signing certificates of an APK file
 * on disk.
 */
package com.miui.zeus.landingpage.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class ContextUtils {
    static volatile Context sAppContext;

    public static Context getAppContext(Context context) {
        // Caches the application context in sAppContext as a side effect.
        // UpdateUtils.isNetworkAllowed reads that field, so this must run at least once before it.
        sAppContext = context.getApplicationContext();
        return sAppContext;
    }

    public static PackageInfo getApkInfo(Context context, File file) {
        // GET_SIGNATURES asks the package manager to fill PackageInfo.signatures, which
        // SignatureVerifier.verify checks. An unparsable file can give null.
        return context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
    }
}
