/*
 * Checks the showroom hub. With the network up it syncs the catalogue, fills the grid with two
 * showrooms and opens the makes screen for the one tapped. With the network down it shows the
 * no-network dialog and a refresh panel, and that panel starts a sync only once the network is
 * back. TestHost.prepare runs before each test. fromSplash reaches the hub through the splash's
 * start button, and hub page views are counted from log lines under the application's tag.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShowroomSelectActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    @Test
    public void hubShowsCatalogueShowroomsAndOpensMakes() {
        // Built with the intent the splash started, so the hub gets exactly what the splash
        // passes.
        ShowroomSelectActivity hub = Robolectric.buildActivity(ShowroomSelectActivity.class, fromSplash()).setup().get();
        TestHost.runSync();
        GridView grid = (GridView) hub.findViewById(R.id.gridView_showroom_select);
        // Waits for both cells and for the second cell's icon, so the click and the hidden refresh
        // panel are checked only after loading has finished.
        TestHost.waitFor(() -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.imageView_icon)).getDrawable() != null);
        assertEquals(View.GONE, hub.findViewById(R.id.relativeLayout_refresh).getVisibility());

        // Position 1 is expected to be the showroom with id "ca".
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent makes = shadowOf(hub).getNextStartedActivity();
        assertEquals(MakeSelectActivity.class.getName(), makes.getComponent().getClassName());
        assertEquals("ca", makes.getStringExtra("showroomId"));
        assertEquals("Canada", makes.getStringExtra("showroomDisplay"));

        // The count is taken first because earlier log lines already hold hub page views. Coming
        // back from makes with RESULT_OK should add exactly one.
        int logged = hubPageviews();
        shadowOf(hub).receiveResult(makes, Activity.RESULT_OK, null);
        assertEquals(logged + 1, hubPageviews());
    }

    @Test
    public void withoutNetworkTheRefreshPanelSyncsOnceTheNetworkIsBack() {
        // The network is turned off before the hub is built, so its first check sees no
        // connection.
        TestHost.setNetwork(false);
        ShowroomSelectActivity hub = Robolectric.buildActivity(ShowroomSelectActivity.class).setup().get();
        TestHost.idle();
        assertEquals(hub.getString(R.string.no_network_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        View panel = hub.findViewById(R.id.relativeLayout_refresh);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // With the network still down, refresh keeps the panel visible and starts no service.
        hub.findViewById(R.id.button_refresh).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        TestHost.setNetwork(true);
        // Once the network is back, refresh hides the panel at once, before the sync has run.
        hub.findViewById(R.id.button_refresh).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        TestHost.runSync();
        GridView grid = (GridView) hub.findViewById(R.id.gridView_showroom_select);
        // getCount reads the adapter's item count, so this waits for data rather than for laid-out
        // cells.
        TestHost.waitFor(() -> grid.getCount() == 2);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Unlike pageviews in the hotspot test there is no trailing space here, so any message that
     * begins "pageview showrooms hub" counts.
     */
    private static int hubPageviews() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Autoblog360Application")) {
            n += item.msg.startsWith("pageview showrooms hub") ? 1 : 0;
        }
        return n;
    }

    /** The intent the splash's start button opens the hub with. */
    private static Intent fromSplash() {
        // MediaInfo(100, 0) gives the splash sound a duration of 100 ms with no preparation delay,
        // so one second of looper time is enough for it to end.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.imageButton_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).getNextStartedActivity();
    }
}
