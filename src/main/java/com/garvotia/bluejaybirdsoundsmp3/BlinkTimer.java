/*
 * Wraps a self-reposting Runnable on a main-looper Handler. Each run calls the tick and schedules
 * itself 500 ms later, until stop removes it.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick about twice a second on the main looper, e.g. to blink the position while paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts ticking; a running timer starts over instead of ticking twice as often. */
    public void start() {
        // Removing first keeps at most one loop queued; the first tick comes after one interval,
        // not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
