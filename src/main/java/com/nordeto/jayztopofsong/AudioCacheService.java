/*
 * Keeps one in-memory AudioCacheMap for the selected cache file and drives audio downloads, cache
 * loads, cache saves and cache-file updates by starting other services with intents. It takes
 * their results from local broadcasts and passes them on as AudioCache broadcasts. A static
 * registry hands maps to other components by file name. currentFile, savingFile and loadingFile
 * act as single-slot guards for the map in use and for the save and load in flight.
 * pendingDownloads and activeDownloads track downloads and keep the foreground notification up.
 * lastChangeTime compared with lastSaveTime decides whether a save is needed.
 */
package com.nordeto.jayztopofsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.nordeto.jayztopofsong.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through ServiceBinder and also driven by onStartCommand actions. Most public methods do
 * nothing, or return a default, once onDestroy has set cache to null.
 */
public class AudioCacheService
	extends Service
    implements PlaylistLoader {
    
    /**
     * Name of the cache file whose map is held in cache. While it is empty, setCurrentFile merges
     * the existing items into the chosen file instead of saving them first.
     */
    private String				currentFile = "";
    /**
     * File whose save is in flight. saveCache refuses a second save of the same name until the
     * saver receiver clears this field. It stays null until onCreate registers that receiver.
     */
    private String				savingFile;
    /**
     * File whose load is in flight. loadCache ignores a repeat request for it, and the loader
     * receiver reacts to CANCELLED, FILE_NOT_FOUND and ERROR only when the broadcast names this
     * file.
     */
    private String				loadingFile;
    /**
     * File to load once the running save ends. Each saver outcome (SAVED, CANCELLED or ERROR)
     * loads it if it is non-empty and then clears it.
     */
    private String				nextFile = "";
    /**
     * Set by every status change and by each merge after a load. It counts as unsaved work while
     * it is later than lastSaveTime.
     */
    private long				lastChangeTime;
    /**
     * Set only when a SAVED broadcast matches savingFile.
     */
    private long				lastSaveTime;
    /**
     * Receives each status change forwarded by mapCallback when it is non-null.
     */
    private Listener			listener;
    private AudioCacheSaverReceiver		saverReceiver;
    private AudioCacheLoaderReceiver	loaderReceiver;
    private FileDownloaderReceiver	downloaderReceiver;
    private AudioCacheUpdaterReceiver	updaterReceiver;
    /**
     * URIs started by downloadFile or reported as DOWNLOADING. The set is dropped to null whenever
     * a removal empties it, so every reader tests for null first.
     */
    private Set<String>			pendingDownloads;
    /**
     * Number of downloads that hold the foreground notification. Each finished, cancelled or
     * failed pending download lowers it. At zero it is clamped to 0, unsaved changes are saved and
     * foreground mode ends.
     */
    private int					activeDownloads;
    
    private NotificationManager			notificationManager;
    /**
     * Built once and reused so that each progress update rewrites the same notification.
     */
    private NotificationCompat.Builder	notificationBuilder;
    
    /**
     * Static registry shared by every instance of this service and by any code calling the static
     * helpers. It is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap>
    								cacheMaps;
    
    /**
     * Assigned in onCreate. Every send method and receiver registration depends on that having
     * run.
     */
    LocalBroadcastManager broadcastManager;
    
    /**
     * A null map removes the entry, so registerMap("a", null) deletes "a". A null or empty name is
     * ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps == null) return;
		if (map != null)	cacheMaps.put(fileName, map);
		else				cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name or while the registry has not been created.
     */
    public static AudioCacheMap getRegisteredMap(String fileName) {
		if (fileName == null || fileName.length() <= 0) return null;
		return (cacheMaps == null ? null : cacheMaps.get(fileName));
    }

    /**
     * Saves only when a status change or merge is newer than the last confirmed save.
     */
    private void saveIfChanged() {
		if (!hasChanged()) return;
		saveCache(currentFile, cache);
    }

    /**
     * Stores a "notfound_<name>" flag in private preferences, which preloadFile checks to skip
     * that file. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
    }

    /**
     * Puts the map in the static registry under the file name and passes only the name in the
     * intent, so the map can be reached through getRegisteredMap.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later, and
     * startService before that.
     */
    private void saveCache(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0 || map == null) return;
		// A repeat save of the file already being saved is dropped. A different name replaces
		// savingFile, so only that save's broadcast is then acted on.
		if (fileName.equals(savingFile)) return;
		Intent saver = new Intent(this, AudioCacheSaver.class);
		registerMap(fileName, map);
		saver.putExtra("com.nordeto.jayztopofsong.extra.FILENAME", fileName);
		savingFile = fileName;

		ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Reuses a map already registered under fileName when there is one. It rebinds the listener
     * and callback to this service, because the map may have been registered with other hooks.
     * With addItems, the current map's items are merged into it. Otherwise it makes an empty map,
     * registers it and starts a load whose result arrives as a LOADED broadcast.
     */
    private void switchCache(String fileName, boolean addItems) {
		AudioCacheMap next = getRegisteredMap(fileName);
		if (next == null) {
			cache = new AudioCacheMap(mapListener);
			cache.callback = mapCallback;
			// Registering before the load means the LOADED handler's switchCache call finds this
			// map under the name instead of starting another load.
			registerMap(fileName, cache);
			loadCache(fileName);
		}
		else {
			next.listener = mapListener;
			next.callback = mapCallback;
			if (addItems && cache != null && next != cache) {
				next.mergeFrom(cache);
			}
			cache = next;
		}
		// Set in both branches, so a later LOADED broadcast for this name passes the currentFile
		// check.
		currentFile = fileName;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChanged() {
		return lastChangeTime>lastSaveTime;
    }

    /**
     * The "audio_cache" channel this builder names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
    }
	
    private void saveFile(String fileName) {
		if (cache != null) {
			saveCache(fileName, cache);
		}
    }

    /**
     * ArraySet ignores duplicates, so a URI that is both started and reported as DOWNLOADING stays
     * one entry.
     */
    private void addPendingDownload(String fileName) {
		if (pendingDownloads == null)	pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fileName);
    }

    /**
     * ERROR broadcast with an empty FILE and no message, for failures not tied to a specific URI.
     */
    final void sendGenericError() {
    	Intent error = new Intent();
        error.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.nordeto.jayztopofsong.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Results come back through the loader receiver. A file equal to nextFile is cleared from it
     * so that a finishing save does not load it a second time.
     */
    final void loadCache(String fileName) {
		if (fileName == null || fileName.length()<=0 || fileName.equals(loadingFile)) return;
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.nordeto.jayztopofsong.extra.FILENAME", fileName);
		loadingFile = fileName;
		startService(loader);
		if (fileName.equals(nextFile))
			nextFile = "";
    }

    /**
     * Each of these setters does nothing while cache is null.
     */
    public final void setProgress(String fileName, int progress) {
		if (cache != null) {
			cache.setProgress(fileName, progress);
		}
    }
    public final void setStatus(String fileName, CacheState state) {
		if (cache == null) return;
		cache.setState(fileName, state);
    }

    final void sendDownloaded(String fromUri, String toPath) {
    	Intent downloaded = new Intent();
    	downloaded.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.DOWNLOADED");
    	downloaded.addCategory(Intent.CATEGORY_DEFAULT);
    	downloaded.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", fromUri);
    	downloaded.putExtra("com.nordeto.jayztopofsong.extra.TO_PATH",  toPath);
    	broadcastManager.sendBroadcast(downloaded);
    }
    public final void setCached(String fileName, boolean isCached) {
		if (cache != null)	cache.setCached(fileName, isCached);
    }

    /**
     * Returns true when the request is handled: it is already pending, already cached, or a
     * download has started. It returns false when there is no map, the URI is empty, or caching is
     * disabled and the file is not usable from the cache. A new download sets QUEUED, gives the
     * URI a fresh path, enters foreground mode and starts the downloader service.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
		// A URI already in pendingDownloads is not started twice, and activeDownloads is not
		// raised again.
		if (isPending(fromUri)) return true;

		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		// Cached but missing on disk falls through to a fresh download into a newly created path.
		if (!overwrite && cache.isCached(fromUri)) {
			String path = cache.getPath(fromUri);
			if (new File(path).exists()) {
				cache.setState(fromUri, CacheState.READY);
				Intent already = new Intent();
				already.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.ALREADY_IN_CACHE");
				already.addCategory(Intent.CATEGORY_DEFAULT);
				already.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", fromUri);
				already.putExtra("com.nordeto.jayztopofsong.extra.TO_PATH",  path);
				broadcastManager.sendBroadcast(already);
		        return true;
			}
		}
		// Checked after the cache lookup, so already-cached files are still reported while caching
		// is disabled.
		if (!CacheSettings.isEnabled()) return false;
		cache.setState(fromUri, CacheState.QUEUED);
		File cFile = new File(cache.getDirectory());
		// The mkdirs result is not checked; an existing directory is fine.
		cFile.mkdirs();
		String path = cache.createPath(fromUri);
		cache.setPath(fromUri, path);
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Raised before startForeground so that the receivers' decrement can bring it back to
		// zero.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
    	Intent fileIntent = new Intent(this, FileDownloader.class);
    	fileIntent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", fromUri);
    	fileIntent.putExtra("com.nordeto.jayztopofsong.extra.TO_PATH", cache.getPath(fromUri));
    	fileIntent.putExtra("com.nordeto.jayztopofsong.extra.ACCEPT_HEADER", "audio/*");
    	fileIntent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", autoPlay);
    	// Tags the download with the cache file selected now. If the selection changes before it
    	// finishes, the receiver treats it as not current and forwards the result to
    	// AudioCacheUpdater for this file.
    	fileIntent.putExtra("com.nordeto.jayztopofsong.extra.AUDIO_CACHE_FILENAME", currentFile);
    	fileIntent.putExtra("com.nordeto.jayztopofsong.extra.TIMESTAMP", System.currentTimeMillis());
    	if (playIntent != null)
    	fileIntent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY_INTENT", playIntent);
    	fileIntent.putExtra("com.nordeto.jayztopofsong.extra.OVERWRITE", overwrite);
    	ArrayList<String> unacceptable = new ArrayList<String>();
    	unacceptable.add("text/html");
    	fileIntent.putStringArrayListExtra("com.nordeto.jayztopofsong.extra.UNACCEPTABLE_MIME_TYPES",
    			unacceptable);
    	startService(fileIntent);
    	addPendingDownload(fromUri);
    	return true;
    }

	final void sendDeleted(String fromUri, String toPath) {
    	Intent deleted = new Intent();
    	deleted.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.DELETED");
    	deleted.addCategory(Intent.CATEGORY_DEFAULT);
    	deleted.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", fromUri);
    	deleted.putExtra("com.nordeto.jayztopofsong.extra.TO_PATH",  toPath);
    	broadcastManager.sendBroadcast(deleted);
	}
	
	/**
	 * Asks the loader to load another cache file with MERGE_AND_DELETE. The loader receiver then
	 * merges the current map into that file's map, makes it current and deletes the old file.
	 * Files flagged not found, empty names and the current file are skipped.
	 */
	public final void preloadFile(String fileName) {
		boolean blocked = false;
		if (fileName.length() > 0) {
			SharedPreferences prefs = fileName.length()>0 ?
			getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE) : null;
			blocked = prefs != null && prefs.getBoolean("notfound_" + fileName, false);
		}
    	if (fileName.length() > 0 && !blocked && !fileName.equals(currentFile)) {
    		Intent loader = new Intent(this, AudioCacheLoader.class);
    		loader.putExtra("com.nordeto.jayztopofsong.extra.FILENAME", fileName);
    		loader.putExtra("com.nordeto.jayztopofsong.extra.MERGE_AND_DELETE", true);
    		startService(loader);
		}
	}
	
	final void sendErrorFor(String fromUri, String errorMessage) {
    	Intent error = new Intent();
    	error.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.ERROR");
    	error.addCategory(Intent.CATEGORY_DEFAULT);
    	error.putExtra("com.nordeto.jayztopofsong.extra.ERROR_MESSAGE", errorMessage);
    	error.putExtra("com.nordeto.jayztopofsong.extra.FILE", fromUri);
    	broadcastManager.sendBroadcast(error);
	}
	
	/**
	 * An unchanged name returns at once. With no file chosen yet, switching merges the items
	 * gathered so far. Otherwise the current map is registered and saved under its old name first,
	 * then the switch runs without merging. With no map at all, it only switches.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFile)) return;
				if (currentFile == null || currentFile.length() <= 0) {
					switchCache(fileName, true);
					return;
				}
				registerMap(currentFile, cache);
				saveFile(currentFile);
			}
			switchCache(fileName, false);
		}
	}

    final boolean isPending(String fileName) {
		return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }
    
    public final boolean download(String fileName) {
		return downloadFile(fileName, false, false, null);
    }
	
    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The pending set and the counter are
     * updated later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fileName) {
    	if (cache == null || fileName == null || fileName.length() <= 0) return;
    	String url = fileName;
    	CacheState state = cache.getState(url);
    	if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent cancel = new Intent("com.nordeto.jayztopofsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancel.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", url);
            cancel.putExtra("com.nordeto.jayztopofsong.extra.TIMESTAMP", System.currentTimeMillis());
            cancel.putExtra("com.nordeto.jayztopofsong.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancel);
    	}
    }
	
    /**
     * Returns false when there is no map, the name is empty, caching is disabled or the file is
     * not cached. An empty path returns true and changes nothing. A file already gone is marked
     * uncached and READY at once, with no broadcast. Otherwise the delete runs in FileDeleteTask
     * and the outcome is sent as DELETED or ERROR.
     */
    public final boolean deleteFile(String fileName) {
    	if (cache == null || fileName == null || fileName.length() <= 0 ||
    		!CacheSettings.isEnabled() || !cache.isCached(fileName)) return false;
    	String path = cache.getPath(fileName);
		if (path == null || path.length() <= 0) return true;
		File cFile = new File(path);
		if (!cFile.exists()) {
			cache.setCached(fileName,  false);
			cache.setState(fileName, CacheState.READY);
			return true;
		}
    	// The callback reads the cache field when it runs, so its updates go to whichever map is
    	// current at that time.
    	new FileDeleteTask(
    		new FileDeleteTask.Callback() {
    			@Override
				public void onDeleted(boolean deleted) {
					if (deleted) {
						cache.setCached(fileName, false);
						cache.setState(fileName, CacheState.READY);
						sendDeleted(fileName, path);
					}
					else
					sendErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
				}
    		}
    	)
    	.execute(new String[]{path});
    	return true;
    }

	/**
	 * Each of these lookups returns an empty item, false or "" while cache is null.
	 */
	public final CacheItem getItem(String fileName) {
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}
	
	public final boolean containsFile(String fileName) {
		return cache != null ? cache.contains(fileName) : false;
	}
	
    public final boolean isCached(String fileName) {
		return cache != null ? cache.isCached(fileName) : false;
    }
    
	public final String getFilePath(String fileName) {
		return cache != null ? cache.getPath(fileName) : "";
	}

    /**
     * AudioCacheMap reports deletion outcomes here; they become DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
		@Override
		public void onFileDeleted(String fileName, String fullPath, boolean isDeleted) {
			if (isDeleted) {
				sendDeleted(fileName, fullPath);
			}
			else {
				sendErrorFor(fileName, getString(R.string.unable_to_delete_file, fullPath));
			}
		}
    };
    
    /**
     * Java initialises fields in text order, so mapListener is already set here. Moving this field
     * above it would pass null.
     */
    AudioCacheMap				cache = new AudioCacheMap(mapListener);
    
    /**
     * Every status change from the map stamps lastChangeTime, broadcasts STATUS_CHANGE with the
     * enum name and notifies listener.
     */
    private Listener mapCallback = new Listener() {
		@Override
		public void onStatusChanged(String fileName, CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent statusChange = new Intent();
			statusChange.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.STATUS_CHANGE");
			statusChange.addCategory(Intent.CATEGORY_DEFAULT);
			statusChange.putExtra("com.nordeto.jayztopofsong.extra.STATUS", status.name());
			statusChange.putExtra("com.nordeto.jayztopofsong.extra.FILE", fileName);
			broadcastManager.sendBroadcast(statusChange);
			if (listener != null)
				listener.onStatusChanged(fileName,  status);
		}
	};

    final void sendLoaded(String fileName) {
    	Intent loaded = new Intent();
    	loaded.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.LOADED");
    	loaded.addCategory(Intent.CATEGORY_DEFAULT);
    	loaded.putExtra("com.nordeto.jayztopofsong.extra.FILENAME", fileName);
    	broadcastManager.sendBroadcast(loaded);
	}
	
	final void sendCancelled(String fileName) {
		Intent loaded = new Intent();
		loaded.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.CANCELLED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.nordeto.jayztopofsong.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(loaded);
	}
	
	/**
	 * Each bind gets a new binder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Creates the broadcast manager first, because every receiver below registers with it. Then it
	 * creates the notification channel that the builder needs on Android O and later, gives the
	 * map its callback and registers the four receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
	    		getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces the shared EMPTY map so the callback is not attached to that instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}
    	cache.callback = mapCallback;
    	
        if (downloaderReceiver == null) {
        	IntentFilter download = new IntentFilter("com.nordeto.jayztopofsong.FileDownloader.broadcast.DOWNLOADED");
        	download.addAction("com.nordeto.jayztopofsong.FileDownloader.broadcast.DOWNLOADING");
        	download.addAction("com.nordeto.jayztopofsong.FileDownloader.broadcast.PROGRESS");
        	download.addAction("com.nordeto.jayztopofsong.FileDownloader.broadcast.CANCELLED");
        	download.addAction("com.nordeto.jayztopofsong.FileDownloader.broadcast.ERROR");
        	download.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            broadcastManager.registerReceiver(downloaderReceiver, download);
        }
        if (saverReceiver == null) {
        	IntentFilter saver = new IntentFilter("com.nordeto.jayztopofsong.AudioCacheSaver.broadcast.SAVED");
        	saver.addAction("com.nordeto.jayztopofsong.AudioCacheSaver.broadcast.CANCELLED");
        	saver.addAction("com.nordeto.jayztopofsong.AudioCacheSaver.broadcast.ERROR");
        	saver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
            	broadcastManager.registerReceiver(saverReceiver, saver);
            	// The save guard starts empty only after its receiver exists; loadingFile below
            	// follows the same rule.
            	savingFile = "";
            }
        }
        if (loaderReceiver == null) {
        	IntentFilter loader = new IntentFilter("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast.LOADED");
        	loader.addAction("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        	loader.addAction("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast.CANCELLED");
        	loader.addAction("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast.ERROR");
        	loader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
            	broadcastManager.registerReceiver(loaderReceiver, loader);
            	loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
        	IntentFilter updater = new IntentFilter("com.nordeto.jayztopofsong.AudioCacheUpdater.broadcast.SAVED");
        	updater.addAction("com.nordeto.jayztopofsong.AudioCacheUpdater.broadcast.CANCELLED");
        	updater.addAction("com.nordeto.jayztopofsong.AudioCacheUpdater.broadcast.ERROR");
        	updater.addCategory(Intent.CATEGORY_DEFAULT);
        	updaterReceiver = new AudioCacheUpdaterReceiver();
        	if (updaterReceiver != null)
            broadcastManager.registerReceiver(updaterReceiver, updater);
        }
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Unregisters receivers and clears the save and load guards, then saves unsaved changes.
	 * Afterward it detaches the callbacks, so a map still held in the registry no longer calls
	 * this service. Setting cache to null makes the public accessors return defaults.
	 */
	@Override
	public void onDestroy() {
    	if (downloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
        if (saverReceiver != null) {
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		savingFile = "";
        }
        if (loaderReceiver != null) {
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFile = "";
        }
        if (updaterReceiver != null) {
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
        }
		// Runs after the saver receiver is gone, so this save's SAVED broadcast is not handled
		// here.
		saveIfChanged();
		if (cache != null) {
			cache.callback = null;
			cache.listener = null;
		}
    	cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
	 * FILENAME is missing or empty. START_NOT_STICKY means the system does not restart the service
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.nordeto.jayztopofsong.AudioCache.action.START")) {
		}
		else if (action.equals("com.nordeto.jayztopofsong.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
			currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.jayztopofsong.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless hasChanged is true.
			if (!onlyIfChanged || hasChanged())
			saveFile(fileName);
		}
		else if (action.equals("com.nordeto.jayztopofsong.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
			currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			loadCache(fileName);
		}
		else if (action.equals("com.nordeto.jayztopofsong.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.nordeto.jayztopofsong.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoPlay, playIntent);
		}
		else if (action.equals("com.nordeto.jayztopofsong.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FROM_URI");
			deleteFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Applies downloader broadcasts to the current map. A broadcast for another cache file is
	 * applied only if the current map already holds the URI.
	 */
	public class FileDownloaderReceiver
        extends BroadcastReceiver {
        
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// whether the broadcast concerns the current cache file
        	String cacheFileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.AUDIO_CACHE_FILENAME");
        	// True when the download was started while this same cache file was selected.
        	boolean current = (cacheFileName != null && cacheFileName.equals(currentFile));
        	if ("com.nordeto.jayztopofsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        		String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FROM_URI");
        		if (fromUri == null || fromUri.length() <= 0 ||
        			(!current && !cache.contains(fromUri)) ) return;
        		String toPath = intent.getStringExtra("com.nordeto.jayztopofsong.extra.TO_PATH");
                cache.setState(fromUri, CacheState.DOWNLOADING);
            	// Marks the URI pending so that its later DOWNLOADED, CANCELLED or ERROR broadcast
            	// releases the counter.
            	addPendingDownload(fromUri);
            	Intent downloading = new Intent();
            	downloading.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.DOWNLOADING");
            	downloading.addCategory(Intent.CATEGORY_DEFAULT);
            	downloading.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", fromUri);
            	downloading.putExtra("com.nordeto.jayztopofsong.extra.TO_PATH", toPath);
            	broadcastManager.sendBroadcast(downloading);
            	
        	}
        	if ("com.nordeto.jayztopofsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && (current || cache.contains(fromUri))) {
        			String toPath = intent.getStringExtra("com.nordeto.jayztopofsong.extra.TO_PATH");
	                cache.setCached(fromUri, true);
	                cache.setState(fromUri, CacheState.DOWNLOADED);
	                if (intent.getBooleanExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", false)) {
	                	PendingIntent playIntent = intent.getParcelableExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY_INTENT");
	                	if (playIntent != null) try { playIntent.send(); } catch (PendingIntent.CanceledException e) { } 
	                }
	            	// Read before the removal below, since isPending would be false afterward.
	            	boolean removeFromPending = (current || isPending(fromUri));
	            	if (pendingDownloads != null) {
	            		pendingDownloads.remove(fromUri);
	            		if (pendingDownloads.isEmpty()) pendingDownloads = null;
	            	}
	            	sendDownloaded(fromUri, toPath);
	            	if (removeFromPending) {
	            		--activeDownloads;
            			// Clamping keeps the counter from going negative. The last finished
            			// download saves the map and drops the notification.
            			if (activeDownloads <= 0) {
            				activeDownloads = 0;
            				saveIfChanged();
	        				stopForeground(true);
            			}
	            	}
        		}
                // A download tagged with a different cache file is also handed to
                // AudioCacheUpdater with that file's name, KEY and PATH. Its outcome returns to
                // AudioCacheUpdaterReceiver.
                if (!current) {
                	String toPath = intent.getStringExtra("com.nordeto.jayztopofsong.extra.TO_PATH");
                    if (cacheFileName == null || cacheFileName.length() <= 0 ||
                    	fromUri == null || fromUri.length() <= 0 ||
                    	toPath == null || toPath.length() <= 0
                    ) return;
                	Intent updater = new Intent("com.nordeto.jayztopofsong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                			getApplicationContext(), AudioCacheUpdater.class);
                	if (intent != null)
	                updater.putExtras(intent.getExtras());// this sends over bundled info
                	updater.putExtra("com.nordeto.jayztopofsong.extra.AUDIO_CACHE_FILENAME", cacheFileName);
	                updater.putExtra("com.nordeto.jayztopofsong.extra.KEY", fromUri);
	                updater.putExtra("com.nordeto.jayztopofsong.extra.PATH", toPath);
	                ContextCompat.startForegroundService(AudioCacheService.this, updater);
                }
        	}
        	if ("com.nordeto.jayztopofsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && (current || cache.contains(fromUri))) {
	        		// Byte counts arrive as long and are cast to int for the notification bar.
	        		long progress = intent.getLongExtra("com.nordeto.jayztopofsong.extra.PROGRESS_BYTES", 0),
	        			 total    = intent.getLongExtra("com.nordeto.jayztopofsong.extra.TOTAL_BYTES", 0);
	        	    String toPath = intent.getStringExtra("com.nordeto.jayztopofsong.extra.TO_PATH");
	        	    String fileName = "";
	        	    // The notification shows the last path segment: "/a/b/song.mp3" gives
	        	    // "song.mp3", "C:\\x\\y.ogg" gives "y.ogg", and a name with no separator is
	        	    // shown whole.
	        	    if (toPath != null) {
        	    	    int slash = toPath.lastIndexOf('/');
        	    	    if (slash < 0) slash = toPath.lastIndexOf('\\');
        	    	    fileName = slash < 0 ? toPath : toPath.substring(slash + 1);
        	        }
	        	    Notification notification = getNotificationBuilder()
	        	    .setContentText(fileName)
	        	    .setProgress((int)total, (int)progress, false)
	        	    .build();
		    	    // Using the same id as startForeground updates the foreground notification in
		    	    // place.
		    	    notificationManager.notify(R.id.audio_download_notification, notification);
        		}
        	}
        	// A cancelled download becomes CANCELLED and, if it was pending or current, releases
        	// its share of the counter.
        	if ("com.nordeto.jayztopofsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && (current || cache.contains(fromUri))) {
        			cache.setState(fromUri, CacheState.CANCELLED);
        			if (current || isPending(fromUri)) {
	                	if (pendingDownloads != null) {
	                		pendingDownloads.remove(fromUri);
	                		if (pendingDownloads.isEmpty()) pendingDownloads = null;
	                	}
                		--activeDownloads;
                		if (activeDownloads <= 0) {
                			activeDownloads = 0;
                			saveIfChanged();
	        				stopForeground(true);
                		}
        			}
        		}
        	}
        	// A failed download becomes ERROR, with its own message when one is given and a
        	// generic ERROR otherwise, then releases the counter like a cancel.
        	if ("com.nordeto.jayztopofsong.FileDownloader.broadcast.ERROR".equals(action)) {
        		String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && (current || cache.contains(fromUri))) {
                    cache.setState(fromUri, CacheState.ERROR);
                	String errorMessage = intent.getStringExtra("com.nordeto.jayztopofsong.extra.ERROR_MESSAGE");
                	if (errorMessage != null && errorMessage.length() > 0) {
                    	Intent error = new Intent();
                    	error.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.ERROR");
                    	error.addCategory(Intent.CATEGORY_DEFAULT);
	                    error.putExtra("com.nordeto.jayztopofsong.extra.ERROR_MESSAGE", errorMessage);
	                    error.putExtra("com.nordeto.jayztopofsong.extra.FILE", fromUri);
	                    broadcastManager.sendBroadcast(error);
                	}
                	else sendGenericError();
                	if (current || isPending(fromUri)) {
                    	if (pendingDownloads != null) {
                    		pendingDownloads.remove(fromUri);
                    		if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    	}
                		--activeDownloads;
                		if (activeDownloads <= 0) {
                			activeDownloads = 0;
                			saveIfChanged();
	        				stopForeground(true);
                		}
                	}
        		}
        	}
        }
	}
	
	/**
	 * Applies loader results. Plain loads are taken only for the current file. MERGE_AND_DELETE
	 * loads fold an older cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        
        public AudioCacheLoaderReceiver() {}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        	if ("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	            String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
	            boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.jayztopofsong.extra.MERGE_AND_DELETE", false);
            	if (fileName == null || fileName.length() <= 0) return;
	            // A plain load for a file that is no longer current is ignored.
	            if (!mergeAndDelete) {
		            if (fileName.equals(currentFile)) {
		            	// Finds the map that was registered before the load and merges into it
		            	// whatever the current map gathered meanwhile.
		            	switchCache(fileName, true);
		            	if (fileName.equals(nextFile))	nextFile = "";
		            	// Stamped so the merged content counts as unsaved.
		            	lastChangeTime = System.currentTimeMillis();
		                sendLoaded(fileName);
		            	loadingFile = "";
		            }
	            }
	            else {
	            	if (fileName.length() > 0 && !fileName.equals(currentFile)) {
	            		AudioCacheMap incoming = getRegisteredMap(fileName);
	            		
	            		if (incoming != null) {
	            			if (incoming != null) {
		                    	incoming.listener = mapListener;
		                    	incoming.callback = mapCallback;
		                    	// The current map's items are merged into the loaded map, which
		                    	// then becomes the current map under currentFile. The old file's
		                    	// own registry entry is removed below.
		                    	if (incoming != cache && cache != null) {
		                    		incoming.mergeFrom(cache);
		                    	}
		                    	cache = incoming;
		                    	registerMap(currentFile, cache);
		                	}

		            		// The old cache file in private app storage is deleted in the
		            		// background; the result is ignored.
		            		File cFile = getFileStreamPath(fileName);
		            		String cPath = cFile.getAbsolutePath();
		            		if (cFile.exists()) {
		                    	new FileDeleteTask(
		                    		new FileDeleteTask.Callback() {
		                    			@Override
		            					public void onDeleted(boolean deleted) {
		            					}
		                    		}
		                    	)
		                    	.execute(new String[]{cPath});
		            		}
	            			// Flagging it not found stops preloadFile from asking for this file
	            			// again.
	            			markNotFound(AudioCacheService.this, fileName);
	            			if (fileName.length() > 0 && cacheMaps != null)
	            			cacheMaps.remove(fileName);
	            			lastChangeTime = System.currentTimeMillis();
		                    sendLoaded(fileName);
	            		}
	            	}
	            }
        	}
        	// Only a cancel for the load in flight is reported.
        	if ("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	            String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
	            if (fileName != null && fileName.equals(loadingFile)) {
	            	sendCancelled(fileName);
	            	loadingFile = "";
	            }
        	}
        	if ("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	            String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
	            boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.jayztopofsong.extra.MERGE_AND_DELETE", false);
	            // A missing file from a merge request is flagged and not reported. A missing file
	            // for the load in flight becomes a generic ERROR.
	            if (mergeAndDelete) markNotFound(AudioCacheService.this, fileName);
	            else {
		            if (fileName != null && fileName.equals(loadingFile)) {
		            	sendGenericError();
		            	loadingFile ="";
		            }
	            }
        	}
        	if ("com.nordeto.jayztopofsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
	            boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.jayztopofsong.extra.MERGE_AND_DELETE", false);
	            // Errors from merge requests are not reported.
	            if (!mergeAndDelete) {
		            if (fileName != null && fileName.equals(loadingFile)) {
		            	sendGenericError();
		            	loadingFile ="";
		            }
	            }
        	}
       }
	}
	
	/**
	 * Each outcome for the save in flight clears savingFile and then loads nextFile if one is set.
	 * Only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        
        public AudioCacheSaverReceiver() {}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        	if ("com.nordeto.jayztopofsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
	            if (fileName != null && fileName.equals(savingFile)) {
	            	lastSaveTime = System.currentTimeMillis();
		            //broadcast "saved"
	            	Intent saved = new Intent();
	            	saved.setAction("com.nordeto.jayztopofsong.AudioCache.broadcast.SAVED");
	            	saved.addCategory(Intent.CATEGORY_DEFAULT);
	            	saved.putExtra("com.nordeto.jayztopofsong.extra.FILENAME", fileName);
	            	broadcastManager.sendBroadcast(saved);
	            	savingFile = "";
	            	if (nextFile != null && nextFile.length() > 0) {
	            		loadCache(nextFile);
	            		nextFile = "";
	            	}
	            }
        	}
        	if ("com.nordeto.jayztopofsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	            String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
	            if (fileName != null && fileName.equals(savingFile)) {
	            	sendCancelled(fileName);
	            	savingFile = "";
	            	if (nextFile != null && nextFile.length() > 0) {
	            		loadCache(nextFile);
	            		nextFile = "";
	            	}
	            }
        	}
        	if ("com.nordeto.jayztopofsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	            String fileName = intent.getStringExtra("com.nordeto.jayztopofsong.extra.FILENAME");
	            if (fileName != null && fileName.equals(savingFile)) {
	            	sendGenericError();
	            	savingFile = "";
	            	if (nextFile != null && nextFile.length() > 0) {
	            		loadCache(nextFile);
	            		nextFile = "";
	            	}
	            }
        	}
        }
	}
	
	/**
	 * Handles results of AudioCacheUpdater for downloads finished under another cache file. SAVED
	 * runs the play intent and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each release the
	 * counter only when the URI is still pending.
	 */
	public class AudioCacheUpdaterReceiver
    	extends BroadcastReceiver {
        
        public AudioCacheUpdaterReceiver() {}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.jayztopofsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.KEY");
        		if (fromUri == null || fromUri.length() <= 0) return;
            	String myToPath = intent.getStringExtra("com.nordeto.jayztopofsong.extra.PATH");
        		if (intent.getBooleanExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", false)) {
        			PendingIntent myPlayIntent = intent.getParcelableExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY_INTENT");
		        	if (myPlayIntent != null) try { myPlayIntent.send(); } catch (PendingIntent.CanceledException e) { }
        		}
        		// A URI not pending is only reported; the counter is left unchanged.
        		if (!isPending(fromUri)) {
        			sendDownloaded(fromUri, myToPath);
                    return;
        		}
            	if (pendingDownloads != null) {
            		pendingDownloads.remove(fromUri);
            		if (pendingDownloads.isEmpty()) pendingDownloads = null;
            	}
            	sendDownloaded(fromUri, myToPath);
        		--activeDownloads;
                if (activeDownloads <= 0) {
                	activeDownloads = 0;
                	saveIfChanged();
                	stopForeground(true);
                }
            }
            else if ("com.nordeto.jayztopofsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.KEY");
        		if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) return;
            	if (pendingDownloads != null) {
            		pendingDownloads.remove(fromUri);
            		if (pendingDownloads.isEmpty()) pendingDownloads = null;
            	}
        		--activeDownloads;
                if (activeDownloads <= 0) {
                	activeDownloads = 0;
                	saveIfChanged();
	                stopForeground(true);
                }
            }
            else if ("com.nordeto.jayztopofsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.nordeto.jayztopofsong.extra.KEY");
        		if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) return;
            	if (pendingDownloads != null) {
            		pendingDownloads.remove(fromUri);
            		if (pendingDownloads.isEmpty()) pendingDownloads = null;
            	}
        		--activeDownloads;
                if (activeDownloads <= 0) {
                	activeDownloads = 0;
                	saveIfChanged();
                	stopForeground(true);
                }
            }
        }
	}

}
