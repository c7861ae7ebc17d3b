/*
 * Both switches are fixed constants: caching is always on, and queued downloads are never
 * restarted on their own.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * The audio cache's settings. The app has no screen that changes them, so they are fixed.
 */
public final class AudioCacheSettings {
    private AudioCacheSettings() {
    }

    /**
     * Cached audio files are kept and used.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued downloads are not started again on their own.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
