/*
 * Formats a millisecond duration as a clock string, with an hours field only when there is at
 * least one whole hour.
 */
package com.garnevia.laguadabandoffline;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on: 65000 gives "1:05", 3725000 "1:02:05".
     */
    static String format(int millis) {
        // Integer division drops leftover milliseconds, so 1999 gives "0:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return (hours > 0) ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
