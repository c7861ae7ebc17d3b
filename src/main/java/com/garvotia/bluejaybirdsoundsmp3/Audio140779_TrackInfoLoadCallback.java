package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Receives the result of fetching stream metadata for an audio item.
 */
final class Audio140779_TrackInfoLoadCallback implements MetadataFetchTask.DownloadListener {
  Audio140779_TrackInfoLoadCallback(Audio140779 audio, AudioItem item) {
    this.owner = audio;
    this.audioItem = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastInfo) {
    // Hands the metadata and the item to the owner unchanged.
    owner.showTrackInfo(audioItem, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned html on the owner. Every other failure is
    // ignored.
    switch (errorCode) {
      case -3:
      case -1:
        owner.lastBadHtml = html;
        break;

      default:
        break;
    }
  }

  final AudioItem audioItem;
  final Audio140779 owner;
}
