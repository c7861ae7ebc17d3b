/*
 * Contract for the per-URI audio cache. Callers look items up by source URI, change one field at a
 * time through the setters, and learn of state changes through the listener. getItem never returns
 * null, so callers can read fields of an unknown URI without a check. generateFilePath ties each
 * URI to its file under getCacheDirectory.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * The audio cache: one CacheItem per source URI, and where its files live.
 */
public interface AudioCacheStore {

    /** The item for a URI; an empty item when the URI is unknown, never null. */
    CacheItem getItem(String key);

    /** Absolute path of the folder the cached files are written to. */
    String getCacheDirectory();

    /** Sets the listener told of state changes; null removes it. */
    void setListener(StatusListener listener);

    void setProgress(String key, int percent);

    void setProgressAndStatus(String key, int percent, CacheItem.CacheItemState state);

    void setStatus(String key, CacheItem.CacheItemState state);

    void setFilePath(String key, String path);

    void setInCache(String key, boolean inCache);

    /**
     * A URI can be known without being cached; isCached also needs its file to be in the cache.
     */
    boolean containsItem(String key);

    /** True when the URI is known and its file is in the cache. */
    boolean isCached(String key);

    /** The URI's state; NONE when it is unknown. */
    CacheItem.CacheItemState getStatus(String key);

    /** The cached file's path; "" when none is set. */
    String getFilePath(String key);

    /** The file name a URI is cached under. */
    String getFileNameFor(String key);

    /** The path a URI is cached at: the cache folder plus getFileNameFor. */
    String generateFilePath(String key);
}
