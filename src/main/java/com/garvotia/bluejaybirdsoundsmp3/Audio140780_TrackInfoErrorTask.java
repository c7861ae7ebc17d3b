/*
 * The failure path for track info on Audio140780. It removes the dialog with the id
 * DIALOG_GETTING_TRACK_INFO and touches no track info field, so earlier values stay.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and shows a long toast when track info cannot be fetched.
 */
final class Audio140780_TrackInfoErrorTask
  implements Runnable
{
  final Audio140780 activity;

  Audio140780_TrackInfoErrorTask(Audio140780 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(this.activity.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
