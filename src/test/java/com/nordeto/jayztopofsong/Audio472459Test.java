/*
 * Runs the shared screen checks on Audio472459 and tests the track info dialog and the
 * notification-sound entry for its live stream, track 2. The status test serves a station page
 * from a local HTTP server on a free port. The unreachable test points the stream at a port with
 * no server. The ringtone test grants permissions so that only the stream type can refuse.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class Audio472459Test extends ScreenJobsTest<Audio472459> {
	@Override
	Class<Audio472459> screen() {
		return Audio472459.class;
	}

	@Override
	String title() {
		return "Live Songs";
	}

	@Override
	String[] trackTitles() {
		return new String[]{"Placeholder track 1", "Placeholder track 2", "Placeholder live stream"};
	}

	@Test
	public void showsTheLiveStreamsStationStatus() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The expected text places the fields of the page: 12 listeners, 40 peak, 100 max, 9
			// unique, 128 kbps, and the last field as the song line under the title.
			byte[] page = "<html><body>12,1,40,100,9,128,Placeholder Artist - Placeholder Song</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			Audio472459 screen = open().get();
			// The stream's address in the placeholder data points at this machine's station.
			phone.service(AudioService.class).getPlaylist().getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
			phone.pickTrackMenu(screen, 2, "Track info");
			Dialog info = trackInfo();
			View view = info.getWindow().getDecorView();
			assertEquals("Placeholder live stream\n\nPlaceholder Artist - Placeholder Song", Phone.text(view, R.id.title_text));
			assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
					Phone.text(view, R.id.shoutcast_text));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aStationThatCannotBeReachedShowsWhatIsKnown() {
		Audio472459 screen = open().get();
		// Port 9 on this machine has no server in this test, so no station status can be read.
		phone.service(AudioService.class).getPlaylist().getItem(2).uri = "http://127.0.0.1:9/;";
		phone.pickTrackMenu(screen, 2, "Track info");
		Dialog info = trackInfo();
		assertEquals("Placeholder live stream", Phone.text(info.getWindow().getDecorView(), R.id.title_text));
		// Without a status, the status text view is gone and the title shows with no song line.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aLiveStreamIsNoRingtone() {
		Audio472459 screen = open().get();
		// Write-settings and storage access are granted first, so the toast comes from the track
		// being a live stream.
		allowWriteSettings(true);
		grantStorage();
		phone.pickTrackMenu(screen, 2, "Set as notification sound");
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
	}
}
