/*
 * Shows the track info dialog without waiting for tags. Unlike Audio140779_TrackDetailsCallback,
 * it calls resetTrackInfoState right after clearTrackInfo, before any field is set. It also sets
 * showingTrackInfo after updating the views and before showDialog.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Fills the track info from the item alone: title and description are set and the other fields are
 * empty.
 */
final class Audio140779_TrackInfoFallbackTask implements Runnable {
  Audio140779_TrackInfoFallbackTask(Audio140779 audio, AudioItem item) {
    this.owner = audio;
    this.audioItem = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio140779.AUDIO_GETTING_TRACK_INFO_DIALOG_ID);
    owner.clearTrackInfo();
    owner.resetTrackInfoState();
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio140779.AUDIO_TRACK_INFO_DIALOG_ID);
  }

  final AudioItem audioItem;
  final Audio140779 owner;
}
