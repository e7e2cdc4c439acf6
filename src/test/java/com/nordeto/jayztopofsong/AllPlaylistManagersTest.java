/*
 * Runs one expand, save and load round trip, and one corrupt-file check, against each playlist
 * manager service. Each manager is given by a number that forms its action and broadcast prefix,
 * and by the static setter and getter for its in-memory playlist. Each test builds a Phone that
 * records only the broadcasts it names. It starts the manager with intents whose extras share one
 * prefix, then waits on those broadcasts through Phone's looper-running loop.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each screen's own manager expands, saves and loads back its playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllPlaylistManagersTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row holds the number, the service class, and method references for its playlist
		// setter and getter. The 472457 manager exposes a cached playlist where the others expose
		// a current one. The "{0}" name puts the number in the test report.
		return Arrays.asList(new Object[][]{
				{"472452", Audio472452_PlaylistManager.class, (Consumer<Playlist>) Audio472452_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio472452_PlaylistManager::getCurrentPlaylist},
				{"472455", Audio472455_PlaylistManager.class, (Consumer<Playlist>) Audio472455_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio472455_PlaylistManager::getCurrentPlaylist},
				{"472457", Audio472457_PlaylistManager.class, (Consumer<Playlist>) Audio472457_PlaylistManager::setCachedPlaylist,
						(Supplier<Playlist>) Audio472457_PlaylistManager::getCachedPlaylist},
				{"472459", Audio472459_PlaylistManager.class, (Consumer<Playlist>) Audio472459_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio472459_PlaylistManager::getCurrentPlaylist},
				{"472461", Audio472461_PlaylistManager.class, (Consumer<Playlist>) Audio472461_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio472461_PlaylistManager::getCurrentPlaylist},
		});
	}

	/**
	 * Extra keys use this one prefix for every manager, unlike the per-manager action prefix built
	 * in the constructor.
	 */
	private static final String EXTRA = "com.nordeto.jayztopofsong.PlaylistManager.extra.";
	private final String prefix;
	private final Class<? extends Service> manager;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;

	public AllPlaylistManagersTest(String number, Class<? extends Service> manager, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
		// For example, number 472452 gives com.nordeto.jayztopofsong.Audio472452.PlaylistManager.,
		// and "action." or "broadcast." names are appended to it.
		this.prefix = "com.nordeto.jayztopofsong.Audio" + number + ".PlaylistManager.";
		this.manager = manager;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
	}

	@Test
	public void expandsSavesAndLoads() {
		// The Phone is made before any service start, so the loaded, expanded and saved broadcasts
		// are all recorded.
		Phone phone = new Phone(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(phone.app);
		builder.name = "Audio472455/playlist";
		// An empty playlist carrying only a name is set first, and EXPAND fills it from the four
		// resource arrays given below.
		setPlaylist.accept(builder.build());
		phone.app.startService(new Intent(prefix + "action.EXPAND", null, phone.app, manager)
				.putExtra(EXTRA + "FILENAME", "list.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.APKTOOL_DUMMY_9)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.APKTOOL_DUMMY_a)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.APKTOOL_DUMMY_8)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.APKTOOL_DUMMY_b)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// SAVE_AFTER_EXPANDING makes the manager also save to list.json, so waiting for
		// PLAYLIST_SAVED means expansion finished too. The arrays give three tracks.
		phone.awaitBroadcast(prefix + "broadcast.PLAYLIST_SAVED");
		assertEquals(3, getPlaylist.get().size());

		// Clearing the in-memory playlist means getItem(2) below can only see what LOAD rebuilt
		// from list.json.
		setPlaylist.accept(null);
		phone.app.startService(new Intent(prefix + "action.LOAD", null, phone.app, manager).putExtra(EXTRA + "FILENAME", "list.json"));
		// The loaded broadcast's PLAYLIST_ID equals the name set on the builder before expanding.
		assertEquals("Audio472455/playlist", phone.awaitBroadcast(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Placeholder playlist track B", getPlaylist.get().getItem(2).title);
	}

	/** A corrupt playlist file is a load error, not a load that never ends. */
	@Test
	public void aBrokenFileIsALoadError() throws Exception {
		Phone phone = new Phone(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		// Mode 0 is Context.MODE_PRIVATE, and the file gets text that does not parse as JSON.
		try (FileOutputStream out = phone.app.openFileOutput("broken.json", 0)) {
			out.write("{not json".getBytes());
		}
		phone.app.startService(new Intent(prefix + "action.LOAD", null, phone.app, manager).putExtra(EXTRA + "FILENAME", "broken.json"));
		// If the manager never sent PLAYLIST_NOT_LOADED, awaitBroadcast would fail at runUntil's
		// ten-second limit rather than hang.
		assertEquals("ERROR_LOADING", phone.awaitBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}
}
