package com.nordeto.jayztopofsong;

// A Shoutcast server's status (its /7.html page:
// current listeners, status, peak, max, unique listeners, bitrate, song).
public class ShoutcastInfo {
	/**
	 * Shared by every caller of empty(): all figures zero and an empty title, so its public fields
	 * must not be written.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int listenerCapacity;
	public int bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	// The status page's figures; null when the page is not one.
	static ShoutcastInfo parse(String html) {
		// Tags are stripped, e.g. "<html><body>12,1,40,100,9,128,Song</body></html>" becomes
		// "12,1,40,100,9,128,Song".
		String body = html.replaceAll("(?s)<[^>]*>", "").trim();
		// A limit of 7 keeps any commas in the song title inside the last field.
		String[] fields = body.split(",", 7);
		if (fields.length < 7)
			return null;
		// A non-number in any of the first six fields also gives null.
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.listenerCapacity = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
