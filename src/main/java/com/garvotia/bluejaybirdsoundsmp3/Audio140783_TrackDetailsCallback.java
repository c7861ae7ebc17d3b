/*
 * Fills Audio140783's track info from tag details for one item and swaps the load dialog for
 * DIALOG_MENU_TRACK_INFO. The steps run in this order: clear, set the fields, update the views,
 * set showingTrackInfo, reset the state, show the dialog.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140783_TrackDetailsCallback implements TrackDetailsListener
{
	final Audio140783 activity;

	final AudioItem item;

	Audio140783_TrackDetailsCallback( Audio140783 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded( TrackDetails trackDetails )
	{
		// The loading dialog is removed before the info dialog is shown. The title and description
		// always come from the item.
		activity.removeDialog( Audio140783.DIALOG_MENU_TRACK_INFO_LOAD );
		activity.clearTrackInfo();
		activity.trackTitle = item.title;
		// With no details, artist, album and year are blanked rather than kept from an earlier
		// track.
		if ( trackDetails != null )
		{
			activity.trackArtist = trackDetails.artist;
			activity.trackAlbum = trackDetails.album;
			activity.trackYear = trackDetails.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// Shoutcast text is never taken from tags, so this path always empties it.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoState();
		activity.showDialog( Audio140783.DIALOG_MENU_TRACK_INFO );
	}

}
