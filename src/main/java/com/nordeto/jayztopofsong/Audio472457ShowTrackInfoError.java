/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.nordeto.jayztopofsong;

import android.widget.Toast;

final class Audio472457ShowTrackInfoError implements Runnable {

	final Audio472457 activity;

	Audio472457ShowTrackInfoError(Audio472457 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
