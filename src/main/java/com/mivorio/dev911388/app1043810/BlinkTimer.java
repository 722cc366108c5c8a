package com.mivorio.dev911388.app1043810;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started. Starting again restarts the
 * ticks instead of adding a second series.
 */
public class BlinkTimer {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker;

    public BlinkTimer(final Runnable tick) {
        ticker = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(ticker);
    }
}
