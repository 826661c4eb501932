/*
 * Every call here does nothing except showInterstitial, which calls the deferred intent's start()
 * directly.
 */
package com.mivorio.dev451595.app411771;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: a banner loads nothing and its
 * container stays empty; with no interstitial to show, the intent it wraps starts at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    /** Reloads the shown banners when a screen comes back. */
    public static void refresh() {
    }

    /** Frees a screen's banners when it stops. */
    public static void release(Activity activity) {
    }

    /** Shows an interstitial, then starts the deferred intent. */
    public static void showInterstitial(Activity activity, DeferredIntent deferredIntent) {
        deferredIntent.start();
    }
}
