/*
 * Answers where the audio cache lives and whether it can be used. The folder is AudioCache under
 * the app's external files directory, and it is usable only while external storage reports the
 * mounted state.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage, which holds the cache folder, can be written.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache folder on the app's external storage.
     */
    public static String getCacheDirectory() {
        return new File(AndromoApplication.getContext().getExternalFilesDir(null), "AudioCache").getAbsolutePath();
    }
}
