/*
 * Runs the real app once in Robolectric. It starts the local content server on port 8360 with the
 * catalogue under stubs/, launches whatever activity the manifest marks as launcher, and prints
 * the visible view tree. The server is stopped in a finally block, so the port is free again even
 * when the launch throws.
 */
package com.garrobex.mobile.android.autoblog360;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import contentserver.ContentServer;

/**
 * The app's start on this machine: the content stand-in serves the catalogue from stubs/, and
 * Robolectric, as the host, launches the manifest's launcher activity and prints what it shows.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(8360, new File("stubs/catalogue/catalogue.txt"));
        try {
            // The host's part: its media player knows the start sound.
            ShadowMediaPlayer.setMediaInfoProvider(
                    (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1500, 0));
            // The launcher is looked up through the package manager, so moving the launcher to
            // another activity in the manifest needs no edit here.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so the printed tree is
            // the one a resumed screen holds.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("Started " + launcher.getName());
            print(activity.getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree, so the children of a
        // collapsed panel never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A line reads like "TextView #title "Hi" -1x-2", where -1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT; each level of nesting adds two spaces.
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " "
                + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
