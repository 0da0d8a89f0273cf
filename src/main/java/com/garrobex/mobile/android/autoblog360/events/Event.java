/*
 * Plain mutable holder for a code and a message; until the setters run, the code is 0 and the
 * message null.
 */
package com.garrobex.mobile.android.autoblog360.events;

/**
 * A status posted on the event bus: a code and a message.
 */
public class Event {

    private int mCode;
    private String mMessage;

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
