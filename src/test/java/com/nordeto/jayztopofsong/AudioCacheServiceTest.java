/*
 * Drives AudioCacheService against a local HTTP server. The tests cover downloading a track to a
 * file and persisting the map, answering a repeat download, deleting, cancelling, refusing error
 * and non-audio responses, merging a per-screen cache file, and handing a finished download to
 * AudioService to play. Each test uses one Phone that records the cache broadcasts and the audio
 * state broadcast. Each waits on those broadcasts or on item states by polling with runUntil.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.nordeto.jayztopofsong.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String CACHE = "com.nordeto.jayztopofsong.AudioCache.broadcast.";
	private static final String EXTRA = "com.nordeto.jayztopofsong.extra.";
	/**
	 * 50000 bytes, served as 50 writes of 1000 bytes so the body arrives in chunks.
	 */
	private static final byte[] TRACK = new byte[50000];
	private final Phone phone = new Phone(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "ERROR",
			CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE", "com.nordeto.jayztopofsong.broadcast.STATE_CHANGED");
	private HttpServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler serves every path. Paths ending .mp3 get audio/mpeg and others text/html,
		// /slow paths wait 300 ms first, and /missing paths answer 404. Every path sends the same
		// TRACK bytes.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean track = path.endsWith(".mp3");
			exchange.getResponseHeaders().add("Content-Type", track ? "audio/mpeg" : "text/html");
			if (path.startsWith("/slow")) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// A length of 0 makes HttpServer send a chunked body with no Content-Length.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < TRACK.length; i += 1000) {
					out.write(TRACK, i, 1000);
					out.flush();
				}
			}
		});
		server.start();
		for (String file : new String[]{"audio_cache.dat", "Audio471013_cache.dat"})
			AudioCacheService.registerMap(file, null);
		cache = phone.service(AudioCacheService.class);
		// idle lets the work that setCurrentFile starts finish before a test downloads.
		cache.setCurrentFile("audio_cache.dat");
		phone.idle();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void download(String url) {
		// The helper asserts that download returned true, then blocks until the DOWNLOADED
		// broadcast.
		assertTrue(cache.download(url));
		phone.awaitBroadcast(CACHE + "DOWNLOADED");
	}

	@Test
	public void downloadsATrackIntoTheCacheAndSavesTheMap() throws Exception {
		String url = url("/one.mp3");
		download(url);
		assertEquals(url, phone.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		CacheItem item = cache.getItem(url);
		assertTrue(item.cached);
		assertEquals(CacheState.DOWNLOADED, item.state);
		// The file on disk must hold all 50000 served bytes.
		assertEquals(TRACK.length, new File(item.filePath).length());
		assertTrue(cache.containsFile(url));

		phone.awaitBroadcast(CACHE + "SAVED");
		// The second service is made by a new Phone, and LOADED is awaited on the first one, whose
		// receiver hears the app's local broadcasts too. The reopened service must find the url
		// and path in the map saved before SAVED.
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService reopened = new Phone().service(AudioCacheService.class);
		reopened.setCurrentFile("audio_cache.dat");
		phone.awaitBroadcast(CACHE + "LOADED");
		assertTrue(reopened.isCached(url));
		assertEquals(item.filePath, reopened.getFilePath(url));
	}

	@Test
	public void answersForATrackAlreadyCachedAndDeletesIt() {
		String url = url("/two.mp3");
		download(url);
		String path = cache.getFilePath(url);
		// A repeat download of a cached url still returns true but only broadcasts
		// ALREADY_IN_CACHE with the existing path, and the service ends out of the foreground.
		assertTrue(cache.download(url));
		phone.idle();
		assertEquals(path, phone.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue("no download, so no download notification", shadowOf(cache).isForegroundStopped());

		assertTrue(cache.deleteFile(url));
		phone.awaitBroadcast(CACHE + "DELETED");
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
		// After deletion the item is still in the map, now with state READY.
		assertEquals(CacheState.READY, cache.getItem(url).state);
	}

	@Test
	public void cancelsADownload() {
		// /slow holds the response for 300 ms, which gives cancelDownload time to act before any
		// byte is served.
		String url = url("/slow.mp3");
		assertTrue(cache.download(url));
		cache.cancelDownload(url);
		phone.runUntil(() -> cache.getItem(url).state == CacheState.CANCELLED);
		assertFalse(cache.isCached(url));
		// The cancelled download leaves no file at the item's path.
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void anErrorStatusOrAPageIsNotCached() {
		String missing = url("/missing.mp3");
		cache.download(missing);
		phone.runUntil(() -> cache.getItem(missing).state == CacheState.ERROR);
		// The 404 appears in ERROR_MESSAGE and the url in FILE. The /page path answers 200 as
		// text/html and still ends in ERROR, so a page is refused even with a good status.
		assertTrue(phone.last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(missing, phone.last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE"));

		String page = url("/page");
		cache.download(page);
		phone.runUntil(() -> cache.getItem(page).state == CacheState.ERROR);
		assertFalse(cache.isCached(page));
	}

	@Test
	public void mergesAScreensOldCacheFile() throws Exception {
		// The old map is written with AudioCacheMap straight to the per-screen file name that
		// preloadFile is given.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setCached("http://old/track.mp3", true);
		old.setPath("http://old/track.mp3", "/somewhere/track.mp3");
		old.writeTo(phone.app, "Audio471013_cache.dat");

		cache.preloadFile("Audio471013_cache.dat");
		// preloadFile merges the old entries into the current map and then deletes the screen's
		// file. That is why the second preload of the same name sends no LOADED.
		phone.runUntil(() -> cache.isCached("http://old/track.mp3"));
		assertEquals("/somewhere/track.mp3", cache.getFilePath("http://old/track.mp3"));
		phone.runUntil(() -> !phone.app.getFileStreamPath("Audio471013_cache.dat").exists());
		phone.broadcasts.clear();
		cache.preloadFile("Audio471013_cache.dat");
		phone.idle();
		assertNull(phone.last(CACHE + "LOADED"));
	}

	@Test
	public void playAndCacheEndsInTheCachedFilePlaying() throws Exception {
		List<DataSource> played = new ArrayList<DataSource>();
		// The provider records every data source the player is given, each lasting 1000 ms, so the
		// last one can be compared with the cached path.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		String url = url("/three.mp3");
		new Playlist.PlaylistBuilder(phone.app);
		Playlist playlist = new Playlist.Expander("Audio471013/playlist", "Audio471013/playlist")
				.addTracks(new String[]{url}, new String[]{"Three"}, new String[]{""}, new String[]{"web"}).toPlaylist();
		// The one-track playlist is saved under the file name that the pending load intent reads.
		new Playlist.Loader(playlist).save(phone.app, "Audio471013_playlist.json");
		AudioService audio = phone.service(AudioService.class);

		Intent play = new Intent("com.nordeto.jayztopofsong.audio.action.PLAY", null, phone.app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(phone.app, 1,
						Audio471013_PlaylistManager.createLoadIntent(phone.app, "Audio471013_playlist.json"), 0));
		// The PLAY intent for track 0, carrying the playlist id and a pending load of
		// Audio471013_playlist.json, goes to downloadFile as a PendingIntent. The test then
		// expects AudioService to end up playing.
		cache.downloadFile(url, false, true, PendingIntent.getService(phone.app, 2, play, 0));
		phone.runUntil(() -> audio.isPlaying());
		// The last source played must be the cached file's path, not the web url.
		assertEquals(DataSource.toDataSource(cache.getFilePath(url)), played.get(played.size() - 1));
		assertEquals("Three", audio.getNowPlayingText());
	}
}
