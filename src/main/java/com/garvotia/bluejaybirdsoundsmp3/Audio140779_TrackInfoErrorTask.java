package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast, and no track info dialog is opened.
 */
final class Audio140779_TrackInfoErrorTask implements Runnable {
  Audio140779_TrackInfoErrorTask(Audio140779 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio140779 owner;
}
