/*
 * Both calls only write one debug line; trackScreen ignores its activity.
 */
package com.mivorio.dev451595.app411771;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: screens and events are only
 * written to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackScreen(Activity activity, String screenName) {
        Log.d(TAG, "screen: " + screenName);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
