/*
 * Defines the success event type and its codes, SUCCESS 1 and NETWORK 2.
 */
package com.garrobex.mobile.android.autoblog360.events;

public class SuccessEvent extends Event{
    
    public static final int NETWORK = 2;
    public static final int SUCCESS = 1;
}
