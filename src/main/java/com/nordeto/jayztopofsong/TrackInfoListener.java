package com.nordeto.jayztopofsong;

// Told a track's tags once they are read; null when the track has none.
public interface TrackInfoListener {
	/**
	 * Also null when the tag could not be read at all.
	 */
	void onTrackInfo(TrackInfo info);
}
