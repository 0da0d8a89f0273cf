/*
 * Checks the sensor-mode screen that the makes screen's sensor button opens. The radio button
 * checked at start depends on the device model, the screen shows the build model, device and SDK,
 * and Next stores the choice under sensor_id and finishes. Any change to the build model must come
 * before openFromMakes, because the makes screen stores the device's mode when it is built.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SensorPreferencesActivityTest {

    @Test
    public void storedModeIsCheckedAndNextStoresTheChosenOne() {
        SensorPreferencesActivity choice = openFromMakes();

        // sensors.xml names this device model (robolectric) with accelerometer + magnetometer
        assertTrue(((RadioButton) choice.findViewById(R.id.radioButton_acc_mag)).isChecked());
        // Each line is its label followed by the live Build value, so the expected text is built
        // from Build as well and follows the test runtime.
        assertEquals("MODEL: " + Build.MODEL, text(choice, R.id.textView_build_model));
        assertEquals("DEVICE: " + Build.DEVICE, text(choice, R.id.textView_build_device));
        assertEquals("SDK: " + Build.VERSION.SDK_INT, text(choice, R.id.textView_build_sdk));

        ((RadioButton) choice.findViewById(R.id.radioButton_acc_mag_gyro)).setChecked(true);
        // With acc_mag_gyro checked, Next is expected to store 2. The -1 default lets the read
        // tell a stored value apart from nothing stored.
        choice.findViewById(R.id.button_next).performClick();
        assertEquals(2, SharedPrefs.getIntPref(choice, "sensor_id", -1));
        assertTrue(choice.isFinishing());
    }

    @Test
    public void nextWithNoModeChosenKeepsNone() {
        // a device model that sensors.xml does not name: no mode is stored, so none is checked
        ShadowBuild.setModel("Pixel 9");
        // The model is changed before the makes screen is built, since that screen is where the
        // mode gets stored.
        SensorPreferencesActivity choice = openFromMakes();
        choice.findViewById(R.id.button_next).performClick();
        assertTrue(choice.isFinishing());
        // With no button checked, Next still finishes but stores nothing, so the read falls back
        // to -1.
        assertEquals(-1, SharedPrefs.getIntPref(choice, "sensor_id", -1));
    }

    /** The makes screen stores the device's mode, then its sensor button opens the choice. */
    private static SensorPreferencesActivity openFromMakes() {
        Intent showroom = new Intent(RuntimeEnvironment.getApplication(), MakeSelectActivity.class)
                .putExtra("showroomId", "us").putExtra("showroomDisplay", "United States");
        // setup() completes the makes screen's lifecycle, so its stored mode is in place before
        // the sensor button is tapped.
        MakeSelectActivity makes = Robolectric.buildActivity(MakeSelectActivity.class, showroom).setup().get();
        makes.findViewById(R.id.button_sensor_select).performClick();
        // The choice screen is built from the intent the makes screen started, so it receives
        // whatever extras that screen set.
        SensorPreferencesActivity choice = Robolectric.buildActivity(SensorPreferencesActivity.class,
                shadowOf(makes).getNextStartedActivity()).setup().get();
        return choice;
    }

    private static String text(SensorPreferencesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
