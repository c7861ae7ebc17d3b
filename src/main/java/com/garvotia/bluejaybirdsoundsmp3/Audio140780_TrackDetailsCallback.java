/*
 * Static helpers on Audio140780 do the work on the passed activity. clearTrackInfo empties the old
 * info, the fields are set, and updateTrackInfoViews pushes them to the views. resetTrackInfo then
 * runs after showingTrackInfo is set and before showDialog.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Replaces the getting-track-info dialog with the track info dialog showing the item's title and
 * description and any loaded details.
 */
final class Audio140780_TrackDetailsCallback
  implements TrackDetailsListener
{
  final Audio140780 activity;
  final AudioItem item;
  
  Audio140780_TrackDetailsCallback(Audio140780 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onDetailsLoaded(TrackDetails details)
  {
    this.activity.removeDialog(this.activity.DIALOG_GETTING_TRACK_INFO);
    Audio140780.clearTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Null details clear artist, album and year, so values from an earlier track do not remain.
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast text never comes from tag details, so it is emptied here on every call.
    this.activity.trackInfoShoutcast = "";
    // The description, like the title, is taken from the item and never from the tags.
    this.activity.trackInfoDescription = this.item.description;
    Audio140780.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio140780.resetTrackInfo(this.activity);
    this.activity.showDialog(this.activity.DIALOG_TRACK_INFO);
  }
}
