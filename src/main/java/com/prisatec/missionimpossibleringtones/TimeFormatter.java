/*
 * Formats durations for display; negative input shows as 0:00, and minutes never roll over into
 * hours.
 */
package com.prisatec.missionimpossibleringtones;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds: 83000 gives "1:23". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
