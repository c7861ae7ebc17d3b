/*
 * Runnable that removes dialog 3, ends the track-info fetch and fills the activity's track-info
 * fields from the item alone, leaving artist, album, year and the Shoutcast text blank, then shows
 * dialog 2. Unlike TrackDetailsCallback, it resets the scroll before showingTrackInfo is set.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class TrackInfoFallbackTask implements Runnable {
	
    final Audio140782 activity;
    
    TrackInfoFallbackTask(Audio140782 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      // Fills the same fields as TrackDetailsCallback without details: only title and description
      // come from the item.
      activity.removeDialog(3);
      activity.endTrackInfoFetch();
      activity.resetTrackInfoScroll();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.populateTrackInfo();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
	private final AudioItem item;
}
