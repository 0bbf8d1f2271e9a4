/*
 * Formats a duration as minutes and zero-padded seconds, dropping partial seconds.
 */
package com.briritra.sanfara;

import java.util.Locale;

/** Shows a track time as minutes and seconds. */
public class TimeFormatter {

    /** "m:ss" for a time in milliseconds; an unknown (negative) time is "0:00". */
    public static String format(int millis) {
        // 125400 ms gives 125 s, shown as 2:05; minutes do not wrap into hours, so 3600000 ms
        // gives 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
