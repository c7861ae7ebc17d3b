/*
 * Shows DIALOG_MENU_TRACK_INFO for one Audio140783 item with only its title and description, after
 * removing the load dialog and clearing earlier info.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140783_TrackInfoFallbackTask implements Runnable
{
	final Audio140783 activity;

	final AudioItem item;

	Audio140783_TrackInfoFallbackTask( Audio140783 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This fills the same fields as Audio140783_TrackDetailsCallback, with artist, album and
		// year blank. It does not wait for track details.
		activity.removeDialog( Audio140783.DIALOG_MENU_TRACK_INFO_LOAD );
		activity.clearTrackInfo();
		// Here the state is reset before the fields are set, unlike Audio140783_TrackDetailsCallback.
		activity.resetTrackInfoState();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		// Shoutcast text is emptied too, so nothing from an earlier stream shows.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		// Set after the views are updated and just before showDialog, as in the details callback.
		activity.showingTrackInfo = true;
		activity.showDialog( Audio140783.DIALOG_MENU_TRACK_INFO );
	}
}
