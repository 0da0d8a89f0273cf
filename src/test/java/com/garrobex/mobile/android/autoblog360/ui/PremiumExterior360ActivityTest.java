/*
 * Tests the exterior spin screen opened from the featured viewer. A timer turns it through 36
 * frames until touched, a horizontal drag steps frames with wrap-around, and a tap on a drawn pin
 * opens the hotspot pages for that pin's frame. Taps are given in frame pixels and mapped through
 * ratio and the image matrix, the shown frame is read from the activity's field, and settle lets
 * the timer tick while the main thread idles. Other tests cover a pin tapped before images arrive,
 * a missing pin image, a car without pins, and the panel, detail, share, help, settings and exit
 * buttons.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;
import com.garrobex.mobile.android.autoblog360.popup.SettingsPopupWindow;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PremiumExterior360ActivityTest {

    /** The catalogue's exterior frames are 64 px tall; the wheel's origin x on frames 0..17 (y 44). */
    private static final float FRAME_HEIGHT = 64;
    /**
     * Indexed by frame number, so a tap at WHEEL_X[f], 44 hits the wheel pin on frame f; frames
     * past 17 have no entry.
     */
    private static final int[] WHEEL_X = { 52, 52, 51, 49, 47, 45, 42, 39, 35, 32, 29, 25, 22, 19, 17, 15, 13, 12 };

    @Test
    public void spinsByItselfUntilTouchedAndAPinOpensItsHotspotPages() throws Exception {
        PremiumExterior360Activity spin = build(spinIntent());
        assertEquals("2014 Chevrolet Volt", ((TextView) spin.findViewById(R.id.textView_car_name)).getText().toString());
        // Reaching frame 2 with no touch shows that the timer turns the car on its own.
        TestHost.waitFor(() -> frame(spin) >= 2);
        int touched = frame(spin);
        assertTrue(pinDrawn(spin));
        // The x comes from the frame shown just before the tap, and that tap is the first touch.
        tap(spin, WHEEL_X[touched], 44);
        Intent intent = nextStarted(spin);
        assertEquals(0, intent.getIntExtra("selectedHotspot", -1));
        assertTrue(intent.getBooleanExtra("isThisExteriorHotspot", false));
        assertEquals(View.GONE, spin.findViewById(R.id.imageView_dragToRotate).getVisibility());
        settle();
        int stopped = frame(spin);
        // The timer may still advance at most one frame after the touch, and the second settle
        // checks that it has stopped.
        assertTrue(stopped <= touched + 1);
        settle();
        assertEquals(stopped, frame(spin));

        PremiumHotspotActivity pages = Robolectric.buildActivity(PremiumHotspotActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Seventeen inch alloys", ((TextView) PremiumHotspotActivityTest.page(pager, "Wheels")
                .findViewById(R.id.textView_hotspot_description)).getText().toString());
    }

    @Test
    public void dragStepsFramesBothWaysWithWrapAndPinsHitOnTheirOwnFrames() throws Exception {
        PremiumExterior360Activity spin = build(spinIntent());
        View image = spin.findViewById(R.id.imageView_exterior360);
        // A tap at (1, 1) hits no pin but still stops the spin, so the frame read next stays
        // fixed.
        touch(image, MotionEvent.ACTION_DOWN, 1, 1);
        touch(image, MotionEvent.ACTION_UP, 1, 1);
        settle();
        assertNull(shadowOf(spin).getNextStartedActivity());
        int frame = frame(spin);
        // dragging right turns back one frame a move, from 0 round to 35
        touch(image, MotionEvent.ACTION_DOWN, 20, 400);
        touch(image, MotionEvent.ACTION_MOVE, 20, 400);
        // Starts at x 40 and steps 20 px per move; each move must go back exactly one frame, e.g.
        // from 0, (0 + 35) % 36 = 35, which ends the loop.
        for (int x = 40; frame != 35; x += 20) {
            touch(image, MotionEvent.ACTION_MOVE, x, 400);
            assertEquals(frame = (frame + 35) % 36, frame(spin));
        }
        touch(image, MotionEvent.ACTION_UP, 300, 400);

        // frame 35 holds the charge port pin only
        tap(spin, 52, 44);
        // Points 40 screen px left and right of the charge port at (14, 28) are divided by ratio
        // into frame pixels; both must miss, and so must the wheel point that frame 35 lacks.
        tap(spin, 14 - 40 / ratio(spin), 28);
        tap(spin, 14 + 40 / ratio(spin), 28);
        settle();
        assertNull(shadowOf(spin).getNextStartedActivity());
        tap(spin, 14, 28);
        Intent intent = nextStarted(spin);
        PremiumHotspotActivity pages = Robolectric.buildActivity(PremiumHotspotActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The charge port is the second hotspot, so the pages open at index 1.
        assertEquals(1, pager.getCurrentItem());
        PremiumHotspotActivityTest.page(pager, "Charge port");

        // the hotspot toggle redraws the same frame without pins, which then do nothing, and persists
        View toggle = spin.findViewById(R.id.toggleButton_hotspot);
        toggle.performClick();
        // The preference turns false while the frame number stays 35.
        assertFalse(SharedPrefs.getBooleanPref(spin, "exterior_hotspot_status", true));
        assertEquals(35, frame(spin));
        assertFalse(pinDrawn(spin));
        tap(spin, 14, 28);
        settle();
        assertNull(shadowOf(spin).getNextStartedActivity());
        toggle.performClick();
        assertTrue(SharedPrefs.getBooleanPref(spin, "exterior_hotspot_status", false));
        assertTrue(pinDrawn(spin));

        // dragging left turns forward, from 35 round to 0
        touch(image, MotionEvent.ACTION_DOWN, 300, 400);
        touch(image, MotionEvent.ACTION_MOVE, 300, 400);
        // A 20 px move left from 300 steps forward one frame: (35 + 1) % 36 = 0.
        touch(image, MotionEvent.ACTION_MOVE, 280, 400);
        assertEquals(0, frame(spin));
    }

    @Test
    public void pinTappedBeforeItsFramesAreInShowsTheOverlayThenOpensThePages() throws Exception {
        Intent intent = spinIntent();
        // The latch holds the single download slot until the test releases it.
        CountDownLatch network = new CountDownLatch(1);
        // With a limit of 1, the blocking task below occupies AjaxCallback's only network thread.
        AjaxCallback.setNetworkLimit(1);
        try {
            // the one download thread is held, as a slow network would
            AjaxCallback.execute(() -> {
                try {
                    network.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            PremiumExterior360Activity spin = build(intent);
            TestHost.waitFor(() -> frame(spin) >= 1 && pinDrawn(spin));
            // The pin is drawn but the images it needs are queued behind the held thread, so the
            // tap shows the loading overlay at 0% and starts nothing.
            tap(spin, WHEEL_X[frame(spin)], 44);
            assertNotNull(spin.findViewById(R.id.layout_loading));
            assertEquals("0%", ((TextView) spin.findViewById(R.id.textView_loading_perecentage)).getText().toString());
            assertNull(shadowOf(spin).getNextStartedActivity());
            // Releasing the thread lets the downloads finish; the pages then open on the wheel,
            // and the overlay is removed from the layout.
            network.countDown();
            assertEquals(0, nextStarted(spin).getIntExtra("selectedHotspot", -1));
            assertNull(spin.findViewById(R.id.layout_loading));
        } finally {
            // Released and reset to 4 even on failure so later tests can download.
            network.countDown();
            AjaxCallback.setNetworkLimit(4);
        }
    }

    @Test
    public void aPinImageMissingOnTheServerAsksToRetryAndACarWithoutPinsStillSpins() throws Exception {
        Intent intent = spinIntent();
        Autoblog360DB db = Autoblog360DB.getDataBase(RuntimeEnvironment.getApplication());
        ContentValues missing = new ContentValues();
        // Points the wheel pin's image at a file the content server lacks, so loading it fails and
        // the retry dialog appears.
        missing.put("hotspot_spots", "http://localhost:8360/files/volt_ext_wheel_missing.png");
        db.update("table_exterior_hotspot", missing, "hotspot_name = ?", new String[] { "wheel" });
        PremiumExterior360Activity spin = build(intent);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(spin.getString(R.string.loading_failed_hotspot_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With every exterior hotspot row deleted, the spin must still draw a frame, only with no
        // pin layer.
        db.delete("table_exterior_hotspot", null, null);
        PremiumExterior360Activity bare = build(intent);
        TestHost.waitFor(() -> ((ImageView) bare.findViewById(R.id.imageView_exterior360)).getDrawable() != null);
        assertFalse(pinDrawn(bare));
    }

    @Test
    public void buttonsOpenDetailsShareHelpAndSettingsAndEachWayBackReturnsOk() throws Exception {
        Intent intent = spinIntent();
        PremiumExterior360Activity spin = build(intent);
        // the panel starts hidden down to its arrow, and the arrow slides it up and back
        View panel = spin.findViewById(R.id.relativeLayout_bottom_panel);
        View arrow = spin.findViewById(R.id.imageButton_menu_arrow);
        // Hidden means the panel scrolled by arrow height minus panel height, leaving only the
        // arrow in view; one click scrolls to 0 and a second click returns it.
        assertEquals(arrow.getHeight() - panel.getHeight(), panel.getScrollY());
        arrow.performClick();
        assertEquals(0, panel.getScrollY());
        arrow.performClick();
        assertEquals(arrow.getHeight() - panel.getHeight(), panel.getScrollY());

        // Buttons and page names pair by index; each click must start the details screen with that
        // page's URL on the content server.
        int[] buttons = { R.id.imageButton_feedback, R.id.imageButton_vs, R.id.imageButton_overview,
                R.id.imageButton_more_info, R.id.imageButton_testdrive };
        String[] pages = { "feedback", "vitalstats", "overview", "moreinfo", "testdrive" };
        for (int i = 0; i < buttons.length; i++) {
            spin.findViewById(buttons[i]).performClick();
            Intent details = shadowOf(spin).getNextStartedActivity();
            assertEquals(DetailsWebViewActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("http://localhost:8360/files/" + pages[i] + ".html", details.getStringExtra("url"));
        }
        // With the network off, overview shows an alert and starts nothing; the network is
        // restored in finally.
        TestHost.setNetwork(false);
        try {
            spin.findViewById(R.id.imageButton_overview).performClick();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertNull(shadowOf(spin).getNextStartedActivity());
        } finally {
            TestHost.setNetwork(true);
        }

        settle();
        spin.findViewById(R.id.imageButton_share).performClick();
        // The started activity carries the share intent in EXTRA_INTENT, as a chooser does; its
        // stream must be a non-empty JPEG named from year, make and model.
        Intent share = shadowOf(spin).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("2014 Chevrolet Volt Exterior.jpg", image.getName());
        assertTrue(image.length() > 0);
        assertEquals("Chevrolet Volt 2014", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Take a look inside the Chevrolet Volt 2014 in 360 degrees\nhttp://localhost:8360/files/overview.html",
                share.getStringExtra(Intent.EXTRA_TEXT));

        spin.findViewById(R.id.imageButton_help).performClick();
        // A click on the help overlay removes it from the view tree, so the lookup returns null.
        spin.findViewById(R.id.imageView_helpOverlay).performClick();
        assertNull(spin.findViewById(R.id.imageView_helpOverlay));

        spin.findViewById(R.id.imageButton_settings).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof SettingsPopupWindow);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // 0 stands for the back key on the screen already in use; each button gets a fresh screen
        // built from the same intent, and every exit must finish with RESULT_OK.
        for (int exit : new int[] { R.id.imageButton_exterior, R.id.imageButton_exterior_spin_interior, 0 }) {
            PremiumExterior360Activity left = exit == 0 ? spin : build(intent);
            if (exit == 0) {
                left.onBackPressed();
            } else {
                left.findViewById(exit).performClick();
            }
            assertTrue(left.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(left).getResultCode());
        }
    }

    /** The intent the featured viewer starts from its exterior button once the 36 frames are in. */
    private static Intent spinIntent() {
        Autoblog360Activity viewer = PremiumHotspotActivityTest.openFeaturedViewer();
        // The exterior button's intent is queued only after the frames are in, so nextStarted
        // polls for it.
        viewer.findViewById(R.id.imageButton_exterior).performClick();
        return nextStarted(viewer);
    }

    private static PremiumExterior360Activity build(Intent intent) {
        return Robolectric.buildActivity(PremiumExterior360Activity.class, intent).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The frame on screen. */
    private static int frame(PremiumExterior360Activity spin) {
        // Reads the private field by reflection, since the screen has no getter for it.
        return ReflectionHelpers.getField(spin, "mImageNumberShownPrev");
    }

    private static boolean pinDrawn(PremiumExterior360Activity spin) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) spin.findViewById(R.id.imageView_exterior360)).getDrawable();
        // Robolectric bitmaps record a description of how they were made; a pin layer counts as
        // drawn when that description names the hotspot_exterior_extrapadding image.
        return shown != null && shadowOf(shown.getBitmap()).getDescription().contains("hotspot_exterior_extrapadding");
    }

    /** Taps the point of the shown frame given in the frame's own pixels, as the image shows it. */
    private static void tap(PremiumExterior360Activity spin, float x, float y) {
        ImageView image = (ImageView) spin.findViewById(R.id.imageView_exterior360);
        // Scales frame pixels by the screen-height ratio, then maps them through a copy of the
        // image matrix; with heightPixels 640 the ratio is 10, so frame point (14, 28) becomes
        // (140, 280) before the matrix.
        float[] point = { x * ratio(spin), y * ratio(spin) };
        new Matrix(image.getImageMatrix()).mapPoints(point);
        touch(image, MotionEvent.ACTION_DOWN, point[0], point[1]);
        touch(image, MotionEvent.ACTION_UP, point[0], point[1]);
    }

    /** The spin scales each frame to the screen's height. */
    private static float ratio(Activity spin) {
        // For example, 640 px of screen height over 64 px frames gives a ratio of 10.
        return spin.getResources().getDisplayMetrics().heightPixels / FRAME_HEIGHT;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Lets the spin's timer tick past (one tick in 400 ms), the main thread idling as a device's would. */
    private static void settle() throws InterruptedException {
        // Nine 100 ms sleeps give about 900 ms, two full 400 ms ticks, with an idle after each so
        // posted timer work runs.
        for (int i = 0; i < 9; i++) {
            Thread.sleep(100);
            TestHost.idle();
        }
    }
}
