/*
 * Shows the makes for a showroom chosen by the caller, whose id and display name arrive as intent
 * extras, and hosts a settings popup. onCreate reads the extras, starts a make sync only when the
 * network is up, fills a metrics map that later page-view logs reuse, and stores a sensor mode
 * preference for the current device model. The settings button opens a popup through the
 * application-wide viewPopup and restores its icon on dismiss through the
 * CustomSettingsHeaderListener callback, which this activity implements itself. Pressing back
 * reports RESULT_OK and deletes stored makes on a background thread before finishing.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.events.ErrorEvent;
import com.garrobex.mobile.android.autoblog360.model.Make;
import com.garrobex.mobile.android.autoblog360.popup.SettingsPopupWindow;
import com.garrobex.mobile.android.autoblog360.popup.ViewPopup;
import com.garrobex.mobile.android.autoblog360.sync.SyncHelper;
import com.garrobex.mobile.android.autoblog360.util.CustomSettingsHeaderListener;
import com.garrobex.mobile.android.autoblog360.util.DialogHandler;
import com.garrobex.mobile.android.autoblog360.util.SensorParser;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;
import com.garrobex.mobile.android.autoblog360.util.UiUtils;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to show the makes of the selected showroom and the settings popup.
 */
public class MakeSelectActivity extends BaseActivity implements CustomSettingsHeaderListener
{

    // Member Variables
    private final static String TAG = "MakeSelectActivity";
    /**
     * Metrics sent with every page view from this activity; it is created and filled in onCreate,
     * so onStart and the settings click always find it populated.
     */
    private Map<String, String> mMetricsMap;
    private String mSelectedShowroomId;

    /**
     * Sensor mode codes stored under SharedPrefs.SENSOR_ID; onCreate stores -1 instead when the
     * device model is listed but its chipset string matches none of these three.
     */
    private static final int SENSOR_MODE_ACC_MAG = 1;

    private static final int SENSOR_MODE_ACC_MAG_GYRO = 2;

    private static final int SENSOR_MODE_ROTATION_VECTOR = 0;

    private TextView headerTitle;

    private String mShowroomDisplay;

    private ImageButton mSettings;

    /**
     * Holds the most recently inflated popup layout; each settings click replaces it with a fresh
     * inflation.
     */
    private ViewGroup mSettingsLayout = null;

    /**
     * Passed to the popup's setContentView; nothing in this class changes it from false.
     */
    private boolean mIsHelpNeeded = false;

    /**
     * Set to this activity in onCreate and never cleared, so the popup dismiss handler ends up
     * calling this class's own windowClosed.
     */
    private CustomSettingsHeaderListener mListener;

    /**
     * Oncreate() loads the /res/layout resources and preloads the makes data.
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        mMetricsMap = new HashMap<String, String>();
        setContentView(R.layout.activity_menu);

        Intent intent = getIntent();
        mSelectedShowroomId = intent.getStringExtra("showroomId");
        mShowroomDisplay = intent.getStringExtra("showroomDisplay");

        mListener = this;

        // Calling for sync only if network is available
        if (!UiUtils.isNetworkConnectionAvailable(this))
        {

            // Offline case: both dialog handlers do nothing beyond dismissal, and no sync is
            // started.
            UiUtils.showErrorDialog(this, getString(R.string.no_network_message), new DialogHandler()
            {

                @Override
                public void cancel()
                {
                    // Just dismiss the dialog and do nothing.
                }

                @Override
                public void handleResponse()
                {
                    // Just dismiss the dialog and do nothing.
                }
            });
        }
        else
        {

            // Online case: SyncHelper is asked for the makes of the showroom id taken from the
            // intent.
            SyncHelper.getMakes(MakeSelectActivity.this, mSelectedShowroomId);

        }

        // Populate Metrics Map Static Land
        mMetricsMap.put("pageType", "autoblog360");
        // pageSubType is the only per-screen value in the map; the other entries are constants.
        mMetricsMap.put("pageSubType", mSelectedShowroomId);
        mMetricsMap.put("sdkVer", "3.2.3");
        mMetricsMap.put("channel", "us.autoblog360_app");
        mMetricsMap.put("appFriendlyName", "autoblog360");
        mMetricsMap.put("verticalMap", "us.auto");

        MakeSelectFragment makeSelectFragment = new MakeSelectFragment();
        makeSelectFragment.setArguments(getIntent().getExtras());

        headerTitle = (TextView) findViewById(R.id.textView_title);
        headerTitle.setText(mShowroomDisplay);

        // Check for sensors
        HashMap<String, String> sensors = SensorParser.parse(MakeSelectActivity.this, R.xml.sensors);

        // Store the sensor id based on device
        if (sensors.containsKey(Build.MODEL))
        {
            // Example: SensorParser maps device model names to chipset names; if the entry for
            // Build.MODEL equals the sensor_acc_mag string, value becomes 1 and is stored. A
            // listed model with an unmatched chipset stores -1, and an unlisted model stores
            // nothing, leaving any earlier preference in place.
            int value = -1;

            String chipSet = sensors.get(Build.MODEL);
            if (chipSet.equals(getString(R.string.sensor_rotation_vector)))
            {
                value = MakeSelectActivity.SENSOR_MODE_ROTATION_VECTOR;
            }
            else if (chipSet.equals(getString(R.string.sensor_acc_mag)))
            {
                value = MakeSelectActivity.SENSOR_MODE_ACC_MAG;
            }
            else if (chipSet.equals(getString(R.string.sensor_acc_mag_gyro)))
            {
                value = MakeSelectActivity.SENSOR_MODE_ACC_MAG_GYRO;
            }
            SharedPrefs.storeIntPref(MakeSelectActivity.this, SharedPrefs.SENSOR_ID, value);
        }

        // Setting Popup
        mSettings = (ImageButton) findViewById(R.id.imageButton_settings);

        mSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {

                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Log the page view
                Autoblog360Application.pageview("tools", mMetricsMap);

                // Popup size comes from dimension resources and is truncated to whole pixels by
                // the int cast.
                final int width = (int) (getResources().getDimension(R.dimen.settings_popup_default_width));
                final int height = (int) (getResources().getDimension(R.dimen.settings_popup_default_width));
                // A new layout and SettingsPopupWindow are built on every click, so no popup state
                // carries over between openings.
                mSettingsLayout = (ViewGroup) inflater.inflate(R.layout.settings_popup, null, false);
                SettingsPopupWindow settingsPopupWindow = new SettingsPopupWindow(MakeSelectActivity.this, mSelectedShowroomId, "", "");

                settingsPopupWindow.setContentView(mSettingsLayout, mIsHelpNeeded);

                // The icon shows the active image while the popup is open; the dismiss listener
                // switches it back.
                mSettings.setImageResource(R.drawable.interior_settings_active);

                // Shown through the application-wide viewPopup, anchored to the settings button,
                // with the loading string, the new popup window and the size computed above.
                Autoblog360Application.viewPopup.show(MakeSelectActivity.this.mSettings, getResources().getString(R.string.loading),
                        settingsPopupWindow, new ViewPopup.OnPopupDismissListener()
                        {

                            @Override
                            public void onPopupDismiss()
                            {
                                // mListener is assigned in onCreate before this button can be
                                // clicked, so the icon is restored and windowClosed is called on
                                // every dismiss.
                                if (mListener != null)
                                {

                                    mSettings.setImageResource(R.drawable.selector_settings);
                                    mListener.windowClosed();
                                }

                            }
                        }, width, height, true);
            }
        });
    }

    /**
     * Logs the landing page view.
     */

    @Override
    public void onStart()
    {
        // Logged on every start, so coming back to this screen from another activity logs the
        // landing view again.
        super.onStart();

        // Log the page view
        Autoblog360Application.pageview("landing", mMetricsMap);
    }

    /**
     * Event handler function for ErrorEvent, added to otto event bus
     * 
     * @param event
     */

    @Subscribe
    public void onErrorEvent(final ErrorEvent event)
    {
        event.getCode();
    }

    @Override
    public void onBackPressed()
    {
        // The result is set before finish() so the caller receives RESULT_OK.
        setResult(RESULT_OK);

        // Delete the makes in the background
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The deletion runs on its own thread so database work stays off the main thread;
                // finish() does not wait for it to complete.
                Make.deleteMakes(MakeSelectActivity.this);
            }
        }).start();
        finish();
    }

    /**
     * Reached from the popup dismiss handler after the settings icon has been restored; it does
     * nothing further.
     */
    @Override
    public void windowClosed()
    {

    }

}
