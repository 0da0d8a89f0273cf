package com.garrobex.mobile.android.autoblog360.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/**
 * The host's part for the tests: the content stand-in on this machine, the sync service run when
 * the app starts it, the network switched on and off, and waiting for background work.
 */
public class TestHost {

    /** Starts the content stand-in on the port api_base_url names, once per test run. */
    public static void startContentServer() throws Exception {
        try {
            ContentServer.start(8360, new File("stubs/catalogue/catalogue.txt"));
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
    }

    /** Runs every sync the app has started, in order, as the device's IntentService would. */
    public static void runSync() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(SyncService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        idle();
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets loaders, downloads and posted work finish. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
