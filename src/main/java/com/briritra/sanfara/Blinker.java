/*
 * Repeats a caller-supplied tick on the main thread until it is stopped. startBlinking queues a
 * runnable that runs the tick and then posts itself again 500 ms later, and stopBlinking removes
 * it. The first tick comes one period after the start, not at once.
 */
package com.briritra.sanfara;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second while blinking, e.g. to flash a label. */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;

    /**
     * Tied to the main looper, so the tick runs on the UI thread whichever thread calls
     * startBlinking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts blinking; when it already blinks, it starts over with one tick pending. */
    public void startBlinking() {
        // Removing first keeps exactly one runnable queued; without it, a second start would add
        // another chain and double the tick rate.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    public void stopBlinking() {
        handler.removeCallbacks(repeat);
    }
}
