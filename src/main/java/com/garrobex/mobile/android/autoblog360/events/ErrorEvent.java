/*
 * Defines the error event type and its codes, FAIL 1 and NETWORK 2.
 */
package com.garrobex.mobile.android.autoblog360.events;

public class ErrorEvent extends Event{
    
    public static final int NETWORK = 2;
    public static final int FAIL = 1;
}
