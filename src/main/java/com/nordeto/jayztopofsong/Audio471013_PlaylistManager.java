/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it, reporting each outcome by local broadcast. Work
 * intents run one at a time on the IntentService worker thread, while a cancel request is acted on
 * at once in onStartCommand on the main thread. Each step records a PlaylistStatus in a field and
 * in shared preferences, so other components follow progress through getStatus. The last loaded or
 * expanded playlist lives in a static field shared across the process.
 */
package com.nordeto.jayztopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast below has a manager to send
		// through.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise an active load or parse is marked
		// cancelled, and a started or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isParsing()))
				loader.state = Playlist.Loader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A queued cancel would only run after the work it should stop, so it is handled here.
			// The flag and loader state are checked after loading and expanding. The intent still
			// reaches super and is queued, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result is used, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						currentPlaylist = playlist;
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
					} else {
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					String oldPlaylistId = playlist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newPlaylistFilename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag set and a filename other than the empty
					// string.
					boolean saveAfterExpanding = !"".equals(newPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion began ends here, skipping both the
					// expansion and any save.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else { 
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and name and
								// copies its descriptive fields; the added tracks come from the
								// four resource arrays.
								expander = new Playlist.Expander(playlist.id, playlist.name);
								if (expander != null) {
									String[] fileArray = resources.getStringArray(filesResID);
									String[] titleArray = resources.getStringArray(titlesResID);
									String[] descriptionArray = resources.getStringArray(descriptionsResID);
									String[] trackTypeArray = resources.getStringArray(trackTypesResID);
									expander.description = playlist.description;
									expander.genre = playlist.genre;
									expander.author = playlist.author;
									expander.category = playlist.category;
									newPlaylist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).toPlaylist();
								}
							}
						}
					}
					// The error carries the id of the playlist being expanded, since
					// currentPlaylist is not replaced on this path.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first. currentPlaylist is then replaced, so
							// later EXPAND and SAVE intents work on the expanded playlist.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(playlistExpandedIntent);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
						// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding && newPlaylist != null)
							savePlaylist(newPlaylist, newPlaylistFilename);
					}

				} else {
					// No playlist has been loaded or set, so there is nothing to expand; the error
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, savePlaylistFilename);
			}
		}
	}

	/**
	 * Loads and reads one playlist file, returning it or null and leaving the reason in status. A
	 * fresh Loader is kept in the field so a cancel or onDestroy can reach it while load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A positive limit rejects timestamps in the future or older than the limit,
					// because the time was taken before loading. With one day (86,400,000 ms), a
					// file stamped 25 hours earlier has age 90,000,000, is STALE and is not read.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					newPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Writes the playlist through a new Loader and broadcasts PLAYLIST_SAVED. A rejected argument
	 * or an IOException falls through to ERROR_SAVING and an error broadcast, which carries the
	 * filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; with status SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.Loader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistSavedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus s) {
		// commit writes the preference before returning, so a later getStatus call from elsewhere
		// sees the new value.
		status = s;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the last status any instance stored, or UNKNOWN when none has been stored. The stored
	 * name is turned back into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {

		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				cw.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Every error broadcast carries the current status name, plus the filename and playlist id
	 * when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Every ACTION_ constant below begins with this prefix; the EXTRA_ names do not.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent to this service. Max age 0 disables the staleness check in
		// loadPlaylist.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * These helpers read the stored status, so they work without a reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static final String PACKAGE = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager";
	static final String PLAYLIST_MANAGER_PREFERENCES = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	static final String ACTION_LOAD = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.nordeto.jayztopofsong.Audio471013.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.jayztopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.nordeto.jayztopofsong.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.nordeto.jayztopofsong.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.nordeto.jayztopofsong.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.nordeto.jayztopofsong.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.jayztopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.jayztopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.jayztopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read or changed from onStartCommand and onDestroy on the
	 * main thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
}
