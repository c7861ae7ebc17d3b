package com.garvotia.bluejaybirdsoundsmp3;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the "Track info" dialog. The screens keep the
 * running task under this type to cancel it; a cancelled task delivers nothing.
 *
 * @param <P> what the task reads the info from
 * @param <R> the info it delivers on the main thread
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
