/*
 * Calls a tick Runnable on the main thread every 500 ms, the first time 500 ms after start(),
 * until stop(). The loop re-posts itself only while running is true.
 */
package com.mivorio.dev433056.app471224;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper between start and stop.
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // A loop that is already dequeued when stop() runs sees running false here and ends
            // without ticking.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Keeps a second start() from adding a second loop, which would tick twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
