package com.garvotia.bluejaybirdsoundsmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the playlists of the audio screens; issue 6 completes it. */
public class AudioService extends Service {

    /** Playback state; the names are sent in broadcasts and stored, so they must stay as they are. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
