/*
 * Holds two static pass-throughs for outgoing links. rewrite returns its argument untouched
 * whatever the code, and resolve only lower-cases the scheme.
 */
package com.mivorio.dev451595.app411771;

import android.net.Uri;

/**
 * Builds the URIs that the web screens hand to other apps.
 */
public final class UriBuilder {

    private UriBuilder() {
    }

    /**
     * The URI that the app for the link's scheme receives. The code names the caller's rewrite
     * rule (5432 dial, SMS and store links; 5418 mail and map links; 5383 video links); no rule
     * changes a link, so the URI is handed on as it is, scheme and all.
     */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /**
     * The address that opens a link outside the app: the link with its scheme in lower case, as
     * the apps' intent filters match it.
     */
    public static Uri resolve(Uri uri) {
        return uri.normalizeScheme();
    }
}
