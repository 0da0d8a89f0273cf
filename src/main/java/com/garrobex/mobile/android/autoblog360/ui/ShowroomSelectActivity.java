/*
 * Runs the showroom hub screen. On creation it logs a "showrooms hub" page view, then either shows
 * a no-network dialog or asks SyncHelper to fetch showrooms. It also wires a settings button that
 * opens a popup and logs a "tools" page view, using the same metrics map each time. While the
 * popup is open the button shows its active icon. When the popup is dismissed, the icon is
 * restored and windowClosed is called on mListener, which is this activity itself.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.events.ErrorEvent;
import com.garrobex.mobile.android.autoblog360.popup.SettingsPopupWindow;
import com.garrobex.mobile.android.autoblog360.popup.ViewPopup;
import com.garrobex.mobile.android.autoblog360.sync.SyncHelper;
import com.garrobex.mobile.android.autoblog360.util.CustomSettingsHeaderListener;
import com.garrobex.mobile.android.autoblog360.util.DialogHandler;
import com.garrobex.mobile.android.autoblog360.util.UiUtils;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements CustomSettingsHeaderListener so the activity can serve as its own popup-close
 * listener.
 */
public class ShowroomSelectActivity extends BaseActivity implements CustomSettingsHeaderListener {

    private static final String TAG = "ShowroomSelectActivity";
    /**
     * Set to this in onCreate; the dismiss callback resets the icon only when this is non-null.
     */
    private CustomSettingsHeaderListener mListener;
    private ImageButton mSettings;
    /**
     * Replaced by a freshly inflated layout on every settings click, so no popup content is
     * reused.
     */
    private ViewGroup mSettingsLayout = null;
    /**
     * Passed to the popup's setContentView; nothing in this class changes it from false.
     */
    private boolean mIsHelpNeeded = false;

    /**
     * Filled once in onCreate and sent unchanged with both page views.
     */
    private Map<String, String> mMetricsMap = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_showroom);

        mMetricsMap.put("pageType", "autoblog360");
        mMetricsMap.put("pageSubType", "main");
        mMetricsMap.put("sdkVer", "3.2.3");
        mMetricsMap.put("channel", "us.autoblog360_app");
        mMetricsMap.put("appFriendlyName", "autoblog360");
        mMetricsMap.put("verticalMap", "us.auto");

        // Must be assigned before any popup can be dismissed, otherwise onPopupDismiss skips both
        // the icon reset and the callback.
        mListener = this;

        Autoblog360Application.pageview("showrooms hub", mMetricsMap);

        // check if network availible, if so perform api request
        if (!UiUtils.isNetworkConnectionAvailable(this)) {
            // With no connection the fetch is never attempted, and both dialog callbacks do
            // nothing, so the screen receives no synced data from this path.
            UiUtils.showErrorDialog(this, getString(R.string.no_network_message), new DialogHandler() {
                @Override
                public void handleResponse() {
                    // nothing to handle here
                }

                @Override
                public void cancel() {
                    // nothing to do here
                }
            });
        } else {
            SyncHelper.getShowrooms(this);
        }

        mSettings = (ImageButton) findViewById(R.id.imageButton_settings);
        mSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                Autoblog360Application.pageview("tools", mMetricsMap);

                // getDimension returns pixels as a float, and the int cast truncates it; for
                // example, 300.75 becomes 300.
                final int width = (int) ShowroomSelectActivity.this.getResources().getDimension(
                        R.dimen.settings_popup_default_width);
                final int height = (int) ShowroomSelectActivity.this.getResources().getDimension(
                        R.dimen.settings_popup_default_width);

                // Inflated without a parent; the popup window supplies the container when it is
                // shown.
                mSettingsLayout = (ViewGroup) inflater.inflate(R.layout.settings_popup, null, false);
                SettingsPopupWindow pw = new SettingsPopupWindow(ShowroomSelectActivity.this, "", "", "");
                pw.setContentView(mSettingsLayout, mIsHelpNeeded);
                // Switched to the active icon while the popup is open; onPopupDismiss switches it
                // back to the selector.
                mSettings.setImageResource(R.drawable.interior_settings_active);

                // show the popup window
                Autoblog360Application.viewPopup.show(mSettings, getResources().getString(R.string.loading), pw,
                        new ViewPopup.OnPopupDismissListener() {
                            @Override
                            public void onPopupDismiss() {
                                if (mListener != null) {
                                    mSettings.setImageResource(R.drawable.selector_settings);
                                    // windowClosed is empty in this class, so the icon reset is
                                    // the only visible effect of a dismissal.
                                    mListener.windowClosed();
                                }
                            }
                        }, width, height, true);
            }
        });
    }

    @Override
    public void windowClosed() {
        // nothing to do here
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        event.getCode();
    }
}
