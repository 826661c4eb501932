/*
 * Normalises the text's time-zone suffix, then tries each pattern in order with a strict US-locale
 * parser. It returns the first result that consumes the whole string.
 */
package com.mivorio.dev451595.app411771;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and tags: RFC 822/1123 (RSS pubDate; zone name or numeric offset, with
 * or without weekday and seconds, 2- or 4-digit year), ISO 8601/RFC 3339 ('Z' or offset, optional
 * millis), yyyy-MM-dd and a bare year. Null for anything else.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yy HH:mm:ss Z", "EEE, d MMM yy HH:mm Z", "d MMM yy HH:mm:ss Z", "d MMM yy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // 'Z', "UT" and "+hh:mm" as the "+hhmm" that pattern letter Z reads on every API level
        String date = text.trim().replaceFirst("(?<=\\d)Z$|(?<= )UT$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            // A new formatter is made per pattern and per call, because SimpleDateFormat keeps
            // parse state and is not thread-safe. Locale.US keeps month and day names English on
            // any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields, such as month 13, instead of rolling them
            // over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(date, position);
            // The index check rejects partial matches; without it, "yyyy" would accept the first
            // four digits of a longer string.
            if (result != null && position.getIndex() == date.length()) {
                return result;
            }
        }
        return null;
    }
}
