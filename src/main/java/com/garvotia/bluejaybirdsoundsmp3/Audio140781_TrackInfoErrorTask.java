/*
 * Changes no track info field on Audio140781, so the values from the last track shown stay.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.Toast;

final class Audio140781_TrackInfoErrorTask implements Runnable {
    final Audio140781 audio;

    Audio140781_TrackInfoErrorTask(Audio140781 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the track info.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
