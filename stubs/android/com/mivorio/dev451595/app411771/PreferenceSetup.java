/*
 * apply ignores the fragment and only writes one debug line.
 */
package com.mivorio.dev451595.app411771;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

/**
 * Stand-in for the push-notification service's settings, which is not rebuilt here: the
 * one_signal_preferences entries are shown and kept, and nothing signs up for pushes.
 */
public final class PreferenceSetup {

    private PreferenceSetup() {
    }

    public static void apply(PreferenceFragmentCompat fragment) {
        Log.d("PreferenceSetup", "push settings shown; no push service here");
    }
}
