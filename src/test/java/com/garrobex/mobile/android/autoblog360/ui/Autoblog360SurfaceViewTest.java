/*
 * Robolectric test of which motion sensors the cube's surface view listens to and how their
 * readings turn the renderer. Sensors are registered with the shadow sensor manager before the
 * view exists. The stored SENSOR_ID preference is changed between onPause and onResume, and each
 * resume uses the value stored at that moment. Fake readings are then pushed to every listener to
 * check the resulting camera angles.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.garrobex.mobile.android.autoblog360.gl.CubeRenderer;
import com.garrobex.mobile.android.autoblog360.model.HotSpot;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Autoblog360SurfaceViewTest {

    @Test
    public void sensorsTurnTheCameraWithTheStoredModeWhileOn() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        int[] types = { Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_GYROSCOPE };
        for (int type : types) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        Autoblog360SurfaceView view = new Autoblog360SurfaceView(context, null);
        // Six null strings and no hotspots are enough for the view to build its renderer.
        view.initView(context, new String[6], new HotSpot[0]);
        // The renderer is private, so it is read by reflection to check its angles.
        CubeRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");

        // none stored: the rotation vector
        view.onResume();
        // A resume with no stored mode registers only the rotation vector, not the accelerometer.
        assertTrue(sensors.hasListener(view, manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)));
        assertFalse(sensors.hasListener(view, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        view.onPause();
        // onPause must drop every sensor, so the next resume starts clean for the new mode.
        assertFalse(sensors.hasListener(view));
        // 2: accelerometer, magnetometer and gyroscope
        SharedPrefs.storeIntPref(context, SharedPrefs.SENSOR_ID, 2);
        view.onResume();
        assertTrue(sensors.hasListener(view, manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)));
        assertFalse(sensors.hasListener(view, manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)));
        view.onPause();

        // 1: accelerometer and magnetometer; the device held upright turns from north to east
        SharedPrefs.storeIntPref(context, SharedPrefs.SENSOR_ID, 1);
        view.onResume();
        assertTrue(sensors.hasListener(view, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
        assertFalse(sensors.hasListener(view, manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)));
        send(manager, Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
        send(manager, Sensor.TYPE_MAGNETIC_FIELD, 0, -40, -20);
        // The east-facing field is sent 80 times before the angle is checked, so the check looks
        // at where the view settles rather than at its reaction to a single reading.
        for (int i = 0; i < 80; i++) {
            send(manager, Sensor.TYPE_MAGNETIC_FIELD, -20, -40, 0);
        }
        // Turning from north to east is expected to give -90 degrees on X, with Y staying 0, both
        // within half a degree.
        assertEquals(-90, renderer.mAngleOfRotationX, 0.5f);
        assertEquals(0, renderer.mAngleOfRotationY, 0.5f);

        // off and on again
        view.turnSensorsOff(true);
        assertFalse(sensors.hasListener(view));
        view.turnSensorsOff(false);
        assertTrue(sensors.hasListener(view, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
    }

    /**
     * Sends one three-value reading from the default sensor of the given type to every registered
     * listener, time-stamped now in nanoseconds like a real sensor event.
     */
    private static void send(SensorManager manager, int type, float x, float y, float z) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(type)).setValues(new float[] { x, y, z })
                .setTimestamp(System.nanoTime()).build());
    }
}
