/*
 * Runs on the IntentService worker thread. It takes the file name and the parcelled map from the
 * intent, writes the map through AtomicFile, and broadcasts the outcome only to this app's
 * package. A null map, or a missing or empty name, skips the write and answers ERROR.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes an AudioCacheMap to a file in the app's files folder and answers with SAVED or ERROR,
 * echoing the file name. The file holds the version, the item count, then per item its key,
 * inCache, state name, progress and file path; AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends IntentService {
    /** The cache file format's version. */
    static final int FILE_VERSION = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (cache != null && filename != null && filename.length() > 0) {
            final AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
            FileOutputStream stream = null;
            try {
                // AtomicFile keeps the previous file as a backup until finishWrite, so a failed
                // write leaves the last good save readable.
                stream = file.startWrite();
                final DataOutputStream out = new DataOutputStream(stream);
                out.writeInt(FILE_VERSION);
                final List<String> keys = cache.keys();
                out.writeInt(keys.size());
                for (final String key : keys) {
                    final CacheItem item = cache.getItem(key);
                    out.writeUTF(key);
                    out.writeBoolean(item.inCache);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                    // getFilePath turns a null path into an empty string that writeUTF can take;
                    // AudioCacheLoader reads it back as that empty string.
                    out.writeUTF(cache.getFilePath(key));
                }
                out.flush();
                file.finishWrite(stream);
                result = "SAVED";
            } catch (IOException e) {
                // Drops the partial file in favour of the backup, and result stays ERROR.
                file.failWrite(stream);
            }
        }

        // Receivers must match the whole action, with its SAVED or ERROR suffix, to learn the
        // outcome.
        final Intent broadcast = new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
