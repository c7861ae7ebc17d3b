package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140781_TrackInfoLoadCallback implements MetadataFetchTask.DownloadListener {
    final Audio140781 audio;
    final AudioItem item;

    Audio140781_TrackInfoLoadCallback(Audio140781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo expander) {
        Audio140781.showTrackInfo(this.audio, this.item, expander);
    }

    @Override
    public final void onError(String appID, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // Codes -3 and -1 record appID in lastBadHtml. Every other code is ignored.
                this.audio.lastBadHtml = appID;
            default:
        }
    }
}
