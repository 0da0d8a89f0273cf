/*
 * Lets the user choose which sensor combination to use and shows the device's model, device name
 * and SDK level. On creation, the stored SENSOR_ID preselects the matching radio button. The Next
 * button maps the checked button to 0, 1, 2 or -1, writes that under the same key, and then closes
 * the screen.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;

public class SensorPreferencesActivity extends BaseActivity {
	private static final String TAG = "SensorPreferencesActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_preferences);
		// -1 is the default when nothing is stored. It, and any value outside 0–2, matches no
		// case, so the switch checks no button.
		int sensorId = SharedPrefs.getIntPref(this, SharedPrefs.SENSOR_ID, -1);
		
		switch (sensorId) {
		case 0:
			((RadioButton) findViewById(R.id.radioButton_rotation_vector)).setChecked(true); break;
		case 1:
			((RadioButton) findViewById(R.id.radioButton_acc_mag)).setChecked(true); break;
		case 2:
			((RadioButton) findViewById(R.id.radioButton_acc_mag_gyro)).setChecked(true);break;
		}
		
		((Button) findViewById(R.id.button_next)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getCheckedRadioButtonId returns -1 when no button is checked, which is why the
				// next line guards before calling findViewById.
				int selectedButton = ((RadioGroup) findViewById(R.id.radioGroup_sensors)).getCheckedRadioButtonId();
				// The choice is mapped back by comparing the button label to string resources. No
				// choice (id -1), or a label that matches none of them, stores -1.
				String selectedString = selectedButton == -1 ? "" : ((RadioButton) findViewById(selectedButton)).getText().toString();
				int sensorId = -1;
				if (selectedString.equals(getResources().getString(R.string.sensor_rotation_vector)))
					sensorId = 0;
				else if (selectedString.equals(getResources().getString(R.string.sensor_acc_mag)))
					sensorId = 1;
				else if (selectedString.equals(getResources().getString(R.string.sensor_acc_mag_gyro)))
					sensorId = 2;
				// Written on every press, so leaving nothing checked overwrites an earlier choice
				// with -1.
				SharedPrefs.storeIntPref(SensorPreferencesActivity.this, SharedPrefs.SENSOR_ID, sensorId);
				// finish this class
					finish();
			}
		});	

		// show some info about the device
		TextView textview;

		// Values come from the running device; for example, SDK_INT 19 is shown as "SDK: 19".
		textview = (TextView) findViewById(R.id.textView_build_model);
		textview.setText("MODEL: " + android.os.Build.MODEL);
		textview = (TextView) findViewById(R.id.textView_build_device);
		textview.setText("DEVICE: " + android.os.Build.DEVICE);
		textview = (TextView) findViewById(R.id.textView_build_sdk);
		textview.setText("SDK: " + android.os.Build.VERSION.SDK_INT);
	}



}
