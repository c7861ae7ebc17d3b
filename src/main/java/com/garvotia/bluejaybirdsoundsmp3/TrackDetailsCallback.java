/*
 * Receives the tags loaded for a track and fills the activity's track-info fields from them and
 * from the item, then removes dialog 3 and shows dialog 2. All fields are set before
 * populateTrackInfo reads them, and showingTrackInfo is set before the scroll reset runs. The item
 * reference is held only to supply the title and description.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class TrackDetailsCallback implements TrackDetailsListener {
	
    final Audio140782 activity;
    
    TrackDetailsCallback(Audio140782 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDetailsLoaded(TrackDetails details)
    {
        // Ending the fetch first keeps a later state save from restarting it.
        activity.removeDialog(3);
        activity.endTrackInfoFetch();

        // The title always comes from the item, never from the tags, even when the tags include
        // one.
        activity.trackInfoTitle = item.title;
        // Null details leave artist, album and year empty. The Shoutcast field is always cleared
        // here.
        if (details != null) {
          activity.trackInfoArtist = details.artist;
          activity.trackInfoAlbum = details.album;
          activity.trackInfoYear = details.year;
        } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        // The flag is set before resetTrackInfoScroll runs.
        activity.showingTrackInfo = true; // note that we're showing
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }
    
    private final AudioItem item;
}
