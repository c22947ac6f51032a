/*
 * Fixed settings: APP_VERSION parses "1.0.0" through VersionInfo into major 1, minor 0, code 0.
 */
package com.miui.zeus.landingpage.sdk;

public class Config {
    public static final VersionInfo APP_VERSION = new VersionInfo("1.0.0");
    public static final int CONNECT_TIMEOUT = 10000;
}
