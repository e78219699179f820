package com.dralerio.djremixaw;

import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on; for example 75,000 gives "1:15".
     */
    public static String formatTime(final int millis) {
        final int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
