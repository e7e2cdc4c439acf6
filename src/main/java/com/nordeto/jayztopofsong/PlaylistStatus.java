package com.nordeto.jayztopofsong;

// A playlist manager's status, kept in its preferences by name().
public enum PlaylistStatus {
	/**
	 * Saved statuses are read back by name, so renaming a constant loses them.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
