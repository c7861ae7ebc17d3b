/*
 * Holds a track's title, artist, album and year as MediaMetadataRetriever reports them. from() is
 * the only place these tags are read, and when the year tag is missing it is derived from the date
 * tag.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags for the "Track info" dialog. A field is null when the file lacks that tag.
 */
final class TrackDetails {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set. Without a year tag the year is the
     * first four characters of the date tag (which starts with the year).
     */
    static TrackDetails from(final MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            final String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A nine-character date tag yields its first four characters. A date of four or fewer
            // characters is kept whole, and a missing date leaves year null, so the dialog can
            // still receive null here.
            year = date != null && date.length() > 4 ? date.substring(0, 4) : date;
        }
        return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }
}
