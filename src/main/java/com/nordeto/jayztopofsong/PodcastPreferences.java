package com.nordeto.jayztopofsong;

import android.content.Context;

// The player settings kept in the app's preferences.
final class PodcastPreferences {
	static PlayerType getPlayerType(Context context) {
		// STREAM when nothing is stored; a stored name that no PlayerType has makes valueOf throw.
		return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PlayerType", PlayerType.STREAM.name()));
	}
}
