package com.nordeto.jayztopofsong;

import android.widget.Toast;

/**
 * Shows a toast saying that the track info could not be obtained.
 */
final class Audio472455ShowTrackInfoError implements Runnable
{
	final Audio472455 outer;
	
	Audio472455ShowTrackInfoError(Audio472455 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds it anew.
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
