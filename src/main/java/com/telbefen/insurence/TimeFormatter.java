/*
 * Splits milliseconds into whole hours, minutes and seconds and drops the remainder.
 */
package com.telbefen.insurence;

import java.util.Locale;

// formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on
public class TimeFormatter {
    public static String format(final int millis) {
        // Integer division truncates, so 999 ms shows 0:00 and 65000 ms shows 1:05.
        final int totalSeconds = millis / 1000;
        final int hours = totalSeconds / 3600;
        // Minutes wrap at 60 only matters once hours are shown: 3723000 ms gives 1:02:03.
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    } // format()
}
