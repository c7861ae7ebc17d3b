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
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html in lastBadHtml; other codes are ignored.
    switch (code)
    {
      case -3: 
      case -1: 
        this.activity.lastBadHtml = html;
        break;
      default: 
        break;
    }
  }
}
