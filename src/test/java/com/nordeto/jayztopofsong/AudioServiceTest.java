package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String BROADCAST = "com.nordeto.jayztopofsong.broadcast.";
	private static final String EXTRA = "com.nordeto.jayztopofsong.extra.";
	private final Phone phone = new Phone(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
			BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every data source lasts 3000 ms. That is why finishTrack idles 3000 ms and
		// playsATrackAndReportsIt expects getDuration to be 3000.
		Phone.knowMedia(3000);
		service = phone.service(AudioService.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(phone.app);
		builder.name = "Audio471013/playlist_900219_503402_471013";
		playlist = builder.fromResources(phone.app, R.array.Audio471013_track_files, R.array.Audio471013_track_titles,
				R.array.Audio471013_track_descriptions, R.array.Audio471013_track_types).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int track) {
		// The tests pass -1 to act on the current track. In pausesResumesStopsAndSkips, a play
		// with -1 resumes track 0 instead of picking one.
		phone.app.startService(new Intent(action, null, phone.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track));
		// Robolectric only records the start, so idle hands it to onStartCommand and runs what it
		// posts.
		phone.idle();
	}

	private void play(int track) {
		send(service.getPlayAction(), track);
	}

	/** Lets the current track play to its end. */
	private void finishTrack() {
		// This matches knowMedia(3000) in setUp, so one call reaches exactly one track's end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		phone.idle();
	}

	@Test
	public void playsATrackAndReportsIt() {
		play(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Playing", phone.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertEquals("Placeholder track 2", phone.last(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertNotNull(phone.last(BROADCAST + "TRACK_CHANGED"));
		assertEquals(3000, service.getDuration());
		// After 1000 ms of looper time, the service has broadcast a position of 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1000, phone.last(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
		service.seekTo(2000);
		phone.idle();
		assertEquals(2000, service.getPosition());
	}

	@Test
	public void advancesAsTheRepeatModeSays() {
		play(0);
		finishTrack();
		// With the default repeat mode, the end of track 0 moves on to track 1, and the end of
		// track 1 stops playback.
		assertEquals(1, playlist.getCurrentIndex());
		finishTrack();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from track 1 back to 0 and keeps playing.
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void pausesResumesStopsAndSkips() {
		play(0);
		send(service.getPauseAction(), -1);
		assertEquals("Paused", phone.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		send(service.getPlayAction(), -1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		send(service.getStopAction(), -1);
		assertEquals("Stopped", phone.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertEquals("", phone.last(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		// Once stopped, the service reports position -1 and an empty now-playing text.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsAnError() {
		Playlist.Expander expander = new Playlist.Expander("x", "Missing/x");
		// The only track is an asset the app does not have, so opening it fails, an error is
		// broadcast, and the state stays Stopped.
		service.setPlaylist(expander.addTracks(new String[]{"gone.mp3"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).toPlaylist());
		play(0);
		assertEquals("Unable to play Gone", phone.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}
}
