/*
 * Hands out increasing ints from one static counter. The method is synchronized, so two threads
 * never get the same value.
 */
package com.mivorio.dev451595.app411771;

/**
 * One counter for every PendingIntent request code and notification id, so none is reused.
 */
public final class RequestCodes {

    private static int last = 0;

    private RequestCodes() {
    }

    public static synchronized int next() {
        // Pre-increment, so the first value is 1, never 0.
        return ++last;
    }
}
