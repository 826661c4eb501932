package com.mivorio.dev451595.app411771;

import java.util.Locale;

/**
 * Time labels of the players.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative time shows as 0:00. */
    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** A download's progress in a format with two %s: bytes so far and the total, e.g. "1.2 MB". */
    public static String formatProgress(android.content.Context context, long bytes, long totalBytes, String format) {
        return String.format(format, android.text.format.Formatter.formatShortFileSize(context, bytes),
                android.text.format.Formatter.formatShortFileSize(context, totalBytes));
    }

    /** A download's progress of unknown total in a format with one %s. */
    public static String formatProgress(android.content.Context context, long bytes, String format) {
        return String.format(format, android.text.format.Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes as whole kilobytes, so a ProgressBar's int range holds large files. */
    public static int formatBytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
