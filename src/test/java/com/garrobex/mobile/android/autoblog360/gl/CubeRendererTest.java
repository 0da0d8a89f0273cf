/*
 * Renders frames of the cube with two hotspots through a GL that does nothing but whose matrices
 * are tracked. It then checks where each hotspot was projected by asking collidesWith about screen
 * points. One hotspot faces the camera and one lies behind it, and a 180-degree turn swaps which
 * one can be hit.
 */
package com.garrobex.mobile.android.autoblog360.gl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.mobile.android.autoblog360.model.HotSpot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class CubeRendererTest {

    /** GL10 that does nothing, as a GLSurfaceView without a surface would give none. */
    public static GL10 noOpGL() {
        // Boolean calls answer false and int calls 0; every other return type, void included, gets
        // null.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    return type == int.class ? (Object) 0 : null;
                });
    }

    private static HotSpot hotSpot(String ath, String atv) throws Exception {
        HotSpot hotSpot = new HotSpot();
        hotSpot.updateWithJson(new JSONObject().put("name", "h").put("spots", "").put("ath", ath).put("atv", atv));
        return hotSpot;
    }

    @Test
    public void projectsHotspotsInFrontToTheirScreenPointAndNeverHitsOnesBehind() throws Exception {
        // ahead of the camera, 20 degrees up; straight behind it
        HotSpot ahead = hotSpot("0", "-20");
        HotSpot behind = hotSpot("180", "0");
        CubeRenderer renderer = new CubeRenderer(RuntimeEnvironment.getApplication(), new String[6],
                new HotSpot[] { ahead, behind });
        GL10 gl = new MatrixTrackingGL(noOpGL());
        int width = 600, height = 800;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        renderer.onDrawFrame(gl);

        // eye at (0, 0, 0.5), field of view 45 degrees: the hotspot at (0, sin 20, -1) is 1.5 ahead
        float upFromCentre = (float) (Math.sin(Math.toRadians(20)) / 1.5 / Math.tan(Math.toRadians(22.5)));
        float y = height / 2f * (1 - upFromCentre);
        assertTrue(ahead.collidesWith(width / 2f, y));
        // A point 29 pixels right and up still hits while one 31 below misses, so the hit area
        // reaches about 30 pixels from the projected point along each axis.
        assertTrue(ahead.collidesWith(width / 2f + 29, y - 29));
        assertFalse(ahead.collidesWith(width / 2f, y + 31));
        assertFalse(ahead.collidesWith(width / 2f, height / 2f));
        // the point behind projects onto the centre, but is never hit
        assertFalse(behind.collidesWith(width / 2f, height / 2f));

        // turned around (the eye follows one frame later), the two swap
        renderer.mAngleOfRotationX = 180;
        // Two frames are drawn because the eye takes up the new angle one frame late.
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertTrue(behind.collidesWith(width / 2f, height / 2f));
        assertFalse(ahead.collidesWith(width / 2f, y));
        // The mirrored point, about 620, misses as well.
        assertFalse(ahead.collidesWith(width / 2f, height - y));
    }
}
