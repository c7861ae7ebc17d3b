/*
 * Changes no track info field on the owner, so the values from the last track shown stay; only the
 * dialogs and a toast are involved.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.Toast;

/**
 * Replaces the progress dialog with a long toast, and no track info dialog is opened.
 */
final class Audio140779_TrackInfoErrorTask implements Runnable {
  Audio140779_TrackInfoErrorTask(Audio140779 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio140779.AUDIO_GETTING_TRACK_INFO_DIALOG_ID);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio140779 owner;
}
