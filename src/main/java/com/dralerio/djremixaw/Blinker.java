package com.dralerio.djremixaw;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every 500 ms, from start until stop.
 */
public class Blinker {
    private static final long BEAT_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            Blinker.this.action.run();
            Blinker.this.handler.postDelayed(this, Blinker.BEAT_MILLIS);
        }
    };

    public Blinker(final Runnable action) {
        this.action = action;
    }

    /**
     * A second start while running restarts the beat instead of adding another.
     */
    public void start() {
        this.handler.removeCallbacks(this.beat);
        this.handler.postDelayed(this.beat, Blinker.BEAT_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.beat);
    }
}
