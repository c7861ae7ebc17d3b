/*
 * Receives a MetadataFetchTask's result for one Audio140781 item. On success it passes the info
 * and the item to the static showTrackInfo; on failure it shows nothing.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140781_TrackInfoLoadCallback implements MetadataFetchTask.DownloadListener {
    final Audio140781 audio;
    final AudioItem item;

    Audio140781_TrackInfoLoadCallback(Audio140781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        Audio140781.showTrackInfo(this.audio, this.item, info);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_NUMBER:
            case MetadataFetchTask.ERROR_NOT_7HTML:
                // These two codes record the stream URI in lastBadStreamUri. Every other code is ignored.
                this.audio.lastBadStreamUri = streamUri;
            // Both cases fall through into this empty default, so the missing break changes
            // nothing.
            default:
        }
    }
}
