package com.nordeto.jayztopofsong;

import com.nordeto.jayztopofsong.CacheItem.CacheState;

// What a screen holds on to of the cache service.
public interface PlaylistLoader {
	/**
	 * Told a cached file's new state each time it changes.
	 */
	interface Listener {
		void onStatusChanged(String fileName, CacheState status);
	}
}
