package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.Toast;

final class Audio140783$19 implements Runnable
{
	final Audio140783 this$0;

	Audio140783$19( Audio140783 audio140783 )
	{
		this$0 = audio140783;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		// Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
	}
}
