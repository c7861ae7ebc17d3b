/*
 * Listens to a MetadataFetchTask for one Audio140780 item. On success it passes the info and the
 * item to the static showTrackInfo; on failure it shows nothing and may only note the stream URI
 * on the activity.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Passes fetched stream info for one item on to showTrackInfo.
 */
final class Audio140780_TrackInfoLoadCallback
  implements MetadataFetchTask.DownloadListener
{
  final Audio140780 activity;
  final AudioItem item;
  
  Audio140780_TrackInfoLoadCallback(Audio140780 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    Audio140780.showTrackInfo(this.activity, this.item, info);
  }
  
  @Override
  public final void onError(String streamUri, int code)
  {
    // Only these two codes keep the stream URI in lastBadStreamUri; other codes are ignored.
    switch (code)
    {
      case MetadataFetchTask.ERROR_BAD_NUMBER: 
      case MetadataFetchTask.ERROR_NOT_7HTML: 
        // A later failure of either kind overwrites the URI stored before.
        this.activity.lastBadStreamUri = streamUri;
        break;
      default: 
        break;
    }
  }
}
