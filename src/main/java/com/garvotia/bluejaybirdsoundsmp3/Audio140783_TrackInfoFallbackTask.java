package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140783$18 implements Runnable
{
	final Audio140783 this$0;

	final AudioItem val$item;

	Audio140783$18( Audio140783 audio140783, AudioItem audioItem )
	{
		this$0 = audio140783;
		val$item = audioItem;
	}

	@Override
	public final void run()
	{
		// This fills the same fields as Audio140783$17, with artist, album and year blank. It does
		// not wait for track details.
		this$0.removeDialog( 3 );
		this$0.clearTrackInfo();
		// Here the state is reset before the fields are set, unlike Audio140783$17.
		this$0.resetTrackInfoState();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
