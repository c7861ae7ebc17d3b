/*
 * Fills the owner's track info once tag details arrive and swaps the progress dialog for the track
 * info dialog. The fields are cleared, set and pushed to the views with updateTrackInfoViews
 * before showDialog runs, so the dialog opens with the new values.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140779_TrackDetailsCallback implements TrackDetailsListener {
  Audio140779_TrackDetailsCallback(Audio140779 audio, AudioItem item) {
    this.owner = audio;
    this.audioItem = item;
  }

  @Override
  public final void onDetailsLoaded(com.garvotia.bluejaybirdsoundsmp3.TrackDetails details) {
    // The progress dialog is removed before the track info dialog is shown.
    owner.removeDialog(Audio140779.AUDIO_GETTING_TRACK_INFO_DIALOG_ID);
    owner.clearTrackInfo();
    owner.trackInfoTitle = audioItem.title;
    // When details is null, artist, album and year become empty strings, never null. Title and
    // description always come from the item.
    if (details != null) {
      owner.trackInfoArtist = details.artist;
      owner.trackInfoAlbum = details.album;
      owner.trackInfoYear = details.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Shoutcast text never comes from tag details, so this path always empties it and no stream
    // text from an earlier track stays.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.resetTrackInfoState();
    // showingTrackInfo is already true when the track info dialog opens.
    owner.showDialog(Audio140779.AUDIO_TRACK_INFO_DIALOG_ID);
  }

  final AudioItem audioItem;
  final Audio140779 owner;
}
