// Stand-in for the outside analytics library that UpdateManager imports; no registry serves it.
// It holds only isUpdateEnable(), which answers from a static field that is true.
package com.xiaomi.analytics;

public class Analytics {
    private static boolean sUpdateEnable = true;

    public static boolean isUpdateEnable() {
        return sUpdateEnable;
    }
}
