/*
 * ApiClient calls it once per request, with a body, or with a null body and the status text.
 */
package com.garrobex.mobile.android.autoblog360.api;

/**
 * Receives the result of one ApiClient call: the response body, or null and an error message.
 */
public abstract class ResponseHandler {

    public abstract void handleResponse(Object response, Object error);
}
