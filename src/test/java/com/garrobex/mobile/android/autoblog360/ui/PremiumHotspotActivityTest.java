/*
 * Drives the app from the loading screen of the models list to the featured car's viewer. It then
 * taps the viewer's dashboard hotspot at the point the renderer projects it to, and checks the
 * hotspot pages that open. The static helpers must run in order: the content server and network
 * are set before the loading screen is built, and the renderer draws one frame before its hotspot
 * screen coordinates are read. Page views are counted from log lines under the application's tag,
 * matched by prefix in pageviews.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.gl.CubeRenderer;
import com.garrobex.mobile.android.autoblog360.gl.MatrixTrackingGL;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class PremiumHotspotActivityTest {

    @Test
    public void viewerHotspotOpensLoopingPagesThatLogPlayVideoAndClose() {
        // The pages activity is built from the intent the viewer starts after the hotspot tap,
        // which tapDashboard also checks is not an exterior hotspot.
        PremiumHotspotActivity pages = tapDashboard(openFeaturedViewer());
        ViewPager pager = (ViewPager) pages.findViewById(R.id.view_pager);
        // Three pages, with the first selected, so before any paging only the image page view is
        // expected in the log.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Pages are looked up by title, not by index, because the pager's children need not follow
        // adapter order.
        View dashboard = page(pager, "Dashboard");
        assertEquals("Two screens show the charge and the range",
                ((TextView) dashboard.findViewById(R.id.textView_hotspot_description)).getText().toString());
        AnimationDrawable frames = (AnimationDrawable) ((ImageView) dashboard.findViewById(R.id.imageView_premium_hotspot)).getDrawable();
        assertEquals(3, frames.getNumberOfFrames());
        // isRunning together with !isOneShot checks that the frames keep looping rather than
        // playing once and stopping.
        assertTrue(frames.isRunning() && !frames.isOneShot());
        // Exactly one log line starts with "pageview hotspot image " for the first page shown.
        assertEquals(1, pageviews("hotspot image"));

        // the indicator hands the page change on: the video page is logged as such
        pager.setCurrentItem(2);
        // The video page view is counted only after TestHost.idle(), so work queued by the page
        // change has had a chance to run.
        TestHost.idle();
        assertEquals(1, pageviews("hotspot video"));
        // "On the road" is looked up only after paging to it, because page() searches only the
        // pages the pager currently holds as children.
        page(pager, "On the road").findViewById(R.id.imageView_premium_hotspot).performClick();
        Intent video = shadowOf(pages).getNextStartedActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://localhost:8360/files/volt_tour.mp4", video.getStringExtra("url"));

        // The panel slides by scrolling its content: with a 200 px panel and a 40 px arrow, one
        // tap sets scrollY to 40 - 200 = -160, leaving only the arrow strip showing, and a second
        // tap returns it to 0.
        View panel = page(pager, "On the road").findViewById(R.id.relativeLayout_bottom_panel);
        View arrow = panel.findViewById(R.id.imageButton_menu_arrow);
        arrow.performClick();
        assertEquals(arrow.getHeight() - panel.getHeight(), panel.getScrollY());
        // Checked after the scroll so that a zero-size layout, where both sides are 0, cannot pass
        // the previous assertion by accident.
        assertTrue(panel.getHeight() > arrow.getHeight());
        arrow.performClick();
        assertEquals(0, panel.getScrollY());

        pages.findViewById(R.id.imageButton_premium_hotspot_close).performClick();
        assertTrue(pages.isFinishing());
    }

    /** The featured car's viewer, opened by the loading screen the models list starts for it. */
    static Autoblog360Activity openFeaturedViewer() {
        try {
            // The content server must be running before the loading screen asks for the car's
            // data. Its checked exception is rethrown unchecked so that callers need no throws
            // clause.
            TestHost.startContentServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        TestHost.setNetwork(true);
        Intent car = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra("make", "Chevrolet").putExtra("model", "Volt").putExtra("year", "2014")
                .putExtra("selectedShowroomId", "us");
        // setup() takes the loading screen through create, start and resume. The sync it needs is
        // run explicitly on the next line.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, car).setup().get();
        TestHost.runSync();
        // peek leaves the started intent in place for the get on the next line, which consumes it.
        TestHost.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Autoblog360Activity viewer = Robolectric.buildActivity(Autoblog360Activity.class,
                shadowOf(loading).getNextStartedActivity()).setup().get();
        // The help overlay is tapped before the viewer is returned, ahead of any touches on the
        // surface.
        viewer.findViewById(R.id.imageView_helpOverlay).performClick();
        return viewer;
    }

    /**
     * Taps the dashboard hotspot where the renderer (driven with a no-op GL, as the surface would)
     * projects it, and opens the pages the viewer starts once the hotspot frames are in.
     */
    static PremiumHotspotActivity tapDashboard(Autoblog360Activity viewer) {
        View surface = viewer.findViewById(R.id.autoblog360SurfaceView);
        // The renderer is read by reflection from the surface's private field, so the test can
        // call its GL callbacks directly instead of waiting for a GL thread.
        CubeRenderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        // A dynamic proxy answers every GL10 call: boolean methods return false, int methods
        // return 0 and all others return null. It is passed wrapped in MatrixTrackingGL.
        GL10 gl = new MatrixTrackingGL((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class }, (proxy, method, args) -> method.getReturnType() == boolean.class
                        ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
        // Sizing the surface and then drawing one frame is what the test relies on to fill in the
        // hotspots' mScreenX and mScreenY, so both calls come before those fields are read.
        renderer.onSurfaceChanged(gl, surface.getWidth(), surface.getHeight());
        renderer.onDrawFrame(gl);
        // mHotSpots[0] is taken to be the dashboard; the isThisExteriorHotspot check below guards
        // that choice.
        float x = ReflectionHelpers.getField(renderer.mHotSpots[0], "mScreenX");
        float y = ReflectionHelpers.getField(renderer.mHotSpots[0], "mScreenY");
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap with no movement.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        // The default is true, so an intent missing the extra also fails; the extra must be
        // present and false.
        assertFalse(intent.getBooleanExtra("isThisExteriorHotspot", true));
        return Robolectric.buildActivity(PremiumHotspotActivity.class, intent).setup().get();
    }

    /**
     * Searches the pager's attached children for an exact title match. A page the pager has not
     * attached fails with an AssertionError that names the title.
     */
    static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = (TextView) pager.getChildAt(i).findViewById(R.id.textView_hotspot_title);
            if (title.equals(text.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    /**
     * Matches "pageview ", then the name, then a space. For example, "hotspot image" matches
     * "pageview hotspot image …" but not "pageview hotspot images …".
     */
    static long pageviews(String name) {
        return ShadowLog.getLogsForTag("Autoblog360Application").stream()
                .filter(log -> log.msg.startsWith("pageview " + name + " ")).count();
    }
}
