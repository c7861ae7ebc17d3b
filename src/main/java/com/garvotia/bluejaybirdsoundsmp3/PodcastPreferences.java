/*
 * Answers podcast playback settings with fixed values; the context argument is never read, so
 * every caller gets STREAM.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.content.Context;

/** The podcast playback settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** How tracks are played; streaming is the only way there is. */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
