package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140779_TrackDetailsCallback implements TrackDetailsListener {
  Audio140779_TrackDetailsCallback(Audio140779 audio, AudioItem item) {
    this.owner = audio;
    this.audioItem = item;
  }

  @Override
  public final void onDetailsLoaded(com.garvotia.bluejaybirdsoundsmp3.TrackDetails details) {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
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
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.resetTrackInfoState();
    // showingTrackInfo is already true when dialog 2 opens.
    owner.showDialog(2);
  }

  final AudioItem audioItem;
  final Audio140779 owner;
}
