/*
 * Closes the load dialog and shows a long toast on Audio140783; no track info field changes, so
 * earlier values stay.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.Toast;

final class Audio140783_TrackInfoErrorTask implements Runnable
{
	final Audio140783 activity;

	Audio140783_TrackInfoErrorTask( Audio140783 activity )
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( Audio140783.DIALOG_MENU_TRACK_INFO_LOAD );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
