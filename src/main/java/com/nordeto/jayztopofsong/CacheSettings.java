package com.nordeto.jayztopofsong;

// Whether tracks may be kept in the cache; this build always keeps them.
final class CacheSettings {
	/**
	 * Returns true without reading any setting.
	 */
	static boolean isEnabled() {
		return true;
	}
}
