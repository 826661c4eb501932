package com.mivorio.dev451595.app411771;

import android.net.Uri;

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
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }
}
