/*
 * Runs File.delete over each given path in doInBackground and passes the combined result to the
 * callback in onPostExecute.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were removed.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Gets the result of a FileDeleteTask.
     */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (final String path : paths) {
            // &= keeps deleting after a failure; one failed path makes the result false, and an
            // empty path list gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onResult(deleted);
    }
}
