/*
 * Repeats the runnable on the main looper: it posts itself again every 500 ms while the running
 * flag stays set. start posts the first run at once, and stop clears the flag and removes the
 * pending post.
 */
package com.mivorio.dev451595.app411771;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop(), e.g. to blink
 * the elapsed time while paused.
 */
public class BlinkHandler {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    public BlinkHandler(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                // Checked on every run, so a run already queued when stop() is called does nothing
                // and posts no follow-up.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        };
    }

    /** Starts blinking; a second call while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(blink);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blink);
    }
}
