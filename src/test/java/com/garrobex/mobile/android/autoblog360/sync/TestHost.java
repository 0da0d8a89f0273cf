/*
 * Gives tests what a device would provide around the app: a local content server, service intents
 * that actually run, a network switched on or off, and time for the main looper and background
 * threads to finish. The navigation helpers follow the user's way from splash to hub, makes and
 * the settings popup, and idle after each tap so the next screen or popup is ready. The app keeps
 * state in static fields for the whole process, so a test resets the database before relying on
 * row counts.
 */
package com.garrobex.mobile.android.autoblog360.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.ui.MakeSelectActivity;
import com.garrobex.mobile.android.autoblog360.ui.ShowroomSelectActivity;
import com.garrobex.mobile.android.autoblog360.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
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
            // The server is never stopped here, so after the first call it keeps running and every
            // later call ends in the bind error.
            ContentServer.start(8360, new File("stubs/catalogue/catalogue.txt"));
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
    }

    /** A fresh start for a test: the content stand-in up, an empty database, a network. */
    public static void prepare() throws Exception {
        startContentServer();
        resetDatabase();
        setNetwork(true);
    }

    /** Runs every sync the app has started, in order, as the device's IntentService would. */
    public static void runSync() {
        // the screens' first queries finish before the sync writes, as on a device where the
        // network is slower than the database
        idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Started services are drained one by one. Only SyncService intents run; others are taken
        // off the queue and dropped. onHandleIntent is called on the test thread, so each sync
        // finishes before the next one starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(SyncService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        // The second idle lets the screens react to what the syncs wrote.
        idle();
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as offline; connected means a Wi-Fi network
        // in state CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets loaders, downloads and posted work finish. */
    public static void idle() {
        // Five rounds of idling with 20 ms sleeps give background threads about 100 ms to post
        // results, and the last idle runs what they posted.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked once more after the loop, so a timeout fails with "timed out
        // waiting" instead of returning quietly.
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
            // The interrupt flag is set again so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The user's way to the hub: the launcher's splash, its start button, then the hub it opens. */
    public static ShowroomSelectActivity openHub() {
        // The splash's sound is reported as 100 ms long, well inside the one second the looper is
        // advanced after the tap.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.imageButton_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Robolectric.buildActivity(ShowroomSelectActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Opens the makes of the first showroom from the app's start: splash, hub, showroom tap. */
    public static MakeSelectActivity openMakes() {
        ShowroomSelectActivity hub = openHub();
        runSync();
        GridView showrooms = (GridView) hub.findViewById(R.id.gridView_showroom_select);
        // Two showrooms are expected, us and ca, as the content server lists them; after ten
        // seconds without them the wait fails.
        waitFor(() -> showrooms.getChildCount() == 2);
        showrooms.performItemClick(showrooms.getChildAt(0), 0, showrooms.getItemIdAtPosition(0));
        MakeSelectActivity makes = Robolectric.buildActivity(MakeSelectActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        runSync();
        GridView grid = (GridView) makes.findViewById(R.id.gridView_make_select);
        waitFor(() -> grid.getChildCount() == 2);
        return makes;
    }

    /** Taps the screen's settings button and returns the settings popup it shows. */
    public static PopupWindow openSettings(Activity activity) {
        activity.findViewById(R.id.imageButton_settings).performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the settings popup's row whose text starts with label. */
    public static void tapSettingsRow(PopupWindow popup, String label) {
        ListView list = (ListView) popup.getContentView().findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.list_content)).getText().toString().startsWith(label)) {
                // The position is passed as the id as well; matching a prefix also finds a row
                // whose text goes on past the label.
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // A missing row fails the test with its label named.
        throw new AssertionError("no row " + label);
    }

    /**
     * Lets the next test open a database of its own: the app keeps one open database in a static
     * field for the whole process, which would carry rows from one test into the next.
     */
    public static void resetDatabase() throws Exception {
        java.lang.reflect.Field db = com.garrobex.mobile.android.autoblog360.content.Autoblog360DB.class
                .getDeclaredField("mAutoblog360DB");
        db.setAccessible(true);
        // The open database is closed before the field is cleared so its handle is released; when
        // no database is open there is nothing to close.
        if (db.get(null) != null) {
            ((com.garrobex.mobile.android.autoblog360.content.Autoblog360DB) db.get(null)).getSQLiteWritableDB().close();
        }
        db.set(null, null);
    }
}
