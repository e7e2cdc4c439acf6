package com.nordeto.jayztopofsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache map registered under a file's name to that file.
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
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
		Intent intent = new Intent("com.nordeto.jayztopofsong.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordeto.jayztopofsong.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
