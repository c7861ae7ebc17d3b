/*
 * Connects a MetadataFetchTask to one Audio140783 item. On success it hands the info and the item
 * to showTrackInfo; on failure it shows nothing and may only note the stream URI.
 */
package com.garvotia.bluejaybirdsoundsmp3;

final class Audio140783_TrackInfoLoadCallback implements MetadataFetchTask.DownloadListener
{
	final Audio140783 activity;

	final AudioItem item;

	Audio140783_TrackInfoLoadCallback ( Audio140783 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded( ShoutcastInfo shoutcastinfo )
	{
		activity.showTrackInfo( item, shoutcastinfo );
	}

	@Override
	public final void onError( String streamUri, int code )
	{
		// Only a page that is not a 7.html page or holds bad numbers keeps streamUri in
		// lastBadStreamUri. Every other code is ignored.
		switch ( code )
		{
			// Although it comes first, default matches only codes other than the two cases below;
			// the order of cases in a switch does not matter.
			default:
				break;

			case MetadataFetchTask.ERROR_NOT_7HTML:
			case MetadataFetchTask.ERROR_BAD_NUMBER:
				activity.lastBadStreamUri = streamUri;
				break;
		}
	}
}
