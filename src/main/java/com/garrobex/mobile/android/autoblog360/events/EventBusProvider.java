/*
 * Hands out a single static Otto Bus. The private constructor prevents instances, and
 * ThreadEnforcer.ANY turns off Otto's main-thread check.
 */
package com.garrobex.mobile.android.autoblog360.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app. The sync service posts from its worker thread, so any thread
 * may post.
 */
public class EventBusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private EventBusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
