package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Forwards downloaded info for the given item to the activity.
 */
final class TrackInfoLoadCallback implements MetadataFetchTask.DownloadListener {
    
    final Audio140782 activity;
    
    TrackInfoLoadCallback(Audio140782 audio140782, AudioItem audioitem)
    {
      activity = audio140782;
      item = audioitem;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo sinfo)
    {
    	activity.showTrackInfo(item, sinfo);
    }
    
    @Override
    public final void onError(String html, int bitrate)
    {
    	// Only bitrate -3 or -1 keeps the HTML in lastBadHtml. Every other value discards it.
    	switch(bitrate) {
        case -3:
        case -1:
    		activity.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
	private final AudioItem item;
}
