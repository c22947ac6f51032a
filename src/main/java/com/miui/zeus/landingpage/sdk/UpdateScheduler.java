/*
 * Runs submitted tasks on one background thread, one at a time, in the order they were submitted.
 * The tests rely on this order to wait for earlier work.
 */
package com.miui.zeus.landingpage.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateScheduler {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void schedule(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
