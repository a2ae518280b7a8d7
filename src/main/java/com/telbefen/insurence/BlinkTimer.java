/*
 * Runs the given Runnable on the main thread every 500 ms from start() until stop(), by reposting
 * one repeater to a main-looper Handler after each tick. The first tick comes a full interval
 * after start().
 */
package com.telbefen.insurence;

import android.os.Handler;
import android.os.Looper;

// runs a tick on the main thread every half second between start() and stop()
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posting after the tick means a slow tick delays the next one rather than overlapping
            // it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(final Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start while running keeps the one schedule.
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    } // start()

    public void stop() {
        running = false;
        // Removes the pending post, so no tick runs after stop() unless start() is called again.
        handler.removeCallbacks(repeater);
    } // stop()
}
