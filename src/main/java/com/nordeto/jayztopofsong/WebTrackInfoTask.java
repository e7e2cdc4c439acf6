/*
 * Fetches the first web address it is given and reads tags from the start of the response body on
 * a background thread. The result goes to the listener on the main thread. If opening the
 * connection or reading throws an IOException, the listener gets null.
 */
package com.nordeto.jayztopofsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads the tags at the start of a web track.
public class WebTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public WebTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			InputStream in = connection.getInputStream();
			try {
				return TrackInfo.read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
