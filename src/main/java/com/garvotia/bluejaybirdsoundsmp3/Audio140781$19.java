package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.Toast;

final class Audio140781$19 implements Runnable {
    final Audio140781 audio;

    Audio140781$19(Audio140781 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the track info.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
