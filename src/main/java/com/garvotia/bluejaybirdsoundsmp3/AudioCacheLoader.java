/*
 * Runs on the IntentService worker thread. It rebuilds the audio cache from the file named by the
 * FILENAME extra in the app's files folder, then broadcasts the map only to this app's package.
 * Fields are read in the order AudioCacheSaver writes them. A file with another version number is
 * skipped, which leaves the map empty.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a file written by AudioCacheSaver and answers with LOADED, echoing
 * the file name. A missing or unreadable file gives an empty map, so the cache can start afresh.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        // AtomicFile.openRead first restores a backup left by an interrupted write, so a
        // half-written save is not read.
        try (DataInputStream in = new DataInputStream(new AtomicFile(new File(getFilesDir(), filename)).openRead())) {
            if (in.readInt() == AudioCacheSaver.FILE_VERSION) {
                // The item count is read first; a count of zero or less runs the loop no times.
                for (int count = in.readInt(); count > 0; count--) {
                    final String key = in.readUTF();
                    cache.setInCache(key, in.readBoolean());
                    cache.setStatus(key, state(in.readUTF()));
                    cache.setProgress(key, in.readInt());
                    cache.setFilePath(key, in.readUTF());
                }
            }
        } catch (IOException e) {
            // A truncated file can fill part of the map before the read fails, so the map is
            // replaced rather than kept half loaded.
            cache = new AudioCacheMap();
        }

        final Intent broadcast = new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME", filename);
        broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }

    /**
     * The state with this name; NONE for a name this version does not know.
     */
    private static CacheItem.CacheItemState state(String name) {
        for (final CacheItem.CacheItemState state : CacheItem.CacheItemState.values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return CacheItem.CacheItemState.NONE;
    }
}
