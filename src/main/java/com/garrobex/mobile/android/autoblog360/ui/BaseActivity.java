/*
 * Registers each screen on the shared event bus in onResume and unregisters it in onPause, so the
 * calls stay paired and a paused screen receives no posted events.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.support.v4.app.FragmentActivity;

import com.garrobex.mobile.android.autoblog360.events.EventBusProvider;

/**
 * Base of every screen. While resumed it is registered on the event bus, so its @Subscribe
 * methods receive the posted events.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }
}
