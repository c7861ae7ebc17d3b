/*
 * Reads tag details from one asset in the background with MediaMetadataRetriever. onPostExecute
 * then passes the TrackDetails to the listener, or null when the decoder rejects the data. The
 * descriptor is closed after one run, so each task needs a freshly opened one.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset opened with AssetManager.openFd, then closes the descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackDetailsListener listener;

    AssetInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(final AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's own slice of the packed file; the bare
            // descriptor covers the whole file, other assets included.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            // Not a file the decoder can read.
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed, and both happen on
                // success and on failure.
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackDetails details) {
        listener.onDetailsLoaded(details);
    }
}
