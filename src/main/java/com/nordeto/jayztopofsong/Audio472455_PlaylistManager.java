/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step's PlaylistStatus is
 * kept in the status field and also written to a private SharedPreferences file, so the static
 * getStatus and isX queries can read it from any context. The static currentPlaylist is shared
 * state between requests: LOAD sets it, EXPAND reads it and replaces it with the expanded result,
 * and SAVE writes it to a file. ACTION_CANCEL is handled in onStartCommand on the main thread,
 * which sets the volatile flags that the worker thread checks.
 */
package com.nordeto.jayztopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService implementation used to handle loading, expanding and saving of Playlists.
 * The service broadcasts status changes and allows other classes to be aware of the
 * progress and outcome of an operation.
 */
public class Audio472455_PlaylistManager extends IntentService {

  // playlist operation Intent actions
  public static final String ACTION_LOAD =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.action.SAVE";
  /**
   * Acted on in onStartCommand rather than in onHandleIntent, so it can take effect while an
   * earlier intent is still being handled.
   */
  public static final String ACTION_CANCEL =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.action.CANCEL";
 
  // Intent extras needed to handle the above actions
  public static final String EXTRA_FILENAME =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * If absent, onHandleIntent uses DateUtils.DAY_IN_MILLIS; createLoadIntent always puts 0, which
   * turns the age check in loadPlaylist off, because that check only runs for positive values.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Only honoured when EXTRA_FILENAME is not the empty string; a missing (null) filename still
   * passes that test, and savePlaylist then ends in ERROR_SAVING.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS =
      "com.nordeto.jayztopofsong.PlaylistManager.extra.STATUS";

  // Intent actions used to broadcast state information
  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Carries the current status name in EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID
   * when broadcastError was given them.
   */
  public static final String BROADCAST_ERROR =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.ERROR";

  // name of the SharedPreferences file holding the manager's status
  private static final String PREFERENCES_NAME =
      "com.nordeto.jayztopofsong.Audio472455.PlaylistManager";

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread; broadcastError sends its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader for the load or save in progress, so onStartCommand and onDestroy can mark it
   * cancelled from the main thread.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.Expander expander;
  /**
   * Set only by ACTION_CANCEL and never reset on this instance; LOAD checks it after loading, and
   * EXPAND checks it before expanding.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which the Service lifecycle runs before any intent is handled; every
   * broadcast goes through it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives the service instance that set it; a later EXPAND or SAVE on a new
   * instance still finds it.
   */
  private static Playlist currentPlaylist;
  
  public Audio472455_PlaylistManager() {
    super(Audio472455_PlaylistManager.class.getSimpleName());
  }

  /**
   * Builds an Intent suitable for starting a PlaylistManager to load a Playlist
   * from the given file.
   * 
   * @param context The application context.
   * @param filename The playlist file to load.
   * @return An Intent which may be used to start a PlaylistManager service
   * instance to load the playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent aimed at this service class; the max age of 0 makes the load ignore how old
    // the file is.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio472455_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a Playlist from the given file, unless it is older than maxAgeMillis
   * (when maxAgeMillis is positive).
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
    Playlist result = null;
    // Stored in the field before loading starts, so a cancel arriving meanwhile reaches this
    // loader.
    loader = new Playlist.Loader();
    if (loader == null)
      return result;

    PlaylistStatus loaderStatus = PlaylistStatus.ERROR_LOADING;
    try {
      // Time is taken before the load, so the file age is measured from when the request began.
      long currentTimeMillis = System.currentTimeMillis();
      loader.load(this, playlistFilename);
      // A failed load sets ERROR_LOADING; a cancelled load returns null without changing status,
      // leaving LOADING as set by onHandleIntent.
      if (loader.isFailed())
        setStatus(loaderStatus);
      if (loader.isCancelled() || loader.isFailed())
        return result;
      // Example: with maxAgeMillis 86,400,000 and a timestamp two days old, the age is
      // 172,800,000, which exceeds the limit, so the result is STALE; a timestamp in the future
      // gives a negative age and is also STALE.
      long fileAgeMillis = currentTimeMillis - loader.timestamp;
      if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return result;
      }

      // FRESH is set and AudioService is notified before returning; broadcasting and setting
      // currentPlaylist are left to onHandleIntent.
      result = loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(result);
      return result;
      
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so its catch must come first or it
      // would be reported as ERROR_LOADING.
      loaderStatus = PlaylistStatus.NOT_FOUND;
    } catch (IOException e) {
      e.printStackTrace();
      loaderStatus = PlaylistStatus.ERROR_LOADING;
    }

    // if reached here, some error occurred loading the playlist
    setStatus(loaderStatus);
    return result;
  }

  /**
   * Returns the status of the PlaylistManager or PlaylistStatus.UNKNOWN if
   * no status could be retrieved or if the PlaylistManager has not run yet.
   * 
   * @param callerContext The context of the caller.
   * @return The current status of the PlaylistManager.
   */
  static PlaylistStatus getStatus(ContextWrapper callerContext) {
    // Reads the value that setStatus persisted, so it works from any context; Enum.valueOf throws
    // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences privateState =
        callerContext.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Before the first setStatus call the key is absent, so UNKNOWN is returned.
    if (privateState != null && privateState.contains("STATUS")) {
      String statusName =
          privateState.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  
  /**
   * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ strings, which
   * lack the "Audio472455." segment.
   */
  public static String getActionPrefix() {
    return "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.";
  }
  

  /**
   * Replaces the playlist that later EXPAND and SAVE requests operate on.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio472455_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Saves the given Playlist to the given file and broadcasts the outcome.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
    // broadcast; success returns early, so the error tail is skipped.
    if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the loader field; onDestroy does not cancel the loader while status is SAVING.
      loader = new Playlist.Loader(playlist);
      if (loader == null)
        return;

      try {
        loader.save(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException e) {
        // An IOException falls through to the ERROR_SAVING tail below.
        e.printStackTrace();
      }
    }

    // if reached here, an error has occurred saving the file
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }

  /**
   * Setting the playlist status updates the internal status variable and
   * it also stores the new status into the service's SharedPreferences.
   * 
   * @param newStatus The new status to set.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The in-memory value is updated first, so broadcastError sees it even if the preferences are
    // unavailable; commit writes synchronously, so a following getStatus call reads the new value.
    status = newStatus;
    SharedPreferences privateState =
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (privateState == null)
      return;
    Editor stateEditor = privateState.edit();
    if (stateEditor == null)
      return;
    stateEditor.putString("STATUS", newStatus.name());
    stateEditor.commit();
  }

  /**
   * Sends a broadcast message about a PlaylistManager error. Used when an
   * operation cannot be completed or it must be cancelled. 
   * 
   * @param filename The playlist file being processed, if any.
   * @param playlistId The playlist identifier to operate upon, if any.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status is current, so callers must call setStatus before broadcastError.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper serviceContext) {
    PlaylistStatus currentStatus = getStatus(serviceContext);
    return currentStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
   * both return true.
   */
  static boolean isLoading(ContextWrapper serviceContext) {
    PlaylistStatus currentStatus = getStatus(serviceContext);
    return currentStatus == PlaylistStatus.LOADING ||
        currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper serviceContext) {
    PlaylistStatus currentStatus = getStatus(serviceContext);
    return currentStatus == PlaylistStatus.SAVING ||
        currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // When destroyed mid-load or mid-parse, the loader is marked cancelled, but not while status
    // is SAVING; a started or running expander is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isLoading() || loader.isParsing()))
      loader.state = Playlist.Loader.LoadState.CANCELLED;
    if (expander != null && (expander.isStarted() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Status is set to LOADING before validation, so getStatus reports progress even when the
      // request then fails.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          DateUtils.DAY_IN_MILLIS);
      // A missing or empty filename ends in ERROR_LOADING without creating a loader.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

      // Checked after loadPlaylist returns: a cancel during a successful load still gives
      // CANCELLED_LOADING over FRESH, and currentPlaylist is left unchanged.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // A null result covers NOT_FOUND, STALE and ERROR_LOADING; the status extra lets receivers
      // tell them apart.
      if (loadedPlaylist == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
              
      if (loadedPlaylist != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
        // playlist.
        currentPlaylist = loadedPlaylist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      return;
    }

    if (ACTION_EXPAND.equals(action)) {
      // Works on currentPlaylist, so a successful LOAD or setCurrentPlaylist must come first;
      // otherwise the result is ERROR_EXPANDING.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist newPlaylist = null;
      Playlist playlistToExpand = currentPlaylist;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;        
      }
      String playlistId = playlistToExpand.id;
      // All four array ids must be supplied; getStringArray throws Resources.NotFoundException for
      // an id that doesn't exist, such as the default 0.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Example: filename "" gives false whatever the flag; with a null filename and the flag
      // true, the save is attempted and ends in ERROR_SAVING.
      boolean saveAfterExpanding =
          !"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      } else if (playlistToExpand != null) {
        Resources res = getResources();
        if (res != null) {
          // The expander gets the id and name, then copies description, genre, author and
          // category, so the expanded playlist keeps them alongside the added tracks.
          expander = new Playlist.Expander(playlistToExpand.id,
              playlistToExpand.name);
          if (expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            Playlist.Expander currentExpander = expander;
            currentExpander.description = playlistToExpand.description;
            currentExpander.genre = playlistToExpand.genre;
            currentExpander.author = playlistToExpand.author;
            currentExpander.category = playlistToExpand.category;
            newPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
          }
        }
      }

      // Catches a cancel from onStartCommand that reached the expander while addTracks was
      // running.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (newPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(newPlaylist);

      if (newPlaylist != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the shared one, so a later SAVE writes the expanded
        // version.
        currentPlaylist = newPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }

      // Runs after PLAYLIST_EXPANDED is sent, so receivers get the expanded broadcast first, then
      // PLAYLIST_SAVED or an error.
      if (saveAfterExpanding) {
        savePlaylist(newPlaylist, filename);
      }
      return;
    }

    if (ACTION_SAVE.equals(action)) {
      // Saves currentPlaylist; if none is set, savePlaylist ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
      return;
    }

    if (ACTION_CANCEL.equals(action)) {
      // do nothing, action is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so the flags are set at once and the operation running on the
    // worker thread sees them; super.onStartCommand still queues the CANCEL intent, which
    // onHandleIntent ignores.
    if (intent != null) {
      final String action = intent.getAction();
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

}
