package com.nordeto.jayztopofsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

// A worker of the cache that handles one request at a time and answers by local broadcast;
// once destroyed, what it is still doing is cancelled.
abstract class CacheWorker extends IntentService {
	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	volatile boolean cancelled;

	CacheWorker(String name) {
		super(name);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Receivers' filters must list CATEGORY_DEFAULT to get the reply.
	 */
	void reply(String action, Intent extras) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
