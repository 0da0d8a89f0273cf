package com.garrobex.mobile.android.autoblog360.util;

/**
 * Handlers extending this class will respond to the different events that occurs when
 * a dialog is being closed
 */
public abstract class DialogHandler {
    /**
     * Handles the response when the correct action in the dialog is being handled
     */
    public abstract void handleResponse();

    /**
     * Handles the callback when the dialog is being cancelled.
     */
    public abstract void cancel();
}
