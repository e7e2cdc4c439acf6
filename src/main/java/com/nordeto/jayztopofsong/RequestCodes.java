package com.nordeto.jayztopofsong;

import java.util.concurrent.atomic.AtomicInteger;

// A new request code for each pending intent, so that none replaces another.
final class RequestCodes {
	/**
	 * The first code is 101; incrementAndGet never hands two threads the same code.
	 */
	private static final AtomicInteger last = new AtomicInteger(100);

	static int next() {
		return last.incrementAndGet();
	}
}
