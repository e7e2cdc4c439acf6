package com.nordeto.jayztopofsong;

// What the cache knows of one track: whether its file is kept, where, its download state and play progress.
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Every call returns this one instance, so writing its fields changes it for all callers.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public volatile boolean cached;
	public volatile CacheState state = CacheState.NONE;
	public volatile String filePath = "";
	public volatile int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
