/*
 * A header's name and value as received, in public fields.
 */
package com.garrobex.mobile.core.http;

/**
 * One HTTP header.
 */
public class HttpHeader {
    public String name;
    public String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
