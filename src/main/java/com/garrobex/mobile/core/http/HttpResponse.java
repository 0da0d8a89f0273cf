/*
 * Carries the outcome of one HTTP call as plain public fields that HttpRequest fills and callers
 * read directly; nothing here checks or derives a value.
 */
package com.garrobex.mobile.core.http;

import android.graphics.Bitmap;

/**
 * The result of one HttpRequest call. Status 0 means the request failed before a response came
 * back; statusText then holds the exception text.
 */
public class HttpResponse {
    /**
     * Holds a real HTTP status such as 200 or 405, or zero when the call threw. SyncServiceTest
     * reads 405 with statusText "Method Not Allowed" from a HEAD call.
     */
    public int status;
    public String statusText;
    public HttpHeaders headers;

    /** The Expires header as sent, and as epoch milliseconds (0 when it could not be parsed). */
    public String expiresString;
    public long expires;

    /** Epoch milliseconds when the response was read. */
    public long received;

    public long contentLength;
    public String mimeType;
    public String encoding;
    public String transferEncoding;

    /** The decoded body of an image response. */
    public Bitmap bitmap;

    /** The body of any other response. */
    public byte[] data;
}
