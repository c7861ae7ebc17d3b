/*
 * Describes one playlist track by its uri, display texts, optional tags and Source, and carries it
 * between components as a Parcelable. Identity is the uri alone: isSameAs compares uris, and
 * because the EMPTY sentinel has a null uri it matches nothing, itself included. The Source
 * decides how a track is played, whether it may be cached and whether its uri is shown when
 * shared.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the lower-case names are the words of the track types arrays. */
    public enum Source {
        /** A file under assets/&lt;playlist folder&gt;/. */
        ASSET,
        /** A remote file URL, which can be downloaded and cached. */
        FILE,
        /** A live stream URL. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Reads fields in the exact order writeToParcel writes them: the four constructor
            // arguments first, then the tags. Changing one side without the other shifts every
            // later field.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    /** The files entry as given: an asset name relative to the playlist folder, or a URL. */
    public String uri;
    public String title;
    public String description;
    /** Tags; null when unknown. */
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(final String uri, final String title, final String description, final Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** Returns the shared "no item" sentinel, which is the same track as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe form of {@link #isSameAs}. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Example: areSame(null, x) is false, and areSame(empty(), empty()) is false too, because
        // the sentinel's uri is null.
        return a != null && a.isSameAs(b);
    }

    /** True when both name the same track (same uri). */
    public boolean isSameAs(final AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for a remote file that can be downloaded and cached. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /** True when the uri is a URL worth showing when the track is shared (not an asset name). */
    public boolean isUrlVisible() {
        return source != Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // source must not be null here, since name() is called on it. createFromParcel turns the
        // name back with Source.valueOf, which throws for a name it does not know.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
