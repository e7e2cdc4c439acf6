/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and each stage's status is written to private shared
 * preferences so other components can poll it through the static helpers. Loaded or expanded
 * playlists land in a static cache, and expand and save read that cache as their source, so a load
 * (or setCachedPlaylist) must come first. Cancel intents are caught in onStartCommand on the main
 * thread, where they flag and cancel the current loader or expander; the worker checks those after
 * its work returns.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Action names select the branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_EXPAND = "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.action.CANCEL";

    private static final String PREFIX = "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.";
    public static String getPrefix() { return PREFIX; }
    /**
     * Name of the private preferences file that setStatus writes and readStatus reads, so both
     * must keep using the same name.
     */
    private static final String PREFS_NAME = "com.nordeto.jayztopofsong.Audio472457.PlaylistManager";
    private static final String BROADCAST_ERROR =
            "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Preference key under which the status enum's name() is stored; readStatus turns it back with
     * valueOf.
     */
    private static final String STATUS = "STATUS";

    /**
     * Extra keys are shared by request intents and outgoing broadcasts, so receivers read
     * filename, playlist id and status with these same constants.
     */
    private static final String EXTRA_FILENAME =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.nordeto.jayztopofsong.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCachedPlaylist and setCachedPlaylist; it is replaced on each successful load or expand.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and never cleared, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Hold the object doing the current work so onStartCommand and onDestroy can cancel it from
     * the main thread; they keep the last object after its work ends.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an {@link Intent} to load a playlist file.
     * @param context -- context to pass to the intent constructor
     * @param filename -- name of the playlist file to load
     * @return an {@link Intent} which will load the specified playlist
     *         file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it is delivered only to this service.
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
                Audio472457_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * Returns the parsed playlist, or null when cancelled, failed, missing or stale; the caller
     * tells these apart through status and the cancellation flags.
     */
    private Playlist loadFromFile(String filename, long maxAgeMs) {
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The clock is read before loading so the time spent loading does not count toward the
            // file's age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel without failure returns null and leaves status as the caller set it;
            // onHandleIntent then reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: with maxAgeMs of one day (86,400,000) and a timestamp two days old, age is
            // 172,800,000, which is over the limit, so STALE is set and null returned. A timestamp
            // in the future gives a negative age and is also stale; maxAgeMs of 0 skips the check.
            long age = timeNow - loader.timestamp;
            if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent broadcasts the load.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            PlaylistStatus notFoundStatus = PlaylistStatus.NOT_FOUND;
            setStatus(notFoundStatus);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Static so other components can read the worker's progress without binding; returns UNKNOWN
     * when no status was ever stored. valueOf throws IllegalArgumentException if the stored name
     * is not an enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(statusName);
        }
        return readStatus;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING and an error broadcast; the success path returns early, so that tail runs only
     * on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries the filename so receivers can match it to their
                // request.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so by the time a following broadcast goes
     * out, readStatus in another component already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor statusEditor = sharedPreferences.edit();
            if (statusEditor != null) {
                statusEditor.putString(STATUS, newStatus.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failing status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * True only while an expand is in progress as last recorded by setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Obtains the broadcast manager before any intent is handled, since all result reporting goes
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loading or parsing is stopped by setting the loader's state to CANCELLED, except while
        // status is SAVING, so a save in progress is left to run.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isParsing())) {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) { // playlist load
            // LOADING is recorded first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // puts 0.
            long maxAgeMs = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS); // default is 1 day
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadFromFile(filename, maxAgeMs);
                // Cancellation is checked first and wins even over a loaded playlist. The expander
                // field keeps the object from an earlier expand handled by this instance, so its
                // cancelled state counts here as well.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status extra tells the receiver why nothing was loaded, for example
                    // STALE or NOT_FOUND as set in loadFromFile.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null or empty filename cannot be loaded, so this is reported as an error
                // without touching the loader.
                PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) { // expand from string arrays
            setStatus(PlaylistStatus.EXPANDING);
            // The source is the static cache; without a prior load or setCachedPlaylist, expand
            // fails with ERROR_EXPANDING.
            Playlist from = cachedPlaylist;
            String playlistId = null;
            if (from != null) {
                playlistId = from.id;
            } else {
                PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(errorStatus);
                broadcastError(null, null);
                return;
            }

            // resource ids of the string arrays to expand from
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // A missing extra yields 0, and getStringArray throws Resources.NotFoundException for
            // an id that is not an array resource.
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename passes this check, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfter = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            // A cancel that arrived before this intent was reached stops the expand before any
            // resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (from != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.Expander(from.id, from.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        // carry the source playlist's settings over to the expander
                        expander.description = from.description;
                        expander.genre = from.genre;
                        expander.author = from.author;
                        expander.category = from.category;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            // A cancel during addTracks discards any result and reports CANCELLED_EXPANDING.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                // Order is status, AudioService, broadcast (which replaces the cache), then the
                // optional save. savePlaylist moves status on to SAVING and then SAVED or
                // ERROR_SAVING, so EXPANDED is not the final status when saving.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastPlaylistExpanded(newPlaylist);
                if (saveAfter) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) { // playlist save
            // The cached playlist is saved; SAVING is set here and again inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = cachedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) { // cancellation is handled in onStartCommand
        }
    }

    /**
     * The cache is updated before sending, so a receiver calling getCachedPlaylist gets this
     * playlist; the broadcast itself carries only its id.
     */
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            cachedPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Same pattern as the expanded broadcast: cache first, then filename and id in the broadcast,
     * without the playlist object.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            cachedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
