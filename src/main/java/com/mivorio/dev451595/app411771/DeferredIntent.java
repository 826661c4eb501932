/*
 * Pairs an activity with an intent so that the launch can be passed around and fired later through
 * start(). The activity stays referenced until then.
 */
package com.mivorio.dev451595.app411771;

import android.app.Activity;
import android.content.Intent;

/**
 * An intent that a screen starts later, e.g. once an interstitial ad has closed.
 */
public class DeferredIntent {

    private final Activity activity;
    private final Intent intent;

    public DeferredIntent(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
