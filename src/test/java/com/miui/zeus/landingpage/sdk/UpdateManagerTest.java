package com.miui.zeus.landingpage.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * A package signed with the certificate that SignatureVerifier expects. Its name makes the
     * server offer version 1.2.7.
     */
    private static final File SIGNED_APK = new File("stubs/update/1.2.7.apk");

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Context mContext;
    private ConnectivityManager mConnectivity;
    private UpdateServer mServer;
    private File mFolder;
    private File mChannel;
    private String mReceived;

    @Before
    public void setUp() throws Exception {
        // Clears the private singleton by reflection so each test builds a fresh UpdateManager
        // instead of keeping one made in an earlier test.
        Field instance = UpdateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mContext = RuntimeEnvironment.getApplication();
        mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        mFolder = mTemp.newFolder("update");
        // The channel file starts absent. A test sees a download only if the update code creates
        // it.
        mChannel = new File(mTemp.getRoot(), "core.apk");
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            // Frees port 443 for the next test's server.
            mServer.stop();
        }
    }

    private void setNetwork(int type) {
        // Replaces the active network with a connected one of the given type. Tests switch to
        // TYPE_MOBILE to get a metered network.
        shadowOf(mConnectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void startServer(File apk, long delaySeconds, long clockOffset) throws Exception {
        if (apk != null) {
            // Saved as 1.2.7.apk whatever the source name, because the server takes the offered
            // version from the file name.
            Files.copy(apk.toPath(), new File(mFolder, "1.2.7.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // delaySeconds is the delay the server reports, and clockOffset moves the server's clock
        // in milliseconds when it checks the request time.
        mServer = new UpdateServer(mFolder, delaySeconds, clockOffset);
        mServer.start();
    }

    /** Checks through UpdateManager, then waits until the check and any download it scheduled ran. */
    private void checkAndWait() throws Exception {
        UpdateManager manager = UpdateManager.getInstance(mContext);
        manager.setUpdateListener((channel, force) -> mReceived = channel + " force=" + force);
        manager.checkUpdate(mChannel.getPath());
        // The executor runs one task at a time in order, so a no-op latch task finishes only after
        // all work queued before it. The first pass waits for the check, and the second waits for
        // any download that the check queued.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            UpdateScheduler.schedule(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
    }

    private long savedNextCheckTime() {
        // Reads the stored next check time. -1 means it was never written.
        return mContext.getSharedPreferences("analytics_updater", Context.MODE_PRIVATE).getLong("updateTime", -1);
    }

    @Test
    public void checkDownloadsSignedUpdateToChannel() throws Exception {
        // force=true below needs the server to see an installed major version lower than 1, the
        // major of 1.2.7, because it compares only the top bits above bit 40.
        startServer(SIGNED_APK, 24 * 60 * 60, 0);
        checkAndWait();
        assertEquals(mChannel.getPath() + " force=true", mReceived);
        assertArrayEquals(Files.readAllBytes(SIGNED_APK.toPath()), Files.readAllBytes(mChannel.toPath()));
        // No ".tmp" file may be left beside the channel after a successful download.
        assertFalse(new File(mChannel.getPath() + ".tmp").exists());
    }

    @Test
    public void packageSignedByAnotherKeyIsRejected() throws Exception {
        // This package is signed with another key, so its certificate's MD5 differs and the test
        // expects no listener call and no channel file.
        startServer(new File("src/test/resources/other-signed.apk"), 24 * 60 * 60, 0);
        checkAndWait();
        assertNull(mReceived);
        assertFalse(mChannel.exists());
    }

    @Test
    public void certificateThatDoesNotNameTheHostIsRejected() throws Exception {
        startServer(SIGNED_APK, 24 * 60 * 60, 0);
        mServer.stop();
        mServer.mDownloadHost = "127.0.0.1";
        mServer.start();
        checkAndWait();
        assertNull(mReceived);
        assertFalse(mChannel.exists());
        mServer.stop();
        // Now the check request itself meets a certificate that doesn't name
        // config.update.example. The test expects the stored next check time to be 0.
        mServer.mKeyStore = "src/test/resources/other-host.p12";
        mServer.start();
        checkAndWait();
        assertEquals(0, savedNextCheckTime());
    }

    @Test
    public void nothingNewerDownloadsNothingButDefersNextCheck() throws Exception {
        // An empty folder means the server offers nothing newer and replies only with a delay.
        startServer(null, 24 * 60 * 60, 0);
        assertTrue(UpdateManager.getInstance(mContext).shouldCheckUpdate());
        checkAndWait();
        assertNull(mReceived);
        // The test expects the reported delay to push the next check into the future, so
        // shouldCheckUpdate turns false.
        assertFalse(UpdateManager.getInstance(mContext).shouldCheckUpdate());
    }

    @Test
    public void serverClockOffByAnHourIsRetriedWithServerTime() throws Exception {
        // The server's clock runs an hour ahead, beyond its 5-minute skew limit. It answers code
        // -8 with its own time, and the test expects the client to retry with that time and then
        // download.
        startServer(SIGNED_APK, 24 * 60 * 60, 60 * 60 * 1000L);
        checkAndWait();
        assertTrue(mChannel.exists());
    }

    @Test
    public void delayIsClampedToMinAndMax() throws Exception {
        // A reported delay of 1 second must be raised to the minimum delay.
        assertSavedDelay(1, UpdateManager.getMinDelay());
        // Stopped first because the next startServer binds port 443 again.
        mServer.stop();
        // A reported delay of 365 days must be cut to the maximum delay.
        assertSavedDelay(365 * 24 * 60 * 60, UpdateManager.getMaxDelay());
    }

    private void assertSavedDelay(long delaySeconds, long expected) throws Exception {
        startServer(null, delaySeconds, 0);
        long before = System.currentTimeMillis();
        checkAndWait();
        long saved = savedNextCheckTime();
        // The saved time falls between the start time plus the expected delay and the present plus
        // that delay, which allows for the time the check took.
        assertTrue(saved >= before + expected && saved <= System.currentTimeMillis() + expected);
    }

    @Test
    public void meteredNetworkWaitsWithVersionWhoseCodeIsNotZero() throws Exception {
        // A mobile network counts as metered here, so the test expects neither a listener call nor
        // a channel file, even though 1.2.7 is on offer.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        startServer(SIGNED_APK, 24 * 60 * 60, 0);
        checkAndWait();
        assertNull(mReceived);
        assertFalse(mChannel.exists());
    }

    @Test
    public void dataSaverBlocksCheckAndSendsNoRequest() throws Exception {
        startServer(SIGNED_APK, 24 * 60 * 60, 0);
        shadowOf(mConnectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        checkAndWait();
        assertNull(mReceived);
        // -1 shows that no next check time was ever stored, which the test takes to mean that no
        // check went out.
        assertEquals(-1, savedNextCheckTime());
    }

    @Test
    public void shouldCheckUpdateOnFreshInstallButNotUnderDataSaver() {
        UpdateManager manager = UpdateManager.getInstance(mContext);
        // On a fresh install with no stored time, a check is due.
        assertTrue(manager.shouldCheckUpdate());
        shadowOf(mConnectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertFalse(manager.shouldCheckUpdate());
    }
}
