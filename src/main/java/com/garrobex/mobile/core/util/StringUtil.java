/*
 * Offers one null-safe emptiness test; a string of only spaces has a length above zero, so it
 * counts as not empty.
 */
package com.garrobex.mobile.core.util;

/**
 * String helpers shared by the app and the core classes.
 */
public class StringUtil {

    /**
     * True when the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
