/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file. The
 * intent action picks the task. Each task records its progress as a PlaylistStatus, both in a
 * field and in private SharedPreferences, and reports its outcome as a local broadcast carrying
 * that status, the file name or the playlist id. A loaded or expanded playlist becomes the static
 * current playlist, which later expand and save requests read. A cancel request is handled on the
 * main thread in onStartCommand, before it reaches the worker, by flagging the running loader and
 * expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472461_PlaylistManager extends IntentService {
	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	/**
	 * Action strings that select the task; the broadcast actions below share the same public
	 * prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys use a separate prefix from the actions and serve both requests and broadcasts;
	 * the track keys carry string-array resource ids, not track data.
	 */
	private static final String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_FILES = getExtraPrefix() + "extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TITLES = getExtraPrefix() + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_DESCRIPTIONS = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = getExtraPrefix() + "extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The preferences file and key hold the last status name, so the static status queries work
     * without a service instance.
     */
    private static final String PREFS_NAME = "com.nordeto.jayztopofsong.Audio472461.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expand
	 * and read by expand and save.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread. Only a cancel request sets cancelled, and nothing in this class clears
     * it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Loader fileLoader;
    private volatile Playlist.Expander expander;
    /**
     * setStatus keeps this equal to the persisted value; broadcasts read it for their status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return "com.nordeto.jayztopofsong.Audio472461.PlaylistManager.";
	}
	private static String getExtraPrefix() {
		return "com.nordeto.jayztopofsong.PlaylistManager.";
	}

	/**
	 * Builds an intent that starts this service to load the playlist from the given file,
	 * whatever its age. If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A zero max age turns off the staleness check in loadPlaylist, which applies only to a
		// positive limit; without this extra the limit would default to one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0l);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when the load succeeded and the file is fresh enough; every
	 * other outcome returns null and leaves the reason in status. The loader goes into the field
	 * before load runs, so a cancel can flag it midway. A cancelled load sets no status here, and
	 * the caller replaces LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		fileLoader = new Playlist.Loader();
		if(fileLoader != null) {
			try {
				long loadStartMs = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					// Age is measured from the start of loading. Example: with maxAgeMS at one day
					// (86,400,000) and a timestamp two days old, fileAge is 172,800,000, so the
					// status is STALE and null is returned. A future timestamp gives a negative
					// age, which is also STALE.
					long fileAge = loadStartMs - fileLoader.timestamp;
					if (maxAgeMS > 0 && (fileAge < 0 || fileAge > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			returnVal = PlaylistStatus.valueOf(statusName);
		}
		return returnVal;
	}

	/**
	 * commit writes synchronously, so the persisted status is updated before the task's next step
	 * runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once here because every task and error path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel anything that this IntentService may be doing
	 */
	@Override
	public void onDestroy() {
		// a running save is left to finish; unfinished loading and expanding are stopped
		if(status != PlaylistStatus.SAVING) {
			if(fileLoader != null && (fileLoader.isLoading() || fileLoader.isParsing())) {
				fileLoader.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with Action intents from
	 * a request to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING and never touches the file
                // system.
                if(filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading returns, so a load cancelled midway ends as
                // CANCELLED_LOADING with an error broadcast even though loadPlaylist set no status
                // for it.
                if(cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(newPlaylist != null) {
                    if(newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist see it.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedList = null;
                // The current playlist is read once here, and the whole expansion uses this
                // reference.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = source.id;
                final int filesResId = intent.getIntExtra(EXTRA_TRACK_FILES, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TRACK_TITLES, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes this check; it then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
				} else {
                    if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the addTracks call, so a cancel request
                            // can reach it.
                            this.expander = new Playlist.Expander(source.id, source.name);
                            if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.category = source.category;
                                expander.author = source.author;
                                expander.genre = source.genre;
                                // The new playlist keeps the source's id, name and descriptive
                                // fields; its tracks come from the four parallel arrays.
                                expandedList = expander.addTracks(fileNames, titles, descriptions, trackTypes).toPlaylist();
                            }
						}
					}
				}
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
				if(expandedList != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; currentPlaylist is replaced just before the
                    // broadcast, so receivers read the expanded list.
                    AudioService.onPlaylistExpanded(expandedList);
                    if(expandedList != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedList;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
					// Saving runs within this same request, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
                        savePlaylist(expandedList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when the request is handled; a null current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist source = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(source, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all reach the single failure
	 * branch, which sets ERROR_SAVING and broadcasts an error with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left in the field, so a later cancel or onDestroy flags this
            // one.
            fileLoader = new Playlist.Loader(playlist);
            try {
                if (fileLoader != null) {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    success = true;
                }
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
        }
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    /**
     * The file name and playlist id extras are added only when non-null, so receivers must allow
     * for either to be missing.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(currentPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs as soon as the request arrives, even while onHandleIntent is busy with
                // an earlier intent; the flags let that running task see the cancel.
                cancelled = true;
                if(fileLoader != null) {
                    fileLoader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again; the intent is still passed to super afterwards.
                this.stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
