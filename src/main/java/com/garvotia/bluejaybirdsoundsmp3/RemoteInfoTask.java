/*
 * Chooses the MediaMetadataRetriever data source by URI scheme and reads the tags into a
 * TrackDetails. onPostExecute hands the listener whatever doInBackground returned, null included
 * when the track can't be read.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by an http(s) URI, a file:// URI or a file path.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final TrackDetailsListener listener;

    RemoteInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(final String... params) {
        final String location = params[0];
        final Uri uri = Uri.parse(location);
        final String scheme = uri.getScheme();
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The header-map overload opens network URIs; an empty map sends no extra headers.
                retriever.setDataSource(location, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                // getPath drops the scheme and decodes percent escapes, which gives the plain path
                // that the one-argument form expects.
                retriever.setDataSource(uri.getPath());
            } else {
                // Anything else, such as a bare path, is passed through unchanged.
                retriever.setDataSource(location);
            }
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            // Not a file the decoder can read, or a URI it cannot open without a Context.
            return null;
        } finally {
            try {
                // Released in finally, so the retriever is freed on both the success and the
                // failure path.
                retriever.release();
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
