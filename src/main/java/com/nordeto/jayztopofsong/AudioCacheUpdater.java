/*
 * Takes the map registered for the file, or else the one read from it, or a new empty map when no
 * file exists yet. It marks the key as cached at the given path and DOWNLOADED, then writes the
 * map back.
 */
package com.nordeto.jayztopofsong;

import android.content.Intent;

import com.nordeto.jayztopofsong.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

// Marks a finished download in a cache map that is not the current one, and saves that map.
public class AudioCacheUpdater extends CacheWorker {
	private static final String EXTRA = "com.nordeto.jayztopofsong.extra.";
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.readFrom(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setCached(key, true);
			map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
			map.setState(key, CacheState.DOWNLOADED);
			// The map is changed before the cancel check, so a cancelled request still leaves a
			// registered map updated in memory; only the write is skipped.
			if (cancelled)
				result = "CANCELLED";
			else
				map.writeTo(this, fileName);
		} catch (IOException e) {
			result = "ERROR";
		}
		reply("com.nordeto.jayztopofsong.AudioCacheUpdater.broadcast." + result, request);
	}
}
