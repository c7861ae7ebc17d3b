/*
 * Keeps download state per source URI: the inCache flag, the state, the progress and the file
 * path. Readers such as getItem, getStatus and getFilePath return empty defaults for a missing key
 * without storing it, while every setter goes through entry and so adds the key. setStatus is the
 * only call that reaches the listener. AudioCacheSaver writes the same four fields, read through
 * keys and getItem, and AudioCacheLoader rebuilds them through the setters.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache as a map from source URI to CacheItem. Setters create a missing entry; all
 * access is synchronized, and the listener is called outside the lock when a state changes.
 * Parcels carry the items but not the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A sentinel for "no cache": writes to it are ignored.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads in the order writeToParcel writes: the count, then per entry its key, inCache as 0 or
     * 1, the state name, the progress and the file path. The rebuilt map has no listener.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                final String key = source.readString();
                item.inCache = source.readInt() != 0;
                item.state = CacheItem.CacheItemState.valueOf(source.readString());
                item.progress = source.readInt();
                item.filePath = source.readString();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Guarded by this object's lock, except while createFromParcel fills a map that it has not yet
     * returned.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * The entry for a key, made and stored when missing (never stored in EMPTY). Called with the
     * lock held.
     */
    private CacheItem entry(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            // For EMPTY the new item is returned but not stored, so a setter on EMPTY changes only
            // a throwaway object.
            item = CacheItem.empty();
            if (this != EMPTY) {
                this.items.put(key, item);
            }
        }
        return item;
    }

    /**
     * The keys of all entries, for saving the map to a file.
     */
    final synchronized List<String> keys() {
        // Returns a copy, so AudioCacheSaver can loop over it while other threads add keys.
        return new ArrayList<>(this.items.keySet());
    }

    @Override
    public final synchronized CacheItem getItem(String key) {
        final CacheItem item = this.items.get(key);
        // A missing key gives CacheItem.empty() without adding an entry, so containsItem stays
        // false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return StorageUtils.getCacheDirectory();
    }

    @Override
    public final synchronized void setListener(StatusListener listener) {
        if (this != EMPTY) {
            this.listener = listener;
        }
    }

    @Override
    public final synchronized void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    @Override
    public final void setProgressAndStatus(String key, int percent, CacheItem.CacheItemState state) {
        // Progress is stored first, so a listener called for the state change already sees the new
        // progress.
        setProgress(key, percent);
        setStatus(key, state);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheItemState state) {
        final StatusListener changed;
        synchronized (this) {
            final CacheItem item = entry(key);
            // Compares before writing, so setting the same state twice calls the listener once.
            // The listener is read under the lock and called after the lock is released, so other
            // threads are not blocked while it runs.
            changed = item.state != state ? this.listener : null;
            item.state = state;
        }
        if (changed != null) {
            changed.onStatusChanged(key, state);
        }
    }

    @Override
    public final synchronized void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    @Override
    public final synchronized void setInCache(String key, boolean inCache) {
        entry(key).inCache = inCache;
    }

    @Override
    public final synchronized boolean containsItem(String key) {
        return this.items.containsKey(key);
    }

    @Override
    public final synchronized boolean isCached(String key) {
        final CacheItem item = this.items.get(key);
        return item != null && item.inCache;
    }

    @Override
    public final CacheItem.CacheItemState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public final String getFilePath(String key) {
        final String path = getItem(key).filePath;
        // A null path becomes an empty string; AudioCacheSaver relies on this because writeUTF
        // does not accept null.
        return path != null ? path : "";
    }

    /**
     * The URI's hash followed by its last path segment made file-system safe, extension kept.
     */
    @Override
    public final String getFileNameFor(String key) {
        // getLastPathSegment is null for a URI with no path, and the name is then audio.
        final String segment = Uri.parse(key).getLastPathSegment();
        final String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        // Example: a key whose last segment is song(1).mp3 gives the key's hashCode as eight
        // lowercase hex digits, then _song_1_.mp3; %08x prints a negative hash as its unsigned
        // 32-bit form, still eight digits.
        return String.format(Locale.US, "%08x_%s", key.hashCode(), name);
    }

    @Override
    public final String generateFilePath(String key) {
        // The hash prefix keeps apart two URIs that end in the same segment, such as track.mp3 in
        // two different folders.
        return getCacheDirectory() + "/" + getFileNameFor(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The lock keeps the count written here equal to the number of entries that follow.
        dest.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.inCache ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }
}
