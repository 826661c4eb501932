/*
 * Formats playback positions and download sizes for the players' labels. format works on whole
 * seconds, and the other methods hand the byte counts to android.text.format.Formatter.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time labels of the players.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative time shows as 0:00. */
    public static String format(long millis) {
        // Sub-second parts are dropped, so 1999 ms shows as "0:01".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        // Minutes wrap at 60 only because hours are shown separately: 3725000 ms is 3725 s, which
        // gives "1:02:05", while 65000 ms gives "1:05".
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** A download's progress: the two byte counts, as short sizes, put into fmt (%1$s of %2$s). */
    public static String formatProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    /** A byte count as a short size put into fmt (%1$s). */
    public static String formatSize(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes as whole kilobytes, for a ProgressBar's int range. */
    public static int toKilobytes(long bytes) {
        // Integer division truncates, so 1536 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
