/*
 * Callback interface that receives a cache key together with that item's new state.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Told when the state of a cached item changes.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheItemState state);
}
