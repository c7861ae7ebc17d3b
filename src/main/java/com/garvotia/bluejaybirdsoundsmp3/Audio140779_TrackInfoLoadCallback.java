/*
 * Links a MetadataFetchTask to one Audio140779 screen and one item. A successful fetch goes to
 * showTrackInfo; a failure shows nothing and at most notes the stream URI on the owner.
 */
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
  public final void onError(String streamUri, int errorCode) {
    // Only ERROR_BAD_NUMBER and ERROR_NOT_7HTML keep the stream URI on the owner. Every other
    // failure is ignored.
    switch (errorCode) {
      case MetadataFetchTask.ERROR_BAD_NUMBER:
      case MetadataFetchTask.ERROR_NOT_7HTML:
        owner.lastBadStreamUri = streamUri;
        // A later failure of either kind overwrites the URI stored before.
        break;

      default:
        break;
    }
  }

  final AudioItem audioItem;
  final Audio140779 owner;
}
