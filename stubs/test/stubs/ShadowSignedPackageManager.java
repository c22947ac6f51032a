// Stand-in for the host's collection of APK signatures: Robolectric answers null for
// getPackageArchiveInfo with GET_SIGNATURES, as its StrictJarFile is native. This shadow takes
// Robolectric's answer without that flag and fills `signatures` from the package's v1 signature,
// read and verified with java.util.jar.JarFile; an unsigned or tampered package gives null.
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) {
            return info;
        }
        // Only v1 JAR signatures are read here, so a package signed only with APK Signature Scheme
        // v2 or v3 gives null, while Android's package manager also reads those schemes.
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            CodeSigner[] signers = null;
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes(); // verifies the entry against its signature
                }
                signers = entry.getCodeSigners();
                if (signers == null) {
                    return null;
                }
            }
            if (signers == null) {
                return null;
            }
            info.signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                info.signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
