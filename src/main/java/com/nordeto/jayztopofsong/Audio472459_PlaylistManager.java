/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the `status` field and also
 * persisted to a private SharedPreferences entry, so the static helpers can read the last status
 * without a service instance. The loaded or expanded playlist lives in the static
 * `currentPlaylist`, and EXPAND and SAVE both work on whatever it holds, so a successful LOAD (or
 * `setCurrentPlaylist`) has to come first. CANCEL is handled in `onStartCommand` before queuing,
 * so it can stop a loader or expander still busy with an earlier intent.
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


public class Audio472459_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = 
			"com.nordeto.jayztopofsong.Audio472459.PlaylistManager.";
	/**
	 * Lets other classes build or match action strings without repeating the prefix literal.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	// extras use a prefix without the "Audio472459" part
	private static final String EXTRA_PREFIX = 
			"com.nordeto.jayztopofsong.PlaylistManager.";
    static final String ACTION_LOAD = 
    		ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = 
    		ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = 
    		ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = 
    		ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = 
    		ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = 
    		EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = 
    		EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = 
    		EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = 
    		EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
    		EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; 
    
	/**
	 * Status is stored in its own preferences file under a single key, as the enum constant's
	 * name.
	 */
	private static final String PREFS_FILE = 
			"com.nordeto.jayztopofsong.Audio472459.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    
    /**
     * Static so it outlives each service instance, since an IntentService stops itself once its
     * queue is empty, and so it stays visible to the static helpers and callers.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it turns the stored name back
	 * into the enum with `valueOf`, which throws IllegalArgumentException for a name matching no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = 
    			contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	if (prefs.contains(PREF_STATUS)) {
	    		String storedStatusName = 
	    				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    		result = PlaylistStatus.valueOf(storedStatusName);
	    	}
    	}
    	return result;
	}
    
    /**
     * These predicates read the persisted status, not the instance field, so they work from any
     * ContextWrapper without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || 
        		status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || 
        		status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * `onStartCommand` writes this on the main thread and the worker thread reads it, hence
     * volatile. Nothing resets it, so after a CANCEL every later intent handled by this instance
     * is treated as cancelled.
     */
    volatile private boolean cancelled = false;
    /**
     * Holds the most recent loader so `onStartCommand` and `onDestroy` can cancel it;
     * `savePlaylist` also replaces it.
     */
    volatile private Playlist.Loader loader = null;
    volatile private Playlist.Expander expander = null;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in `onCreate`; every broadcasting path dereferences it.
     */
    private LocalBroadcastManager broadcaster = null;
    
    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }
    

    /**
     * A max age of 0 turns off the freshness check in `loadPlaylist`, so a file of any age is
     * accepted; without this extra, `onHandleIntent` would default to one day.
     */
    static Intent createLoadIntent(
    		Context context, 
    		String fileName) {
    	Intent intent = 
    			new Intent(
    					ACTION_LOAD, 
    					null, 
    					context, 
    					Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null playlist, or a null or empty file name, skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast. An IOException from `save` ends the same way. On
     * success the status becomes SAVED and PLAYLIST_SAVED carries the file name. Status is SAVING
     * while the loader works, which keeps `onDestroy` from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = true;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            success = false;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
            	try {
            		loader.save(this, fileName);
            	}
                catch (IOException ioe) {
                	ioe.printStackTrace();
                	success = false;
                }
                
                if (success) {
		    		setStatus(PlaylistStatus.SAVED);
		
		            Intent i = new Intent();
		            i.setAction(ACTION_PLAYLIST_SAVED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            i.putExtra(EXTRA_FILENAME, fileName);
		            broadcaster.sendBroadcast(i);
                }
            }
        }
            
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns a playlist only when the load finishes and the data is fresh. In every other case it
     * returns null and the status says why: STALE, NOT_FOUND or ERROR_LOADING. A cancelled loader
     * leaves the status at LOADING; `onHandleIntent` then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	
        loader = new Playlist.Loader();
        if (loader != null) {
	    	try {
	            // Taken before loading, so the time spent loading does not count toward the age.
	            long now = System.currentTimeMillis();
	            loader.load(this, fileName);
	            if (!loader.isCancelled() && !loader.isFailed()) {
		            // Example: with a max age of 86,400,000 (one day) and a timestamp two hours
		            // old, the age is 7,200,000 and the playlist is accepted. A negative age,
		            // meaning a timestamp later than `now`, counts as stale unless the max age is
		            // 0 or less.
		            long ageMilliSecs = now - loader.timestamp;
		            if (maxAgeMilliSecs <= 0L || 
		            		(ageMilliSecs >= 0L && 
		            				ageMilliSecs <= maxAgeMilliSecs)) {
		            	playlist = loader.readPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                // AudioService is told here, but `currentPlaylist` is only replaced later
		                // in `onHandleIntent`, after the cancellation checks.
		                AudioService.onPlaylistLoaded(playlist);
		            }
		            else {
		                setStatus(PlaylistStatus.STALE);
		            }
	        	}
	            else if (loader.isFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }
	        catch (FileNotFoundException fnfe) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException ioe) {
	        	ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return playlist;
    }

	/**
	 * `commit` writes synchronously, so the persisted status is on disk before the caller
	 * broadcasts. The field update matters too, because `broadcastError` and NOT_LOADED copy its
	 * name.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status last set, so callers must call `setStatus` first. A null file name or
	 * playlist id is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * On teardown this marks a load or parse in progress as cancelled and cancels a started or
	 * running expander. A loader in use while the status is SAVING is left alone.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isParsing())) {
			loader.state = Playlist.Loader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
	    String action, fileName;
	    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
	    
	    if (intent != null) {
	        action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// Persisted first so `isLoadingOrExpanding` reports true while the load runs.
	        	setStatus(PlaylistStatus.LOADING);
	            fileName = intent.getStringExtra(EXTRA_FILENAME);
	            // default maximum age: one day
	            long maxAgeMilliSecs = 
	            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            if (fileName != null && !"".equals(fileName)) {
	                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
	                // Any cancel signal (the service flag, the loader's or the expander's) turns
	                // the outcome into CANCELLED_LOADING with an error broadcast, even if a
	                // playlist was actually loaded.
	                if (!cancelled && 
	                		(loader == null || !loader.isCancelled()) &&
	                        (expander == null || !expander.isCancelled())) {
		                if (playlist != null) {
		                	Intent i = new Intent();
				            i.setAction(ACTION_PLAYLIST_LOADED);
				            i.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
				            i.putExtra(EXTRA_FILENAME, fileName);
				            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcaster.sendBroadcast(i);
	                	}
		                else {
		                	// The status extra (for example STALE or NOT_FOUND) lets receivers
		                	// tell why no playlist came back.
		                	Intent i = new Intent();
				            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
				            i.addCategory(Intent.CATEGORY_DEFAULT);
				            i.putExtra(EXTRA_STATUS, status.name());
				            i.putExtra(EXTRA_FILENAME, fileName);
				            broadcaster.sendBroadcast(i);
		                }
	                }
                	else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
	                }
                 }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(fileName, null);
	            }
	        }
	        else if (ACTION_EXPAND.equals(action)) {
            	// EXPAND builds a new playlist from the current playlist's metadata plus four
            	// parallel string-array resources, whose ids come from the extras and default to 0
            	// when absent.
            	setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = null;
	            Playlist loadedPlaylist = currentPlaylist;
	            if (loadedPlaylist != null) {
		            String playlistId;
		
		            playlistId = loadedPlaylist.id;
		            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            fileName = intent.getStringExtra(EXTRA_FILENAME);
		            // A null file name passes this check, because `"".equals(null)` is false;
		            // `savePlaylist` then rejects it with ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals(fileName) && 
		            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		            // Returns before any expander is created, so the cancellation broadcast is the
		            // only result of this intent.
		            if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	            broadcastError(null, loadedPlaylist.id);
	    	            playlist = null;
	    	            return;
	            	}
	            	else if (loadedPlaylist != null) {
		                Resources res = getResources();
	            		if (res != null) {
			                expander = 
			                		new Playlist.Expander(
			                				loadedPlaylist.id, 
			                				loadedPlaylist.name);
			                if (expander != null) {
				                expander.description = loadedPlaylist.description;
				                expander.genre = loadedPlaylist.genre;
				                expander.author = loadedPlaylist.author;
				                expander.category = loadedPlaylist.category;
				                String[] files = res.getStringArray(filesResId);
				                String[] titles = res.getStringArray(titlesResId);
				                String[] descriptions = res.getStringArray(descriptionsResId);
				                String[] trackTypes = res.getStringArray(trackTypesResId);
				                playlist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
			                }
	            		}
	                }
	
	                // A CANCEL that arrives while `addTracks` runs is seen here through the
	                // expander's own flag.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
	                }
	                else {
	                    if (playlist != null) {
		                	// Steps run in this order: status EXPANDED, notify AudioService,
		                	// replace `currentPlaylist` and broadcast, then optionally save. The
		                	// save moves the status on to SAVING and then SAVED or ERROR_SAVING.
		                	setStatus(PlaylistStatus.EXPANDED);
		                	AudioService.onPlaylistExpanded(playlist);
		                	if (playlist != null) {
			                	Intent i = new Intent();
					            i.setAction(ACTION_PLAYLIST_EXPANDED);
					            i.addCategory(Intent.CATEGORY_DEFAULT);
			                    currentPlaylist = playlist;
			                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					            broadcaster.sendBroadcast(i);
		                	}
		                	if (saveAfterExpanding) {
		                		savePlaylist(playlist, fileName);
		                	}
	                    }
	                    else {
	    	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	                broadcastError(null, playlistId);
	                    }
	                }
	            }
	            else  {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
	        }
	        else if (ACTION_SAVE.equals(action)) {
            	// With no current playlist, `savePlaylist` reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
	            fileName = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, fileName);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	            // cancellation is handled in onStartCommand()
	            ;
	        }
	    }
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once, even while the
	 * worker is busy. The queued CANCEL later reaches `onHandleIntent`, which does nothing with
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
		    String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	        		// cancel any loading operation currently running
	        		loader.state = Playlist.Loader.LoadState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// Stopping the service also leads to `onDestroy`, which repeats the cancellation
	        	// checks.
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
