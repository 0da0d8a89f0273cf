/*
 * Robolectric tests of the 360-degree car viewer. Each test opens the viewer the way the app does:
 * it starts a loading screen for a make, model and year, keeps the intent that screen fires, and
 * builds the viewer from it. Helpers drive the GL renderer by hand through the view's own wrapper,
 * send one- and two-finger touches, and tap where the first hotspot projects. Tests then read the
 * renderer's angle and scale fields directly. The kept intent lets reopen build a second viewer,
 * which is how tests check what a return visit remembers. Background work on the shared test host
 * is awaited with TestHost.waitFor.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.gl.CubeRenderer;
import com.garrobex.mobile.android.autoblog360.gl.CubeRendererTest;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class Autoblog360ActivityTest {

    /** How far above the centre, in half heights, the first catalogue hotspot (straight ahead,
     *  20 degrees up, 1.5 from the eye) shows, unturned, with the 45 degree field of view. */
    private static final float HOTSPOT_UP = (float) (Math.sin(Math.toRadians(20)) / 1.5 / Math.tan(Math.toRadians(22.5)));

    /**
     * Intent the loading screen started for the viewer. openViewer sets it and reopen reuses it,
     * so calling reopen before openViewer builds an activity with no intent.
     */
    private Intent mViewerIntent;

    /** The loading screen as the models screen opens it, then the viewer with the intent it starts. */
    private Autoblog360Activity openViewer(String make, String model, String year) {
        LoadingActivity loading;
        try {
            // The checked exception from startLoading is rethrown as an AssertionError, so neither
            // this helper nor the tests need a throws clause.
            loading = LoadingActivityTest.startLoading(make, model, year);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Starting the viewer is not immediate, so this polls until a started activity appears;
        // reading it at once could give null.
        TestHost.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        // Unlike the peek above, getNextStartedActivity also removes the intent from the shadow's
        // queue.
        mViewerIntent = shadowOf(loading).getNextStartedActivity();
        return reopen();
    }

    private Autoblog360Activity reopen() {
        // setup runs create, start, resume and makes the activity visible, so its views are
        // attached and laid out by the time draw and tapHotspot read their sizes.
        return Robolectric.buildActivity(Autoblog360Activity.class, mViewerIntent).setup().get();
    }

    /** Draws the cube at the view's size as GLSurfaceView would, through the viewer's GL wrapper. */
    private static CubeRenderer draw(Autoblog360Activity activity) {
        Autoblog360SurfaceView view = activity.findViewById(R.id.autoblog360SurfaceView);
        // The renderer is driven through the view's own GL wrapper rather than the bare no-op GL,
        // so whatever the wrapper does with the calls happens here as it would on a device.
        GLSurfaceView.GLWrapper wrapper = ReflectionHelpers.getField(view, "mGLWrapper");
        GL10 gl = (GL10) wrapper.wrap(CubeRendererTest.noOpGL());
        CubeRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        // The calls follow GLSurfaceView's order: surface created, then its size, then frames.
        // onSurfaceChanged gets the laid-out view size, which the hotspot position in tapHotspot
        // relies on.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        return renderer;
    }

    /**
     * Sends one single-pointer event at view coordinates, with down time and event time both set
     * to now, through dispatchTouchEvent so the view's own touch handling sees it as a real touch.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Two fingers down 200 apart, moved 300 apart (the pinch begins), then 600 apart. */
    private static void pinch(View view) {
        // Both pointers need fixed ids, 0 and 1, so the view can follow each finger from event to
        // event.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
        }
        // X positions per step for fingers 0 and 1, all at y 200. The fingers start at 60 and 260
        // (200 apart) for the first finger down and the second, then move to 10 and 310 (300
        // apart). They end at -140 and 460 (600 apart) for the last move and the second finger's
        // lift.
        float[][] steps = { { 60, 260 }, { 60, 260 }, { 10, 310 }, { -140, 460 }, { -140, 460 } };
        // Pointer index 1 is shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger rather than the first.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second };
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step < steps.length; step++) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = steps[step][i];
                at[i].y = 200;
            }
            // The first event carries one pointer and the rest carry two. Event times step by 10
            // ms from one shared down time, so the events form a single gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, actions[step], step == 0 ? 1 : 2,
                    ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A plain ACTION_UP lifts the remaining finger and ends the gesture.
        touch(view, MotionEvent.ACTION_UP, 60, 200);
    }

    private static void tapHotspot(Autoblog360Activity activity) {
        View view = activity.findViewById(R.id.autoblog360SurfaceView);
        // Screen y grows downward, so a point HOTSPOT_UP half heights above the centre lies at
        // half height times (1 - HOTSPOT_UP). For a 470-pixel view that is 235 * 0.45, about 106.
        // It matches only while the view is unturned and unzoomed.
        float y = view.getHeight() / 2f * (1 - HOTSPOT_UP);
        // A down and an up at the same point with no move between them, so the view sees a tap
        // rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, y);
    }

    private static void click(Autoblog360Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Frame count of the popup's animation, used to tell the hotspots apart. The test data gives
     * the first hotspot 3 frames and the second 2.
     */
    private static int popupFrames(PopupWindow popup) {
        return ((AnimationDrawable) ((ImageView) popup.getContentView().findViewById(R.id.imageView_popup))
                .getDrawable()).getNumberOfFrames();
    }

    @Test
    public void standardCarTurnsZoomsAndShowsATappedHotspotInThePopup() {
        Autoblog360Activity activity = openViewer("Ford", "Focus", "2014");
        // The title is year, make and model, in that order, built from the loading screen's
        // arguments.
        assertEquals("2014 Ford Focus", ((TextView) activity.findViewById(R.id.textView_car_name)).getText().toString());
        CubeRenderer renderer = draw(activity);
        View view = activity.findViewById(R.id.autoblog360SurfaceView);

        // a drag turns, a pinch zooms, refresh resets
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        touch(view, MotionEvent.ACTION_MOVE, 260, 200);
        touch(view, MotionEvent.ACTION_UP, 260, 200);
        // A 160-pixel drag, from 100 to 260, is expected to turn 160 * 180 / 320 = 90 degrees,
        // that is, 180 degrees per 320 pixels.
        assertEquals(160 * 180 / 320f, renderer.mAngleOfRotationX, 0.01f);
        pinch(view);
        // Scale is measured from the span where the pinch begins (300) to the last span (600),
        // giving 2; the earlier span of 200 does not count. The next line checks that the two
        // fingers left the turn untouched.
        assertEquals(2, renderer.mScaleFactor, 0.01f);
        assertEquals(160 * 180 / 320f, renderer.mAngleOfRotationX, 0.01f);
        click(activity, R.id.imageButton_refresh);
        assertEquals(0, renderer.mAngleOfRotationX, 0);
        assertEquals(1, renderer.mScaleFactor, 0);
        // Redrawn after the reset so the renderer's projection matches the unturned, unzoomed view
        // that tapHotspot's coordinate assumes.
        draw(activity);

        // the tap on the projected hotspot waits for its frames, then shows them in the popup
        tapHotspot(activity);
        // While the hotspot's frames load, the overlay is attached and share is disabled; both are
        // checked before waiting.
        View overlay = activity.mHotspotLoadingOverlayView;
        assertNotNull(overlay.getParent());
        assertFalse(activity.findViewById(R.id.imageButton_share).isEnabled());
        TextView percentage = overlay.findViewById(R.id.textView_loading_perecentage);
        // Polls until the overlay detaches. The percentage view was fetched beforehand, so its
        // last text, 100%, can still be read.
        TestHost.waitFor(() -> overlay.getParent() == null);
        assertEquals("100%", percentage.getText().toString());
        // This is the latest popup the application shadow saw; the tap is expected to open it once
        // loading ends.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(3, popupFrames(popup));
        // Share stays disabled while the popup is open and comes back only when it closes below.
        assertFalse(activity.findViewById(R.id.imageButton_share).isEnabled());

        // back from the first and next from the last wrap around the two hotspots
        popup.getContentView().findViewById(R.id.imageButton_popup_back).performClick();
        // Back from the first hotspot (3 frames) wraps to the second (2 frames), and next from
        // there wraps to the first again.
        assertEquals(2, popupFrames(popup));
        popup.getContentView().findViewById(R.id.imageButton_popup_next).performClick();
        assertEquals(3, popupFrames(popup));

        popup.getContentView().findViewById(R.id.imageButton_popup_close).performClick();
        assertFalse(popup.isShowing());
        assertTrue(activity.findViewById(R.id.imageButton_share).isEnabled());
        assertTrue(activity.findViewById(R.id.toggleButton_hotspot).isEnabled());
        // Test drive stays disabled after the popup closes, matching the disabled test drive entry
        // checked in detailButtonsFollowTheCarsDetails.
        assertFalse(activity.findViewById(R.id.imageButton_testdrive).isEnabled());
        // now loaded, a tap opens the popup at once
        tapHotspot(activity);
        // The same popup object shows again, with no loading overlay in between, because the
        // frames are already loaded.
        assertTrue(popup.isShowing());
    }

    @Test
    public void featuredCarOpensTheExteriorSpinAndThePremiumHotspotPages() {
        // The featured car's exterior and hotspots open separate premium screens instead of the
        // popup.
        Autoblog360Activity activity = openViewer("Chevrolet", "Volt", "2014");
        draw(activity);
        click(activity, R.id.imageButton_exterior);
        // The overlay is attached while the exterior frames are fetched and must be detached by
        // the time the premium screen starts.
        View overlay = activity.mHotspotLoadingOverlayView;
        assertNotNull(overlay.getParent());
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(overlay.getParent());
        Intent exterior = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumExterior360Activity.class.getName(), exterior.getComponent().getClassName());
        java.util.List<String> frames = exterior.getStringArrayListExtra("exterior_360_urls");
        // There are 36 frames, numbered 0 to 35 in their file names, so the last one is at index
        // 35.
        assertEquals(36, frames.size());
        assertEquals("http://localhost:8360/files/volt_ext_35.png", frames.get(35));
        // Every frame must already be in the image cache when the screen starts, so the spin can
        // show them without loading.
        for (String frame : frames) {
            assertNotNull(frame, new AQuery(activity).getCachedImage(frame));
        }
        assertEquals("2014 Chevrolet Volt", exterior.getStringExtra("car_details"));
        // The share text is passed on unchanged from the viewer's own intent.
        assertEquals(mViewerIntent.getStringExtra("share_details"), exterior.getStringExtra("share_details"));

        // Runs the host's pending work before the tap, so the tap reaches an idle viewer.
        TestHost.idle();
        tapHotspot(activity);
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent pages = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumHotspotActivity.class.getName(), pages.getComponent().getClassName());
        // The tapped hotspot is the first (index 0) of the car's three, and the whole array goes
        // to the pages screen along with its count.
        assertEquals(0, pages.getIntExtra("selectedHotspot", -1));
        assertEquals(3, pages.getIntExtra("hotspotCount", 0));
        assertEquals(3, pages.getParcelableArrayExtra("hotspots").length);
        assertEquals("Volt", pages.getStringExtra("model"));
    }

    @Test
    public void detailButtonsFollowTheCarsDetails() {
        Autoblog360Activity activity = openViewer("Ford", "Focus", "2014");
        // vital stats: url,yes,yes opens the details page
        click(activity, R.id.imageButton_vs);
        // getNextStartedActivity removes each intent it returns, so every later check sees only
        // the intent its own click started.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsWebViewActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("http://localhost:8360/files/vitalstats.html", details.getStringExtra("url"));
        assertEquals("Ford", details.getStringExtra("make"));
        assertEquals("us", details.getStringExtra("selectedShowroomId"));
        // more info: url,no,yes opens the browser
        click(activity, R.id.imageButton_more_info);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost:8360/files/moreinfo.html"), browser.getData());
        // the standard exterior opens its page on white
        click(activity, R.id.imageButton_exterior);
        Intent exterior = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://localhost:8360/files/exterior.html", exterior.getStringExtra("url"));
        // The standard exterior opens in the details page, not the premium spin, with a white
        // background colour.
        assertEquals(Color.WHITE, exterior.getIntExtra("bg_color", 0));
        // test drive: url,yes,no is disabled and gives its room to share
        View testDrive = activity.findViewById(R.id.imageButton_testdrive);
        testDrive.performClick();
        // The click starts nothing; the button is hidden and its width set to 0.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.INVISIBLE, testDrive.getVisibility());
        assertEquals(0, testDrive.getLayoutParams().width);
        // without a network: the dialog, nothing opens
        TestHost.setNetwork(false);
        // The network is restored in finally, so a failed assertion does not leave the host
        // offline.
        try {
            click(activity, R.id.imageButton_overview);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(R.string.no_network_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            TestHost.setNetwork(true);
        }
    }

    @Test
    public void helpShowsOnTheFirstVisitOnlyAndByItsButton() {
        // First visit: the help overlay is attached on open, and a tap on its image removes it.
        Autoblog360Activity first = openViewer("Ford", "Focus", "2014");
        assertNotNull(first.mHelpOverlayView.getParent());
        first.findViewById(R.id.imageView_helpOverlay).performClick();
        assertNull(first.mHelpOverlayView.getParent());

        // Reopened with the same intent, as a return visit: help stays hidden until its button is
        // pressed.
        Autoblog360Activity second = reopen();
        assertNull(second.mHelpOverlayView.getParent());
        click(second, R.id.imageButton_help);
        assertNotNull(second.mHelpOverlayView.getParent());
        second.findViewById(R.id.imageView_helpOverlay).performClick();
        assertNull(second.mHelpOverlayView.getParent());
    }

    @Test
    public void hotspotAndGyroscopeTogglesSwitchAndPersist() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector sensor is added before the viewer opens, so the surface view has a
        // sensor to listen to while resumed.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Autoblog360Activity activity = openViewer("Ford", "Focus", "2014");
        CubeRenderer renderer = draw(activity);
        Autoblog360SurfaceView view = activity.findViewById(R.id.autoblog360SurfaceView);
        assertTrue(renderer.mIsShowHotSpots);
        // The view itself is the registered listener, so hasListener is asked about it.
        assertTrue(shadowOf(manager).hasListener(view));
        click(activity, R.id.toggleButton_hotspot);
        click(activity, R.id.toggleButton_gyroscope);
        assertFalse(renderer.mIsShowHotSpots);
        assertFalse(shadowOf(manager).hasListener(view));
        // With hotspots hidden, a tap where the first hotspot projects must start no loading
        // overlay.
        tapHotspot(activity);
        assertNull(activity.mHotspotLoadingOverlayView.getParent());

        // the next visit starts with both off
        Autoblog360Activity again = reopen();
        assertFalse(((ToggleButton) again.findViewById(R.id.toggleButton_hotspot)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.toggleButton_gyroscope)).isChecked());
        // The stored hotspot setting reaches the new viewer's renderer, not only its toggle.
        assertFalse(draw(again).mIsShowHotSpots);
        assertFalse(shadowOf(manager).hasListener((Autoblog360SurfaceView) again.findViewById(R.id.autoblog360SurfaceView)));
    }

    @Test
    public void shareSettingsAndTheBottomPanel() {
        Autoblog360Activity activity = openViewer("Ford", "Focus", "2014");
        // Opening the viewer writes a share image, named from year, make and model, to external
        // storage, and it must not be empty.
        File image = new File(Environment.getExternalStorageDirectory(), "2014 Ford Focus.jpg");
        assertTrue(image.length() > 0);
        click(activity, R.id.imageButton_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent. That intent carries the image as a JPEG stream, a
        // subject of make, model and year, and text ending with the overview page link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Ford Focus 2014", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Take a look inside the Ford Focus 2014 in 360 degrees\nhttp://localhost:8360/files/overview.html",
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.imageButton_settings);
        PopupWindow settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(settings.isShowing());

        View panel = activity.findViewById(R.id.relativeLayout_bottom_panel);
        View arrow = activity.findViewById(R.id.imageButton_menu_arrow);
        click(activity, R.id.imageButton_menu_arrow);
        // The first arrow click scrolls the panel by arrow height minus panel height. That amount
        // is negative, so the content moves down, leaving the arrow's height in view. The second
        // click scrolls it back to 0.
        assertEquals(arrow.getHeight() - panel.getHeight(), panel.getScrollY());
        assertTrue(panel.getScrollY() < 0);
        click(activity, R.id.imageButton_menu_arrow);
        assertEquals(0, panel.getScrollY());
    }
}
