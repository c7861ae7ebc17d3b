/*
 * Passes a MetadataFetchTask's results back to the activity for one item. A successful load hands
 * the ShoutcastInfo to showTrackInfo along with that item.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Forwards downloaded info for the given item to the activity.
 */
final class TrackInfoLoadCallback implements MetadataFetchTask.DownloadListener {
    
    final Audio140782 activity;
    
    TrackInfoLoadCallback(Audio140782 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo sinfo)
    {
    	activity.showTrackInfo(item, sinfo);
    }
    
    @Override
    public final void onError(String streamUri, int errorCode)
    {
    	// Only these two codes keep the stream uri in lastBadStreamUri. Every other code discards it.
    	switch(errorCode) {
        case MetadataFetchTask.ERROR_BAD_NUMBER:
        case MetadataFetchTask.ERROR_NOT_7HTML:
    		activity.lastBadStreamUri = streamUri;
            break;
        // Other error codes do nothing at all: no dialog is shown, and lastBadStreamUri keeps
        // whatever value it held before.
        default:
            break;
        }
    }
	private final AudioItem item;
}
