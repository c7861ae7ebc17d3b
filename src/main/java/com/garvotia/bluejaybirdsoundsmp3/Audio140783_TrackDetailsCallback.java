package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140783$17 implements TrackDetailsListener
{
	final Audio140783 this$0;

	final AudioItem val$item;

	Audio140783$17( Audio140783 audio140783, AudioItem audioItem )
	{
		this$0 = audio140783;
		val$item = audioItem;
	}

	@Override
	public final void onDetailsLoaded( TrackDetails trackDetails )
	{
		// Dialog 3 is removed before dialog 2 is shown. The title and description always come from
		// the item.
		this$0.removeDialog( 3 );
		this$0.clearTrackInfo();
		this$0.trackTitle = val$item.title;
		// With no details, artist, album and year are blanked rather than kept from an earlier
		// track.
		if ( trackDetails != null )
		{
			this$0.trackArtist = trackDetails.artist;
			this$0.trackAlbum = trackDetails.album;
			this$0.trackYear = trackDetails.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoState();
		this$0.showDialog( 2 );
	}

}
