/*
 * Answers PLAY, PAUSE, STOP, NEXT and PREVIOUS start commands with one MediaPlayer, made anew for
 * each track and released on stop, failure or destroy. Every state change, track change and
 * now-playing text goes out by local broadcast, and while playing the position goes out every
 * second. A PLAY naming another playlist waits in pendingPlaylistId until the static
 * onPlaylistLoaded hands the loaded playlist in through instance. A web track plays from its kept
 * file when the map registered under CACHE_FILE has one, and streams from its address otherwise.
 */
package com.nordeto.jayztopofsong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Plays a screen's playlist in the background and tells the screens what it is doing by local broadcast.
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	static final String ACTION_PLAY = "com.nordeto.jayztopofsong.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.nordeto.jayztopofsong.audio.action.PAUSE";
	static final String ACTION_STOP = "com.nordeto.jayztopofsong.audio.action.STOP";
	static final String ACTION_NEXT = "com.nordeto.jayztopofsong.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.nordeto.jayztopofsong.audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = "com.nordeto.jayztopofsong.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.nordeto.jayztopofsong.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.nordeto.jayztopofsong.extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = "com.nordeto.jayztopofsong.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.nordeto.jayztopofsong.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.nordeto.jayztopofsong.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.nordeto.jayztopofsong.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.nordeto.jayztopofsong.broadcast.ERROR";
	static final String EXTRA_STATE = "com.nordeto.jayztopofsong.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.nordeto.jayztopofsong.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.nordeto.jayztopofsong.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.nordeto.jayztopofsong.extra.ERROR_MESSAGE";
	static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Set in onCreate and cleared in onDestroy only while it is still this service, so the static
	 * callbacks reach the running service or none.
	 */
	private static AudioService instance;

	/**
	 * A seek asked for while no track is ready; onPrepared applies it, then resets it to zero.
	 */
	int pendingSeekPosition;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoResume;
	private boolean streaming;
	// A PLAY for a playlist that is still being loaded waits here for it.
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcaster;
	/**
	 * Main-thread handler: position reports and the loaded-playlist handoff run here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionReporter = new Runnable() {
		@Override
		public void run() {
			// The reporter stops by itself in any state but Playing; setState restarts it.
			if (state == PlaybackState.Playing) {
				broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
				handler.postDelayed(this, 1000L);
			}
		}
	};

	// A playlist manager has loaded a playlist: play it when a PLAY waits for it.
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null)
			return;
		// Posted so the fields change on the main thread. A playlist nobody waits for is ignored,
		// and clearing the pending id keeps a second load of the same playlist from restarting
		// playback.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	// A playlist manager has expanded this playlist; the screen hands the new one over with setPlaylist.
	public static void onPlaylistExpanded(Playlist expanded) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A different playlist must be loaded first, so this PLAY waits. A cancelled load
			// intent clears the wait, so no later load starts playback.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				}
			} else if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrent(index))) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				// Example: no index with current index -1 plays track 0; with no playlist, -1 is
				// passed and play does nothing.
				play(index != -1 ? index : playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null)
				play(playlist.next(Playlist.AdvanceReason.MANUAL));
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null)
				play(playlist.previous());
		}
		return START_NOT_STICKY;
	}

	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// The current index is set before the new player exists, so getCurrentItem and the
		// now-playing text already name the new track.
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (item.isAsset()) {
				// Assets are looked up under the playlist's folder: folder "music" and uri "a.mp3"
				// open "music/a.mp3", and an empty folder opens "a.mp3".
				AssetFileDescriptor file = getAssets().openFd(
						playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
				try {
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				} finally {
					file.close();
				}
			} else {
				String cached = cachedFile(item.uri);
				streaming = cached == null;
				player.setDataSource(cached != null ? cached : item.uri);
			}
			// Preparing is set before the text is built, since getNowPlayingText returns an empty
			// text while Stopped. onPrepared starts playback once prepareAsync finishes.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			player.prepareAsync();
		} catch (IOException e) {
			// A data source that cannot be opened stops playback and broadcasts an error naming
			// the track's title.
			fail(item);
		}
	}

	// The kept file of a web track, when the screens' shared cache map has one.
	private static String cachedFile(String uri) {
		AudioCacheMap cache = AudioCacheService.getRegisteredMap(CACHE_FILE);
		// Both the cached flag and the file on disk are needed; otherwise null makes play stream
		// from the address.
		return cache != null && cache.isCached(uri) && new File(cache.getPath(uri)).exists() ? cache.getPath(uri) : null;
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
	}

	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, item.title)));
	}

	private void releasePlayer() {
		// Reports are stopped first, so none queries a player being released.
		handler.removeCallbacks(positionReporter);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
		if (newState == PlaybackState.Playing) {
			// Removing before posting keeps a single report chain, so entering Playing again does
			// not double the report rate.
			handler.removeCallbacks(positionReporter);
			handler.post(positionReporter);
		}
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, and an intent filter matches only if it
		// lists every category of the intent, so receivers' filters must include it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Zero means no seek is waiting; resetting it keeps a seek from carrying over to the next
		// track.
		if (pendingSeekPosition > 0)
			mp.seekTo(pendingSeekPosition);
		pendingSeekPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// next returning -1 means the playlist has ended, so playback stops; any other index
		// starts that track.
		int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
		if (next == -1)
			stop();
		else
			play(next);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and move on to the next track.
		fail(getCurrentItem() != null ? getCurrentItem() : AudioItem.empty());
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean hasTrack() {
		// Preparing counts as no track, so position and duration give -1 and seekTo holds the
		// position for onPrepared.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	// Whether the track plays from the web rather than from a file here.
	public boolean isStreaming() {
		return streaming;
	}

	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int positionMs) {
		if (hasTrack())
			player.seekTo(positionMs);
		else
			pendingSeekPosition = positionMs;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null || state == PlaybackState.Stopped)
			return "";
		// An empty or null title falls back on the address.
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	public void setAutoResume(boolean resume) {
		autoResume = resume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, these report OFF and SEQUENTIAL as defaults.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.PlaylistOrder getOrder() {
		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
