package com.nordeto.jayztopofsong;

// How a screen's tracks are played.
public enum PlayerType {
	/**
	 * STREAM is the only value.
	 */
	STREAM
}
