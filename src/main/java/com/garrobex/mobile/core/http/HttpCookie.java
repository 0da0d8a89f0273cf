/*
 * One cookie's name and value as public fields; value is null when the Set-Cookie pair had no
 * equals sign.
 */
package com.garrobex.mobile.core.http;

/**
 * One cookie: its name and value, without attributes.
 */
public class HttpCookie {
    public String name;
    public String value;

    public HttpCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
