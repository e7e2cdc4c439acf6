/*
 * Removes dialog 3 and shows the `unable_to_get_track_info` string as a long toast on the
 * activity.
 */
package com.nordeto.jayztopofsong;

import android.widget.Toast;

final class Audio472461ShowTrackInfoError implements Runnable {
	final Audio472461 activity;

	Audio472461ShowTrackInfoError(
			Audio472461 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
