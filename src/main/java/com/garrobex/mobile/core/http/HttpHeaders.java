/*
 * parseHeaders copies every Apache header in order and, for each Set-Cookie header, also records
 * the cookie's first name=value pair. The lookups scan that list linearly and compare names
 * ignoring case. The getters return new arrays each time, so changing a returned array leaves the
 * stored lists as they are.
 */
package com.garrobex.mobile.core.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * The headers of a response, in the order received, with the cookies set by its Set-Cookie
 * headers.
 */
public class HttpHeaders {
    private final List<HttpHeader> mHeaders = new ArrayList<HttpHeader>();
    private final List<HttpCookie> mCookies = new ArrayList<HttpCookie>();

    /**
     * Builds HttpHeaders from the Apache headers of a response.
     * 
     * @param url
     *            - the address the headers came from
     * @param headers
     *            - the response headers
     */
    public static HttpHeaders parseHeaders(String url, Header[] headers) {
        HttpHeaders result = new HttpHeaders();
        for (Header header : headers) {
            result.mHeaders.add(new HttpHeader(header.getName(), header
                    .getValue()));

            // Each Set-Cookie header adds one cookie, so a repeated name appears once for each
            // header, in order.
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                // "name=value; Path=/; ..." : only the first pair names the cookie
                String pair = header.getValue();
                int end = pair.indexOf(';');
                if (end >= 0) {
                    // For example, "id=42; Path=/" is cut to "id=42", which gives name id and
                    // value 42.
                    pair = pair.substring(0, end);
                }
                // Only the first = splits the pair, so "a=b=c" gives name a and value b=c.
                int eq = pair.indexOf('=');
                if (eq >= 0) {
                    result.mCookies.add(new HttpCookie(pair.substring(0, eq)
                            .trim(), pair.substring(eq + 1).trim()));
                } else {
                    // A pair with no = becomes a name with a null value.
                    result.mCookies.add(new HttpCookie(pair.trim(), null));
                }
            }
        }
        return result;
    }

    /**
     * The value of the first header with this name, ignoring case, or null when there is none.
     */
    public String getHeaderValue(String name) {
        for (HttpHeader header : mHeaders) {
            // The first match wins, so later values of a repeated header are only reachable
            // through getHeaders.
            if (header.name.equalsIgnoreCase(name)) {
                return header.value;
            }
        }
        return null;
    }

    /**
     * True when a header with this name, ignoring case, is present.
     */
    public boolean containsHeader(String name) {
        for (HttpHeader header : mHeaders) {
            if (header.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public HttpHeader[] getHeaders() {
        return mHeaders.toArray(new HttpHeader[mHeaders.size()]);
    }

    /**
     * The cookies from the Set-Cookie headers.
     */
    public HttpCookie[] getCookies() {
        return mCookies.toArray(new HttpCookie[mCookies.size()]);
    }
}
