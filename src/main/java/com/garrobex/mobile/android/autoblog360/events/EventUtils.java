/*
 * Builds success and error events with a code and a message. Each shorter overload passes an empty
 * message to the two-argument form, and the no-argument forms also supply SUCCESS or FAIL as the
 * code.
 */
package com.garrobex.mobile.android.autoblog360.events;

import com.squareup.otto.Produce;

public class EventUtils {
    @Produce
    public static SuccessEvent getSuccessEvent() {
        // The message defaults to an empty string, not null.
        return getSuccessEvent(SuccessEvent.SUCCESS, "");
    }

    @Produce
    public static SuccessEvent getSuccessEvent(int code) {
        return getSuccessEvent(code, "");
    }

    /**
     * Creates a new event on every call, so two callers never receive the same instance.
     */
    @Produce
    public static SuccessEvent getSuccessEvent(int code, String message) {
        SuccessEvent successEvent = new SuccessEvent();
        successEvent.setCode(code);
        successEvent.setMessage(message);
        
        return successEvent;
    }
    
    @Produce
    public static ErrorEvent getErrorEvent() {
        // The message defaults to an empty string.
        return getErrorEvent(ErrorEvent.FAIL, "");
    }

    @Produce
    public static ErrorEvent getErrorEvent(int code) {
        return getErrorEvent(code, "");
    }

    /**
     * The error text goes into the same message field that success events use.
     */
    @Produce
    public static ErrorEvent getErrorEvent(int code, String error) {
        ErrorEvent errorEvent = new ErrorEvent();
        errorEvent.setCode(code);
        errorEvent.setMessage(error);
        
        return errorEvent;
    }
}
