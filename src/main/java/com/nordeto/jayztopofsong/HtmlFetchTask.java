package com.nordeto.jayztopofsong;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches a live stream's Shoutcast status page. The listener hears the address with a code
// (HTTP 200, or -1 when the server could not be read, -3 when the page is not a status page),
// then the status, empty when there is none.
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
	public interface DownloadListener {
		void onShoutcastInfo(ShoutcastInfo info);

		void onHtmlReceived(String url, int code);
	}

	private final DownloadListener listener;
	private String url;
	private int code;

	public HtmlFetchTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		url = uris[0];
		try {
			URL stream = new URL(url);
			// Asks for "/7.html" on the stream's host and port; the stream's path and query are
			// dropped.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			code = connection.getResponseCode();
			// A non-200 answer also ends as code -3, so the listener never sees the HTTP error
			// code itself.
			ShoutcastInfo info = code == HttpURLConnection.HTTP_OK ? ShoutcastInfo.parse(Playlist.readAll(connection.getInputStream())) : null;
			if (info == null)
				code = -3;
			return info;
		} catch (IOException e) {
			code = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// The address comes first, and the info is never null.
		listener.onHtmlReceived(url, code);
		listener.onShoutcastInfo(info != null ? info : ShoutcastInfo.empty());
	}
}
