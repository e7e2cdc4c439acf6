/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Load, expand and save intents are queued and run one at a time in
 * onHandleIntent. Cancel is acted on at once in onStartCommand, on the main thread, by setting
 * flags on the live loader and expander. Every status change goes to a volatile field and to
 * private SharedPreferences, so the static queries can read it from any context. The static
 * currentPlaylist links the jobs: load and expand replace it, while expand and save read it, so
 * those two need an earlier load or setCurrentPlaylist.
 */
package com.nordeto.jayztopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for actions and broadcast actions, exposed through getActionPrefix so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_BASE =
			"com.nordeto.jayztopofsong.Audio472452.PlaylistManager.";

	private static final String EXTRA_BASE =
			"com.nordeto.jayztopofsong.PlaylistManager.";

	private static final String PREFS_NAME =
			"com.nordeto.jayztopofsong.Audio472452.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance and is shared by every queued job and by the
	 * static accessors at the end.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once set, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are saving, don't abort it, if we are loading or expanding,
		// abort it. If either the loader or expander are null, we know
		// they are not looping so we don't need to worry about them.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isParsing()))
				loader.state = Playlist.Loader.LoadState.CANCELLED;
		}

		// This check sits outside the SAVING guard above, so a running expander is cancelled
		// whatever the status.
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	/*
	 * Convenience method to help clients use this class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component routes the intent to this service, and the action selects the
		// branch in onHandleIntent.
		Intent load = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);

		// A max age of zero disables the staleness check
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return load;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread while onHandleIntent may be busy, so this
			// branch reaches the running loader or expander directly instead of waiting in the
			// queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call still queues every intent, cancel included; a queued cancel later reaches
		// the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The default is 24×60×60×1000 = 86,400,000 ms, used only when the extra is
				// absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 /* hrs/day */ *
								60 /* mins/hr */ *
								60 /* secs/min */ *
								1000 /* milliseccs/sec */);
				// A null or empty filename fails with ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the result, so a cancelled load reports an
					// error even if a playlist was read. Since && binds tighter than ||, each null
					// check guards only its own isCancelled call.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// List is not newer or no list, either way not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static, so the whole job works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String loadedPlaylistId = null;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;

					// The extras hold resource ids of string arrays
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename leaves the flag as sent,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(saveToFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Check again, may have canceled while we were waiting
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.genre = loadedPlaylist.genre;
								expander.category = loadedPlaylist.category;
								// addTracks returns the expander, so toPlaylist builds from it;
								// the four arrays are passed in the order files, titles,
								// descriptions, track types.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Cancellation wins over a built playlist, the same as in the load branch.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so a failed or
								// cancelled expansion keeps the loaded playlist.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcast);
							}

							// The save runs in the same job, so PLAYLIST_SAVED or the save error
							// always comes after PLAYLIST_EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveToFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds when this job runs, not when the intent was
				// sent.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in a field rather than a local so onStartCommand and onDestroy can cancel it from
		// the main thread.
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// now is taken before loading, so the time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Check for being canceled upon failure to load
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;

					// A max of zero skips this check. Example: now 10,000, timestamp 4,000 and max
					// 5,000 give an age of 6,000, which is stale and leaves playlist null. A
					// negative age, meaning a timestamp in the future, also counts as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Every failing path, whether bad arguments or an IOException, falls through to the error
		// status and broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field now holds a saving loader, and onDestroy leaves it alone while the status
			// is SAVING.
			loader = new Playlist.Loader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy saving because an expand job may end with a save.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes at once, so a static getStatus call sees the new value right away. The field
	 * copy feeds the status extra in broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it still answers after the service has stopped; it returns
	 * UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(STATUS))
				ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return ret;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio472452_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancellation from a load, expand or save failure.
		broadcast.putExtra(Audio472452_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast, so a receiver calling getCurrentPlaylist sees the new
		// playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
