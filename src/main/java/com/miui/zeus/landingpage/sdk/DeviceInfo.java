/*
 * Reads fixed build properties of the device (name, model, incremental build, build type) and
 * makes a random number string.
 */
package com.miui.zeus.landingpage.sdk;

import android.os.Build;

import java.util.Random;

public class DeviceInfo {
    private static final Random sRandom = new Random();

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getFlag() {
        return Build.TYPE;
    }

    public static String getRandom() {
        // nextInt(100) gives 0 to 99 inclusive, and each call draws a new value, e.g. "42".
        return String.valueOf(sRandom.nextInt(100));
    }
}
