package com.garrobex.mobile.android.autoblog360.util;

/**
 * Interface definition for a callback method to be invoked when a custom
 * settings header is being closed.
 */
public interface CustomSettingsHeaderListener {

    /**
     * Called when the associated window is being closed.
     */
    void windowClosed();
}
