/*
 * Turns a millisecond position into a clock string for display.
 */
package com.mivorio.dev433056.app471224;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    // m:ss below one hour, h:mm:ss from one hour on; a negative time reads 0:00.
    static String format(int ms) {
        if (ms < 0)
            return "0:00";
        // Partial seconds are dropped. 3725000 ms gives 3725 s, that is 1 h, 2 min and 5 s, so
        // "1:02:05". 65000 ms gives "1:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
