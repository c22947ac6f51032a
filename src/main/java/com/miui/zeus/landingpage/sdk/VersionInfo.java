/*
 * Parses a dotted version string into major, minor and code, turning every missing or bad part
 * into 0. toString writes the three parts back joined by dots.
 */
package com.miui.zeus.landingpage.sdk;

public class VersionInfo {
    public int major;
    public int minor;
    public int code;

    public VersionInfo(String version) {
        // A null version gives an empty array, so all three parts become 0.
        String[] parts = version == null ? new String[0] : version.split("\\.");
        major = part(parts, 0);
        minor = part(parts, 1);
        code = part(parts, 2);
    }

    private static int part(String[] parts, int index) {
        try {
            return Integer.parseInt(parts[index].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + code;
    }
}
