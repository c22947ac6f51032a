/*
 * Drives a real update check by hand against an UpdateServer already running, instead of asserting
 * results. It marks Wi-Fi as connected, registers a listener that prints the channel and force
 * flag, and starts a check for the channel path. Then it waits up to 20 seconds for that listener
 * and prints shouldCheckUpdate before and after, so you can see how the check changed the next
 * check time.
 */
package com.miui.zeus.landingpage.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's part of an update, run against a running UpdateServer:
 * mvn -q test -Dtest=UpdateExample -Dchannel=/some/path/core.apk
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
    @Test
    public void update() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, which the update code needs in order to treat the network as
        // usable for downloading.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The listener counts this down, so the wait below ends as soon as an update arrives.
        CountDownLatch received = new CountDownLatch(1);
        UpdateManager manager = UpdateManager.getInstance(context);
        manager.setUpdateListener((channel, force) -> {
            System.out.println("update received: channel=" + channel + ", force=" + force);
            received.countDown();
        });
        System.out.println("shouldCheckUpdate: " + manager.shouldCheckUpdate());
        // The channel path comes from -Dchannel and defaults to "core.apk" in the working
        // directory.
        manager.checkUpdate(System.getProperty("channel", "core.apk"));
        // Waiting is needed because the check runs on UpdateScheduler's thread. A timeout only
        // prints a message, so the run never fails.
        if (!received.await(20, TimeUnit.SECONDS)) {
            System.out.println("no update came");
        }
        System.out.println("shouldCheckUpdate: " + manager.shouldCheckUpdate());
    }
}
