package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140783$16 implements MetadataFetchTask.DownloadListener
{
	final Audio140783 this$0;

	final AudioItem val$item;

	Audio140783$16 ( Audio140783 audio140783, AudioItem audioitem )
	{
		this$0 = audio140783;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded( ShoutcastInfo shoutcastinfo )
	{
		this$0.showTrackInfo( val$item, shoutcastinfo );
	}

	@Override
	public final void onError( String s, int i )
	{
		// Only codes -1 and -3 keep s in lastBadHtml. Every other code is ignored.
		switch ( i )
		{
			default:
				break;

			case -1:
			case -3:
				this$0.lastBadHtml = s;
				break;
		}
	}
}
