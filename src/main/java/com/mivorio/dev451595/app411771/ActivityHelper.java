/*
 * Provides a per-screen set-up hook whose init does nothing with the activity it is given.
 */
package com.mivorio.dev451595.app411771;

import android.app.Activity;

/**
 * Per-screen set-up that About runs after its base set-up; the base already does all of it.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    public static void init(Activity activity) {
    }
}
