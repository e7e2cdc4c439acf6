/*
 * Tests the Audio471013 playlist manager service through its start intents. It covers expanding
 * resource arrays into a playlist, saving it and loading it back while fresh, and the statuses
 * sent for stale, missing, corrupt and unnamed files. It also covers a cancel ahead of a load, and
 * Playlist.Expander returning null for a playlist track it cannot expand. The Phone records the
 * manager's five broadcasts, and each step waits on one of them.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.";
	private static final String EXTRA = "com.nordeto.jayztopofsong.PlaylistManager.extra.";
	private final Phone phone = new Phone(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

	private Intent intent(String action, String file) {
		return new Intent(PREFIX + "action." + action, null, phone.app, Audio471013_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", file);
	}

	private Playlist screenPlaylist(int files, int titles, int descriptions, int types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(phone.app);
		builder.name = "Audio472455/playlist_900219_503402_472455";
		// With files 0 the builder makes an empty named playlist, and otherwise it fills the
		// tracks from the four resource arrays.
		return files == 0 ? builder.build() : builder.fromResources(phone.app, files, titles, descriptions, types).build();
	}

	/** EXPAND as a screen sends it: the playlist file in the assets becomes its tracks, then it is saved. */
	private void expandAndSave() {
		// The name starts with Audio472455/, and the first test checks that this folder survives
		// saving and loading.
		Audio471013_PlaylistManager.setCurrentPlaylist(screenPlaylist(0, 0, 0, 0));
		phone.app.startService(intent("EXPAND", "list.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.APKTOOL_DUMMY_9)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.APKTOOL_DUMMY_a)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.APKTOOL_DUMMY_8)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.APKTOOL_DUMMY_b)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		phone.awaitBroadcast(PREFIX + "broadcast.PLAYLIST_SAVED");
	}

	@Test
	public void expandsThenSavesThenLoadsFresh() {
		expandAndSave();
		// After SAVED, an EXPANDED broadcast must also have come and the status must be SAVED. The
		// third track is the asset track3.mp3.
		assertTrue(phone.last(PREFIX + "broadcast.PLAYLIST_EXPANDED") != null);
		Playlist expanded = Audio471013_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Placeholder playlist track A", expanded.getItem(1).title);
		assertEquals("track3.mp3", expanded.getItem(2).uri);
		assertTrue(expanded.getItem(2).isAsset());
		assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.getStatus(phone.app));

		Audio471013_PlaylistManager.setCurrentPlaylist(null);
		// A maximum age of one day, 86400000 ms, lets the just-saved file load, and the status
		// becomes FRESH.
		phone.app.startService(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		Intent loaded = phone.awaitBroadcast(PREFIX + "broadcast.PLAYLIST_LOADED");
		assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(phone.app));
		Playlist reloaded = Audio471013_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, reloaded.size());
		// The reloaded track must be the same as the expanded one, and the folder matches the part
		// of the name before the slash.
		assertTrue(reloaded.getItem(1).isSameAs(expanded.getItem(1)));
		assertEquals("Audio472455", reloaded.folder);
	}

	@Test
	public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
		expandAndSave();
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so LOAD answers
		// PLAYLIST_NOT_LOADED with STATUS STALE.
		Thread.sleep(5);
		phone.app.startService(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		Intent stale = phone.awaitBroadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// Clearing the list before each case keeps awaitBroadcast from returning the previous
		// PLAYLIST_NOT_LOADED.
		phone.broadcasts.clear();
		phone.app.startService(intent("LOAD", "none.json"));
		assertEquals("NOT_FOUND", phone.awaitBroadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		phone.broadcasts.clear();
		try (FileOutputStream out = phone.app.openFileOutput("broken.json", 0)) {
			out.write("{not json".getBytes());
		}
		phone.app.startService(intent("LOAD", "broken.json"));
		assertEquals("ERROR_LOADING", phone.awaitBroadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		phone.broadcasts.clear();
		// An empty filename is reported on the ERROR broadcast rather than PLAYLIST_NOT_LOADED,
		// with status ERROR_LOADING.
		phone.app.startService(intent("LOAD", ""));
		assertEquals("ERROR_LOADING", phone.awaitBroadcast(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsTheNextLoad() {
		expandAndSave();
		phone.broadcasts.clear();
		// The service instance is built directly, outside Phone, and gets CANCEL with start id 1,
		// then LOAD with start id 2. The cancel therefore applies to the load that follows, which
		// reports CANCELLED_LOADING on ERROR and never sends PLAYLIST_LOADED.
		Audio471013_PlaylistManager manager = Robolectric.buildService(Audio471013_PlaylistManager.class).create().get();
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		manager.onStartCommand(intent("LOAD", "list.json"), 0, 2);
		Intent error = phone.awaitBroadcast(PREFIX + "broadcast.ERROR");
		assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
		assertNull(phone.last(PREFIX + "broadcast.PLAYLIST_LOADED"));
	}

	@Test
	public void aFailedExpansionIsAnError() {
		// A PlaylistBuilder is created before the expander. The expander's one playlist-type
		// track, missing.m3u, makes toPlaylist return null and leaves the expander not running.
		new Playlist.PlaylistBuilder(phone.app);
		Playlist.Expander expander = new Playlist.Expander("id", "Audio472455/x");
		assertNull(expander.addTracks(new String[]{"missing.m3u"}, new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"}).toPlaylist());
		assertFalse(expander.isRunning());
	}
}
