/*
 * Runnable that removes dialog 3 from the activity and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio140782 activity;
    
    TrackInfoErrorTask(Audio140782 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast reports the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
