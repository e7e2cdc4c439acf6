/*
 * Looks up the map registered under the requested file's name and writes it to that file. The
 * answer's action ends in SAVED, CANCELLED or ERROR, and a file with no registered map counts as
 * ERROR.
 */
package com.nordeto.jayztopofsong;

import android.content.Intent;

import java.io.IOException;

// Writes the cache map registered under a file's name to that file.
public class AudioCacheSaver extends CacheWorker {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fileName = request.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
		String result = "SAVED";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map == null) {
			result = "ERROR";
		} else {
			try {
				map.writeTo(this, fileName);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// reply copies the request's extras, so receivers get the file name back.
		reply("com.nordeto.jayztopofsong.AudioCacheSaver.broadcast." + result, request);
	}
}
