/*
 * Turns a millisecond count into clock text for the playback controls, dropping any partial
 * second.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import java.util.Locale;

/** Formats track times for the controls. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Returns "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00". */
    public static String format(final int millis) {
        // Integer division truncates at each step. For example, 3,725,400 ms gives 3725 s and 1
        // hour, which formats as "1:02:05".
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
