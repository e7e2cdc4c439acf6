/*
 * Checks Playlist under Robolectric in three tests. Next and previous are stepped through each
 * repeat mode, a shuffle must play each track exactly once starting from the current one, and two
 * pairs of resource arrays are tested for whether they make a screen expandable. playlist(n)
 * passes one array of n file names three times, plus an empty fourth array.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private Playlist playlist(int tracks) {
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++)
			files[i] = "track" + i + ".mp3";
		new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		return new Playlist.Expander("p", "P/p").addTracks(files, files, files, new String[0]).toPlaylist();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlist(3);
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		// Default mode at the last index 2: an ended track gives -1 and keeps index 2; previous
		// then goes 2, 1, 0 and stays at 0.
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(1, playlist.previous());
		assertEquals(0, playlist.previous());
		assertEquals(0, playlist.previous());

		// ONE_TRACK replays index 0 when a track ends, yet a manual next still moves on to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

		// ALL_TRACKS wraps both ways: an ended track at 2 gives 0, and previous from 0 gives 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = playlist(6);
		playlist.setCurrentIndex(4);
		playlist.order = Playlist.PlaylistOrder.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		// add returns false on an index already played, which fails the test; -1 ends the loop.
		for (int next; (next = playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) != -1; )
			assertTrue(played.add(next));
		assertEquals(6, played.size());
		assertFalse(playlist.sharesOrderWith(playlist(6)));
		assertTrue(playlist.sharesOrderWith(playlist));
	}

	@Test
	public void onlyAPlaylistEntryMakesAScreenExpandable() {
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio471013_track_types, R.array.Audio471013_track_files));
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.APKTOOL_DUMMY_b, R.array.APKTOOL_DUMMY_9));
	}
}
