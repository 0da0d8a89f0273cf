/*
 * Tries each pattern in turn on the whitespace-normalised text and returns the first one that
 * consumes the whole string. Every date is read as GMT, with US month and day names.
 */
package com.garrobex.mobile.core.http;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the date formats HTTP allows (RFC 2616 section 3.3.1).
 */
public class HttpDateTime {
    private static final String[] PATTERNS = {
            // RFC 1123: Sun, 06 Nov 1994 08:49:37 GMT
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            // RFC 850: Sunday, 06-Nov-94 08:49:37 GMT
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            // asctime: Sun Nov  6 08:49:37 1994 (always GMT)
            "EEE MMM d HH:mm:ss yyyy" };

    /**
     * Converts an HTTP date to milliseconds since the epoch.
     * 
     * @throws IllegalArgumentException
     *             when the text matches none of the formats
     */
    public static long parse(String timeString) {
        // Collapsing runs of whitespace lets asctime's padded day, as in "Nov  6", match the
        // pattern's single space.
        String text = timeString.trim().replaceAll("\\s+", " ");
        for (String pattern : PATTERNS) {
            // A new SimpleDateFormat for each attempt, since instances are not thread-safe and
            // parse is static.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            // parse(text, pos) stops without reaching the end, so the index check rejects trailing
            // text that a pattern would otherwise ignore.
            if (date != null && pos.getIndex() == text.length()) {
                return date.getTime();
            }
        }
        throw new IllegalArgumentException("Not an HTTP date: " + timeString);
    }
}
