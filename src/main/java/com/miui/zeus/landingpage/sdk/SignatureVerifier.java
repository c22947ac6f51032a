/*
 * Accepts a package only when it has at least one signing certificate and every certificate's MD5
 * equals the one fixed constant.
 */
package com.miui.zeus.landingpage.sdk;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

public class SignatureVerifier {
    /** MD5 of the certificate that signs this library's update packages. */
    private static final String UPDATE_CERT_MD5 = "bb22dbcf435ebe2125e9ba9275bb2ef7";

    public static boolean verify(PackageInfo packageInfo) {
        // Null info, no signature array, or an empty one is refused. Without this check an empty
        // array would pass the loop and return true.
        if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return false;
        }
        for (Signature signature : packageInfo.signatures) {
            // Every signer must match, so a package that carries the expected certificate plus one
            // more is still refused.
            if (!UPDATE_CERT_MD5.equals(HashUtils.hash(signature.toByteArray()))) {
                return false;
            }
        }
        return true;
    }
}
