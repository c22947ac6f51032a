/*
 * Hashes text or bytes with MD5 and returns the digest as lowercase hex. SignatureVerifier uses it
 * to compare certificates.
 */
package com.miui.zeus.landingpage.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String hash(String text) {
        // Encoding as UTF-8 makes the same text hash the same way whatever the platform's default
        // charset is.
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // %02x keeps the leading zero, so byte 0x0a becomes "0a" and the result is always
                // 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must supply, so this only wraps a checked
            // exception that should not occur.
            throw new IllegalStateException(e);
        }
    }
}
