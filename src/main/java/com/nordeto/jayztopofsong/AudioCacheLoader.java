package com.nordeto.jayztopofsong;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache map file and registers the map under the file's name for the cache service.
public class AudioCacheLoader extends CacheWorker {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fileName = request.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.readFrom(this, fileName);
			// A load cancelled after reading is not registered, so it never replaces a map already
			// registered under that name.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// This catch comes before IOException, its superclass, so a missing file gets its own
			// reply.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		reply("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast." + result, request);
	}
}
