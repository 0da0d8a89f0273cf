/*
 * Builds content-API URLs by appending a relative path with escaped query values to the base URL
 * from resources. Every public method funnels through the private get, which blocks until the
 * response arrives and then calls the handler. The handler sees either a UTF-8 body or null with
 * the status text, never both.
 */
package com.garrobex.mobile.android.autoblog360.api;

import android.content.Context;
import android.net.Uri;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.core.http.HttpRequest;
import com.garrobex.mobile.core.http.HttpResponse;

import java.nio.charset.Charset;

/**
 * Calls the content API. Each call is one synchronous GET, so it must run off the main thread;
 * the handler is called on the calling thread before the method returns.
 */
public class ApiClient {
    private final String mBaseUrl;

    public ApiClient(Context context) {
        // The base URL is concatenated directly with paths such as "showrooms", so it has to end
        // with its own separator, for example a trailing slash.
        mBaseUrl = context.getString(R.string.api_base_url);
    }

    /**
     * JSON array of showrooms.
     */
    public void getShowrooms(ResponseHandler h) {
        get("showrooms", h);
    }

    /**
     * JSON array of the makes in a showroom.
     */
    public void getMakes(String showroomId, ResponseHandler h) {
        get("makes?showroomId=" + Uri.encode(showroomId), h);
    }

    /**
     * JSON array of the models of one make in a showroom.
     */
    public void getModelsForMake(String showroomId, String make,
            ResponseHandler h) {
        get("models?showroomId=" + Uri.encode(showroomId) + "&make="
                + Uri.encode(make), h);
    }

    /**
     * JSON array of the images of one model year.
     */
    public void getImagesForModel(String make, String model, String year,
            ResponseHandler h) {
        get("images?make=" + Uri.encode(make) + "&model=" + Uri.encode(model)
                + "&year=" + Uri.encode(year), h);
    }

    /**
     * Status 200 passes the body as a String; any other status, including 0 for a failed
     * request, passes null and the status text.
     */
    private void get(String path, ResponseHandler h) {
        // The path already carries its query, with values escaped by Uri.encode, so a make of
        // "Land Rover" arrives as make=Land%20Rover.
        HttpResponse response = HttpRequest.get(mBaseUrl + path);
        if (response.status == 200) {
            // The body bytes are always decoded as UTF-8, whatever charset the server declares.
            h.handleResponse(new String(response.data, Charset.forName("UTF-8")),
                    null);
        } else {
            h.handleResponse(null, response.statusText);
        }
    }
}
