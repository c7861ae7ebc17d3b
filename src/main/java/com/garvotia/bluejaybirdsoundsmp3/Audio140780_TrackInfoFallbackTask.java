/*
 * Never waits for tags. Unlike the details callback, it calls resetTrackInfo right after
 * clearTrackInfo, before any field is set, and updateTrackInfoViews then shows only the title and
 * description.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Shows the track info dialog in place of the getting-track-info dialog, with only the item's title
 * and description and all other fields emptied.
 */
final class Audio140780_TrackInfoFallbackTask
  implements Runnable
{
  final Audio140780 activity;
  final AudioItem item;
  
  Audio140780_TrackInfoFallbackTask(Audio140780 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(this.activity.DIALOG_GETTING_TRACK_INFO);
    Audio140780.clearTrackInfo(this.activity);
    Audio140780.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    // Shoutcast text is cleared too, so no stream info from an earlier item is shown.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio140780.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(this.activity.DIALOG_TRACK_INFO);
  }
}
