package com.mivorio.dev911388.app1043810;

/**
 * Track times as minutes and seconds.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss"; 61000 ms gives "1:01".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
