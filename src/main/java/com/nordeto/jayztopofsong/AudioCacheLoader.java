package com.nordeto.jayztopofsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache map file and registers the map under the file's name for the cache service.
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fileName = request.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.readFrom(this, fileName);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
