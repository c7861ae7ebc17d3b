package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Gets the tags an AssetInfoTask or RemoteInfoTask read.
 */
interface TrackDetailsListener {

    /**
     * Called on the main thread, not after the task was cancelled.
     *
     * @param details the track's tags, null when the file could not be read
     */
    void onDetailsLoaded(TrackDetails details);
}
