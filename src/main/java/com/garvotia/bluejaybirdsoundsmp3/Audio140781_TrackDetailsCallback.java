/*
 * Shows tag details for one item on Audio140781. It removes dialog 3, clears the old info through
 * clearTrackInfoTask, sets the fields from the item and the details, refreshes the views, and then
 * shows dialog 2.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140781_TrackDetailsCallback implements TrackDetailsListener {
    final Audio140781 audio;
    final AudioItem item;

    Audio140781_TrackDetailsCallback(Audio140781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        this.audio.removeDialog(3);
        Audio140781.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Null details still show the dialog, with empty artist, album and year.
        if (details != null) {
            this.audio.trackInfoArtist = details.artist;
            this.audio.trackInfoAlbum = details.album;
            this.audio.trackInfoYear = details.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always empty here, whatever details holds.
        this.audio.trackInfoShoutcast = "";
        // The title and description always come from the item, never from the tags.
        this.audio.trackInfoDescription = this.item.description;
        Audio140781.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        // Runs after the views are updated and showingTrackInfo is set, and before dialog 2 is
        // shown.
        Audio140781.resetTrackInfoScroll(this.audio);
        this.audio.showDialog(2);
    }
}
