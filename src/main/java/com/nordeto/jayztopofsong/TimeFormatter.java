package com.nordeto.jayztopofsong;

// Writes a time in milliseconds as m:ss, or h:mm:ss from an hour on.
final class TimeFormatter {
	static String formatTime(int ms) {
		// Negative times count as zero, e.g. 3723000 gives "1:02:03" and 65000 gives "1:05".
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
