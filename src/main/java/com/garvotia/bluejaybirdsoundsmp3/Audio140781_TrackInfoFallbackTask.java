/*
 * Shows track info for one item on Audio140781 without tags. Unlike the details callback, it runs
 * resetTrackInfoScroll right after clearTrackInfoTask, before the fields are set. Artist, album,
 * year and shoutcast are emptied, so nothing from an earlier track stays.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140781_TrackInfoFallbackTask implements Runnable {
    final Audio140781 audio;
    final AudioItem item;

    Audio140781_TrackInfoFallbackTask(Audio140781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the details callback, but with only the title and description
        // filled in.
        this.audio.removeDialog(3);
        Audio140781.clearTrackInfoTask(this.audio);
        Audio140781.resetTrackInfoScroll(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio140781.updateTrackInfoViews(this.audio);
        // Set before showDialog(2), as in the details callback.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
