/*
 * Tests the loading screen that the models screen starts for one make, model and year. The screen
 * syncs the car's images, downloads its six faces through AQuery and hands them to the 360 viewer.
 * The helpers build the same intent the models screen sends and open the screen with the network
 * on, waiting until its loaders are done before any row is written or sync run. The tests cover a
 * full download, a network error retried once before a dialog asks, a failed images sync that asks
 * before syncing again, and an offline start with no stored row.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.model.HotSpot;
import com.garrobex.mobile.android.autoblog360.model.Image;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import contentserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /** The intent the models screen starts the loading screen with. */
    static Intent modelIntent(String make, String model, String year) {
        // The showroom id is fixed to "us", and the viewer test expects it passed on unchanged.
        return new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class).putExtra("make", make)
                .putExtra("model", model).putExtra("year", year).putExtra("selectedShowroomId", "us");
    }

    /**
     * Opens the loading screen with the network on, lets its first (empty) query come back, so
     * the sync's change notice is not lost under it, then runs the sync.
     */
    static LoadingActivity startLoading(String make, String model, String year) throws Exception {
        TestHost.startContentServer();
        LoadingActivity activity = open(make, model, year);
        TestHost.runSync();
        return activity;
    }

    private static LoadingActivity open(String make, String model, String year) {
        TestHost.setNetwork(true);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class,
                modelIntent(make, model, year)).setup().get();
        // Returns only once no loader is running, so callers can then write rows or run a sync.
        TestHost.waitFor(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
        return activity;
    }

    @Test
    public void syncsDownloadsTheSixFacesAndOpensTheViewer() throws Exception {
        LoadingActivity activity = startLoading("Ford", "Focus", "2014");
        TextView percentage = activity.findViewById(R.id.textView_loading_perecentage);
        // The download finishes off the main thread, so the test polls for the viewer intent; peek
        // leaves it queued for the checks below.
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals("100%", percentage.getText().toString());
        assertTrue(activity.isFinishing());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Autoblog360Activity.class.getName(), viewer.getComponent().getClassName());
        String base = "http://localhost:8360/files/focus2014_";
        // The faces are expected in this exact order of suffixes on one base URL, and each must
        // also be in AQuery's image cache.
        String[] faces = { base + "f.png", base + "r.png", base + "b.png", base + "l.png", base + "u.png", base + "d.png" };
        assertArrayEquals(faces, viewer.getStringArrayExtra("urls"));
        for (String face : faces) {
            assertNotNull(face, new AQuery(activity).getCachedImage(face));
        }
        assertEquals(2, viewer.getParcelableArrayExtra("hotspots").length);
        assertEquals("Rear seats", ((HotSpot) viewer.getParcelableArrayExtra("hotspots")[1]).getTitle());
        assertEquals("2014 Ford Focus", viewer.getStringExtra("car_details"));
        assertEquals("no", viewer.getStringExtra("featured"));
        // The more-info and test-drive extras each pack a URL and two flags into one
        // comma-separated string, and the share extra packs URL, title and text the same way.
        assertEquals("http://localhost:8360/files/moreinfo.html,no,yes", viewer.getStringExtra("more_info_details"));
        assertEquals("http://localhost:8360/files/testdrive.html,yes,no", viewer.getStringExtra("test_drive_details"));
        assertEquals("http://localhost:8360/files/overview.html,Ford Focus 2014,"
                + "Take a look inside the Ford Focus 2014 in 360 degrees", viewer.getStringExtra("share_details"));
        assertEquals("us", viewer.getStringExtra("selectedShowroomId"));
        assertEquals("Focus", viewer.getStringExtra("model"));
        // once only
        TestHost.idle();
        // After the main thread idles no second viewer intent may be queued, so the viewer is
        // started only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNetworkErrorRetriesOnceThenAsks() throws Exception {
        // a server that answers every request with garbage, which AQuery reports as a network
        // error (-101); it counts the requests
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port on loopback with a backlog of 10; the thread answers one
        // connection at a time and returns when close makes accept throw.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    requests.incrementAndGet();
                    // One read of up to 4096 bytes takes in the request before the reply, and
                    // try-with-resources closes the socket after each answer.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write("broken\r\n\r\n".getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.start();
        try {
            LoadingActivity activity = open("Ford", "Fusion", "2014");
            // the car's row as the sync writes it, its images on that server
            Image.parseAndSaveImagesToDB(activity, new JSONArray(new Catalogue(new File("stubs/catalogue/catalogue.txt"),
                    "http://localhost:" + server.getLocalPort()).getImages("Ford", "Fusion", "2014")));

            TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Two requests before the first dialog: the first attempt and one automatic retry.
            assertEquals(2, requests.get());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.loading_failed_vehicle_message),
                    shadowOf(dialog).getMessage().toString());
            // The positive button starts one more attempt, seen as a third request and a second
            // dialog; the negative button on that dialog then closes the screen without starting
            // the viewer.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
            assertEquals(3, requests.get());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestHost.idle();
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Closing the server socket ends the serving thread even when an assertion fails.
            server.close();
        }
    }

    @Test
    public void aFailedImageSyncAsksAndRetriesTheSync() throws Exception {
        // a model row without its year: the content server refuses the images request
        LoadingActivity activity = startLoading("Ford", "Focus", "");
        TestHost.waitFor(() -> dialogsOf(activity).size() == 1);
        AlertDialog dialog = dialogsOf(activity).get(0);
        assertEquals(activity.getString(R.string.loading_failed_vehicle_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button asks for another sync, which the test must run itself; it fails the
        // same way and a second dialog appears.
        TestHost.runSync();
        TestHost.waitFor(() -> dialogsOf(activity).size() == 2);
        dialogsOf(activity).get(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertTrue(activity.isFinishing());
    }

    /** The dialogs this screen has shown: screens that other tests left open hear the same events. */
    private static List<AlertDialog> dialogsOf(Activity activity) {
        List<AlertDialog> shown = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps each dialog's context through its ContextWrapper chain until it reaches this
            // activity or a context that is not a wrapper; only dialogs that end at this activity
            // are kept, in the order shown.
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity) {
                shown.add((AlertDialog) dialog);
            }
        }
        return shown;
    }

    @Test
    public void noRowAndNoNetworkSaysNetworkUnavailable() {
        // No row has been synced for this car and the network is off, so the screen has nothing it
        // can load.
        TestHost.setNetwork(false);
        try {
            LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class,
                    modelIntent("Honda", "Civic", "2014")).setup().get();
            TextView message = activity.findViewById(R.id.textView_loading);
            TestHost.waitFor(() -> message.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.network_unavailable), message.getText().toString());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());
        } finally {
            // Restored in finally so later tests in the same process start online.
            TestHost.setNetwork(true);
        }
    }
}
