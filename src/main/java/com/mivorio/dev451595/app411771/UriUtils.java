/*
 * Classifies and formats the URIs the screens handle. Schemes are compared without case to pick
 * out the app's own links and the links the WebView keeps. The other methods format addresses for
 * display and clean up tel: numbers.
 */
package com.mivorio.dev451595.app411771;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests on the URIs that the screens open.
 */
public final class UriUtils {

    public static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    /**
     * True for the app's own scheme, whose URIs open the app's screens.
     */
    public static boolean isAppUri(Uri uri) {
        // equalsIgnoreCase on a null scheme is false, so a relative URI is never an app URI.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for the links that the WebView loads itself: web pages and files.
     */
    public static boolean isInternal(Uri uri) {
        String scheme = uri.getScheme();
        // The same holds for a null scheme here, so a relative URI doesn't count as internal.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /**
     * The URI as a reader sees it, with escaped characters decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a long address for a toast, ending it with an ellipsis.
     */
    public static String trimForDisplay(String text) {
        // The result is at most 60 chars: a 75-char text keeps its first 59 and gains the
        // ellipsis.
        return text.length() <= 60 ? text : text.substring(0, 59) + "\u2026";
    }

    /**
     * The tel: URI with the number's separators (spaces, dashes, brackets) taken out.
     */
    public static Uri cleanPhoneUri(Uri uri) {
        // The URI is rebuilt with fromParts, which encodes the stripped number as the
        // scheme-specific part.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
