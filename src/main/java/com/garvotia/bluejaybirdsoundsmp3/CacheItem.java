/*
 * A plain mutable record of one URI's cache entry, read and changed through AudioCacheStore. Its
 * fields start at NONE, 0, false and an empty path, which is what empty() hands out.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * What the audio cache knows about one source URI.
 */
public class CacheItem {

    /**
     * The item's state. STATUS_CHANGE broadcasts carry the constant's name.
     */
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the file is complete in the cache folder. */
    public boolean inCache;
    public CacheItemState state = CacheItemState.NONE;
    /** Stored playback progress. */
    public int progress;
    /** Path of the cached file; "" when none was set. */
    public String filePath = "";

    /**
     * A new item for a URI the cache does not know.
     */
    public static CacheItem empty() {
        // A new object on each call, so changing it touches no other item.
        return new CacheItem();
    }
}
