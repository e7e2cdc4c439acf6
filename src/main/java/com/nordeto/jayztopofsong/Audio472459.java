/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, driving playback
 * through a bound AudioService and cached downloads through a bound AudioCacheService. The
 * playlist comes from one of two sources. It is either built directly from four resource arrays,
 * or, when expandable, loaded or expanded by the Audio472459_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback state flows back
 * through AudioServiceReceiver broadcasts and a once-a-second position poll, which update the seek
 * bar, time labels, title and play/pause buttons. Service bindings and receivers are set up in
 * onStart and torn down in onStop. Context menu entries open a track-info dialog or walk a
 * permission chain that ends in SetRingtoneService.
 */
package com.nordeto.jayztopofsong;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the PlaylistAdapter listener interfaces so that row taps (onTrackSelected) and row
 * context menus (onCreateTrackMenu) built by the adapter come back to this activity. The same
 * object is passed three times to the adapter constructor in refreshTrackList.
 */
public class Audio472459 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnTrackSelectedListener,
    PlaylistAdapter.OnTrackMenuListener {

    /**
     * Created lazily by showToast and then reused, so that rapid shuffle or repeat toggles replace
     * the text of one toast instead of queueing a new toast per tap.
     */
    private Toast toast = null;


    /**
     * Starting tint for controls. applyThemeColor overwrites it from onCreate and
     * onToolbarSwatchReady, but keeps this starting value when it gets -1 and the toolbar_theme
     * attribute resolves to no resource.
     */
    private int primaryColor = -536870913;
    /**
     * Dimmer tint for the shuffle and repeat indicators in their off state. applyThemeColor first
     * copies primaryColor into it and then replaces it with a theme-derived colour when
     * toolbar_theme resolves.
     */
    private int secondaryColor = -536870913;
    private static boolean firstRun = true;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean configChanging = false;

    /**
     * True when the playlist comes through Audio472459_PlaylistManager (load, save, expand) rather
     * than being built in place from resource arrays. It decides whether onRestart reloads and
     * whether onStop saves. It is kept across restarts through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are available. Each
     * consumer (onServiceConnected, refreshTrackList) resets it to false after acting. onCreate
     * sets it to false.
     */
    private boolean autoPlayOnLoad;

    /**
     * The activity's copy of the list. It is replaced by the service's instance when
     * onServiceConnected finds the same playlist, and by the manager's result when a LOADED or
     * EXPANDED broadcast arrives.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private LocalBroadcastManager broadcastManager;

    private boolean showShareAction = true;

    private int toolbarColor;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Becomes true only in onServiceConnected. onServiceDisconnected and onStop set it back to
     * false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been issued but the connection may not have arrived yet. It stops
     * onStart from binding twice, and lets onStop unbind a binding whose callback never ran.
     */
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService, so it is already true when the system accepts the
     * bind, before cacheConnection reports the connection.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Receives the player service. On connect it refreshes the controls, resumes blinking for a
     * paused track, reconciles the activity and service playlists, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands out the service through serviceRef.get(). The code below checks
            // audioService for null before every use.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the seek bar, times and title reflect the
            // service's current state as soon as the connection exists.
            updatePlaybackUi();

            if (audioService != null) {
                // A service that is already paused on this playlist gets the same blinking time
                // label that a Paused state broadcast would start.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes ours. The seek position is
                // reset to 0 and auto-resume is turned off so nothing starts by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The value is the result of isSamePlaylist. When it is true, the activity
                    // adopts the service's instance so that both sides share one current index and
                    // state, and the adapter is pointed at that instance. When it is false, both
                    // keep their own lists.
                    boolean newPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (newPlaylist) {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the "AutoPlayTrack" extra wins over autoPlayOnLoad. Both
                // are cleared afterwards so that a later reconnect, such as after onStop and
                // onStart, does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The indicators are drawn from the modes persisted in getActivityPreferences, not
            // from the service, so they match what the options menu will check.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On each connection it sets the cache file names and starts a new
     * CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio472459_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio472459.this;
            // The task reads playlist, audioService and cacheService from the activity, so it is
            // started only after cacheService has been assigned above.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * The last text passed to setTrackTitle. It is compared with the no_track string to decide
     * whether a title may be overwritten, and it is saved and restored through STATUS_TEXT_KEY.
     */
    private String statusText;

    /**
     * These four flags gate both which context menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them. They are initialised to true and not changed in this
     * class.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * The refresh menu item captured in onCreateOptionsMenu. It is null when the menu does not
     * exist yet or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * checks it and calls updateRefreshAction again. It is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from instance state.
     */
    private boolean needRefreshAction;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each tick toggles the current-time label. For example, starting with blinkVisible false, the
     * first run hides the label and the next run shows it. It is started on a Paused state, and
     * resetBlink stops it and forces the label visible.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // Flipped only when the label exists, so the phase does not advance while
                    // there is no view to blink.
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    private boolean blinkVisible;

    /**
     * Bound to the thread that constructs the activity, which is the main thread. Work posted
     * through it, such as building the track-info dialog or error runnables, therefore touches
     * views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position every 1000 ms. It reschedules itself only while isPlaying is
     * true, so the chain ends on its own after a pause or stop. It returns early once onStop has
     * nulled progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar == null) {
                return;
            }

            int progress = audioService.getPosition();

            // -1 means no position is known. The bar is still given -1, which ProgressBar clamps
            // to its minimum of zero, and the label shows 0:00.
            if (progress != -1) {
                progressBar.setProgress(progress);
                setCurrentTime(formatTimeLabel(progress));
            } else {
                progressBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayout;

    private int rotation = -1;

    /**
     * The track index read from the launching intent's "AutoPlayTrack" extra. -1 means there is no
     * request. It is cleared once onServiceConnected or refreshTrackList has handled it.
     */
    private int autoPlayTrack = -1;

    /**
     * Resolved once in onCreate. It is used by the share actions to build the fallback
     * listening_to text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate. A key renamed
     * in only one place silently drops that piece of state after rotation.
     */
    private static final String TRACK_LIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Stores pendingItem, the item whose info is being fetched. Finding it on restore makes
     * onCreate treat the info dialog as active.
     */
    private static final String ITEM_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Static, so a single checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    /**
     * The content of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog skips filling the fields when it is false.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved in onSaveInstanceState,
     * reapplied in onPrepareDialog, and reset to 0 by trackScrollReset for each newly fetched
     * item.
     */
    int trackInfoScrollY;

    /**
     * The texts shown by dialog 2. They are kept in fields and saved to the bundle so the dialog
     * can be rebuilt with the same content after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details dialog 3 is currently fetching. onPrepareDialog reads it to choose
     * the fetch task, and showTrackInfo and cancellation clear it.
     */
    AudioItem pendingItem;
    /**
     * Compared in isNewHtml. A live item whose uri equals this value skips the network fetch and
     * shows empty stream info. Being volatile makes writes from any thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * The fetch started for dialog 3. Cancelling the progress dialog and onDestroy both cancel it
     * with interruption.
     */
    TrackInfoTask pendingTask;

    /**
     * Reconciles the cache service's per-uri entries with the files on storage and with what the
     * player is doing, off the main thread. doInBackground returns a Boolean that says whether any
     * entry changed, and onPostExecute then redraws the list rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The background pass reads this activity's fields
         * through it.
         */
        Audio472459 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // what the main thread may replace or clear meanwhile is read once
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to reconcile. Returning
            // false keeps onPostExecute from redrawing.
            if (playlist == null || activity.cacheService == null) {
                return changed;
            }

            // Storage and network availability are sampled once per pass, so every item in the
            // pass is judged against the same snapshot.
            boolean storageAvailable = DeviceState.isStorageAvailable();
            boolean networkAvailable = DeviceState.isNetworkAvailable();

            // With a player service the pass also marks playing, streaming, paused and stopped
            // states. Without one it only checks that cached files still exist.
            if (audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = null;

                // When the service holds a different playlist, currentPlaylist is false. In that
                // case shouldStop below is true for every PLAYING or STREAMING entry, whatever
                // isSameAs returns for the empty item.
                if (currentPlaylist) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int count = playlist.size();

                for (int i = 0; i < count; ++i) {
                    // Checked per item so that onStop's cancel(true) ends a long pass between
                    // items.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    // Cache entries are keyed by the item's uri, and every lookup and update in
                    // the loop uses this key.
                    String key = item.uri;
                    boolean isCurrentItem = (item.isSameAs(currentItem));

                    if (activity.cacheService.containsFile(key)) {
                        CacheItem cacheItem = activity.cacheService.getItem(key);

                        // The entry claims to be cached, but the file is missing or storage is
                        // unavailable, so the flag is cleared. For example, with storage
                        // unmounted, storageAvailable is false and every cached entry is marked
                        // uncached in one pass.
                        if (cacheItem.cached) {
                            boolean fileExists = (storageAvailable &&
                                    activity.cachedFileExists(key));

                            if (!fileExists) {
                                activity.cacheService.setCached(key, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = (storageAvailable &&
                                    activity.cachedFileExists(key));

                            if (fileExists) {
                                activity.cacheService.setCached(key, true);
                            } else {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued entries start downloading only when the network is up.
                        // Non-cacheable items and live streams stay queued.
                        if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark is stale unless this entry is the
                            // service's current item on this same playlist, and stale marks become
                            // STOPPED.
                            boolean shouldStop = !currentPlaylist || !isCurrentItem;

                            if (shouldStop) {
                                activity.cacheService.setStatus(key,
                                    CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }
                    }

                    // The current item gets STREAMING or PLAYING while audio runs, or PAUSED. A
                    // stopped player leaves the entry as it is here.
                    if (currentPlaylist && isCurrentItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                activity.cacheService.setStatus(key,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(key,
                                    CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        } else if (audioService.isPaused()) {
                            activity.cacheService.setStatus(key,
                                    CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a player service, only the file-existence checks apply, and there is no
                // play-state marking.
                int count = playlist.size();

                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String key = item.uri;

                    if (activity.cacheService.containsFile(key)) {
                        CacheItem cacheItem = activity.cacheService.getItem(key);

                        if (cacheItem.cached) {
                            boolean fileExists = (storageAvailable &&
                                    activity.cachedFileExists(key));

                            if (!fileExists) {
                                activity.cacheService.setCached(key, false);
                            } else {
                                // The cached file is still present, so nothing changed and changed
                                // stays as it was for this item.
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = (storageAvailable &&
                                    activity.cachedFileExists(key));

                            if (fileExists) {
                                activity.cacheService.setCached(key, true);
                            } else {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                        } else {
                            // Other states need no reconciliation here. Reaching the assignment
                            // below means one of the setCached or setStatus calls above has run.
                            continue;
                        }

                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean produced by doInBackground. The rows are redrawn only when the task was
            // not cancelled and at least one entry changed.
            Boolean holograph = (Boolean)result;

            if (!isCancelled() && holograph) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * One task per cache connection. onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop. The null check in onStart prevents a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver stateReceiver;

    /**
     * Static bridge that lets a holder of this activity pass fetched stream metadata to the
     * private showTrackInfo.
     */
    static void showShoutcastInfo(Audio472459 audio, AudioItem item, ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    static void resetTrackInfoScroll(Audio472459 audio) {
        audio.trackScrollReset();
    }

    /**
     * Static bridges that let other classes clear the pending fetch state on this activity.
     */
    static void clearTrackInfoTask(Audio472459 audio) {
        audio.pendingTask = null;
    }

    static void clearPendingItem(Audio472459 audio) {
        audio.pendingItem = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the audio_main layout, which holds the music_controls stub and the recycler used in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On return to an expandable playlist, the manager's recorded status decides what to do.
     * EXPANDED re-runs the expansion from the resource arrays. SAVED reloads the saved file with a
     * maximum age of one day. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio472459_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, passed as the MAX_AGE_MILLISECS extra
                // by loadPlaylist.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio472459_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The stub swaps itself for the music_controls layout. Setting NO_ID as the inflated id
        // leaves the inflated root's own id untouched. If nothing is produced, the stub is hidden
        // instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them often. The other four buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create recycler view for track list
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip relayout of its parent
        // when rows change.
        trackList.setHasFixedSize(true);

        listLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayout);

        // Looked up once, so a value kept in the field is reused.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean showTrackInfo = false;

        // Restoring state also decides showTrackInfo. A restored pendingItem means a fetch was in
        // progress, so the code below treats the info dialog as active even if it was not yet
        // showing.
        if (state != null) {
            showTrackInfo = state.getBoolean(TRACK_INFO_SHOWING_KEY);
            showingTrackInfo = showTrackInfo;

            lastBadHtml = state.getString(LAST_HTML_KEY);

            pendingItem = (AudioItem)state.getParcelable(ITEM_KEY);
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = state.getString(STATUS_TEXT_KEY);
            // The restored status line is shown at once, before any service connection can supply
            // a now-playing text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = state.getBoolean(TRACK_LIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which means there is no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayOnLoad = false;

        // Only when the manager is neither loading nor expanding does onCreate choose a source. If
        // it is busy, the result will arrive as a broadcast and a second request is not issued.
        if (!Audio472459_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_13,
                com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_11);

            if (playlistExpandable) {
                needRefreshAction = true;

                long millisecs = DateUtils.DAY_IN_MILLIS;

                // With the info dialog active or a fetch pending, the load request passes a
                // maximum age of 0 instead of one day.
                if (showingTrackInfo || showTrackInfo) {
                    millisecs = 0;
                }

                loadPlaylist(millisecs);
            } else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, applies the persisted shuffle and repeat modes, stamps the owner class,
                // and shows it at once through refreshTrackList.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

                expander.name =
                    "Audio472459/playlist_900219_503402_472459";

                Playlist.PlaylistBuilder loaded = expander.fromResources(
                    this,
                    com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_11,
                    com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_12,
                    com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_10,
                    com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_13
                );

                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.order = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();

                playlist = loaded.build();

                refreshTrackList();
            }
        } else {
            // On a fresh launch expandability is computed again. After a restore the saved
            // playlistExpandable and needRefreshAction values are kept.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_13,
                    com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_11
                );

                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the spinner is requested. Because the menu usually
            // does not exist yet, updateRefreshAction just records startProgressWhenReady.
            if (Audio472459_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in rotation. It stays -1 if no display is
        // available.
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colours from the toolbar theme instead of using a
        // supplied swatch colour.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the managed dialogs. Id 2 is the track-info dialog and id 3 is the indeterminate
     * progress dialog shown while details are fetched. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // treated as showing when instance state is saved or restored.
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(
                    this.getString(R.string.getting_track_info)
                );

                progress.setIndeterminate(true);

                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the running fetch and forgets
                            // the item. removeDialog discards the managed dialog so the next
                            // showDialog(3) creates a fresh one. Nothing happens if no task is
                            // pending.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The system calls this each time a managed dialog is shown. For id 2 it fills the fields from
     * the trackInfo strings. For id 3 it starts the fetch that will later open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // A dialog that is no longer marked as showing is left untouched.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }

            final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                String text = trackInfoTitle;

                // A missing or empty title is replaced by the track_has_no_title string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.track_has_no_title);
                }

                title.setText(text);
            }

            // Each optional section (artist, album, year, ShoutcastInfo text, description) follows
            // the same rule. Its heading, divider line and text are made visible together when the
            // text is non-empty and are all set to GONE otherwise, so no empty heading remains.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // trackInfoShoutcast holds the multi-line status block built by showTrackInfo for live
            // items. It is empty for other items.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollview != null) {
                        // Posted so the scroll runs after the ScrollView has laid out the new
                        // description. trackInfoScrollY is 0 for new info and holds the saved
                        // offset after a rotation.
                        scrollview.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // There is no item to fetch, for example after a cancel raced with a restore. An error
            // runnable is posted instead of starting a task.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Audio472459ShowTrackInfoError(this));
                }

                return;
            }

            final AudioItem item = pendingItem;

            // Live streams fetch their page unless the uri equals lastBadHtml. In that case dialog
            // 2 opens immediately with ShoutcastInfo.empty(), which leaves the status block empty.
            if (item.trackType.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;

                    Audio472459ShoutcastListener callback = new Audio472459ShoutcastListener(this, item);
                    HtmlFetchTask task = new HtmlFetchTask(callback);

                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                // Non-live items go through AssetInfoTask for bundled assets or WebTrackInfoTask
                // for other uris. Both report back through the same Audio472459TrackInfoListener.
                pendingItem = item;

                Audio472459TrackInfoListener callback = new Audio472459TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);

                    pendingTask = task;

                    try {
                        String filename = item.uri;
                        // Assets live under the playlist's folder when one is set. For example,
                        // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
                        // folder opens "a.mp3" as is.
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        task.execute(
                            getAssets().openFd(
                                filename
                            )
                        );
                    } catch (IOException e) {
                        // The asset could not be opened. Pending state is cleared so dialog 3's
                        // cancel handler does nothing, and Audio472459ShowItemInfo is posted with
                        // the item.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(
                                new Audio472459ShowItemInfo(this, item)
                            );
                        }
                    }
                } else {
                    WebTrackInfoTask task = new WebTrackInfoTask(callback);

                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * The request code is the context menu group id that asked for storage access, so codes 1, 2
     * and 3 map to ringtone, notification and alarm. The pending index is used only when the first
     * result is PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
            case CONTEXT_MENU_NOTIFICATION_SOUND:
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    int type;

                    switch (requestCode) {
                        default:
                        case CONTEXT_MENU_RINGTONE:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case CONTEXT_MENU_NOTIFICATION_SOUND:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case CONTEXT_MENU_ALARM_SOUND:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }

                    setSystemSound(trackIndex, type);
                }

                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults
                );

                break;
        }

        // The pending request is forgotten after every result, granted or not, so a later
        // unrelated result cannot reuse a stale track index.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called on return from the system write-settings screen. If permission now holds, the same
     * request continues to the storage-permission step with the remembered type and index.
     * Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings) {
                if (permissionRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        setAudioWithPermission(permissionRequestCode,
                                pendingTrackIndex);
                    }
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Mirrors the restore block in onCreate, key for key. The scroll offset is read from the live
     * dialog only while it is showing. Otherwise the last stored value in trackInfoScrollY is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable(ITEM_KEY, pendingItem);
        }

        state.putString(LAST_HTML_KEY, lastBadHtml);
        state.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        state.putBoolean(TRACK_LIST_IS_EXPANDABLE_KEY, playlistExpandable);

        state.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * The share entry is kept as an always-visible icon unless showShareAction is false. The
     * refresh entry is removed unless needRefreshAction is set. A spinner requested before the
     * menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Captured here because the menu item only exists after inflation. updateRefreshAction
            // and stopProgressIndicator act on this reference.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens. A repeat
     * mode with no case, or no stored mode, leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);

        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();

            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(
                    (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);

        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index in the activity's own preferences. refreshTrackList later
     * scrolls back to "listIndex".
     */
    private void saveListState() {
        if (listLayout != null) {
            int listIndex = listLayout.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name()
                        );

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this activity, whatever its playback
     * state. Paused or stopped still counts. It is false when the service or the playlist is
     * missing.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaylistPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return isPlaylistPlaying;
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause, so that refreshTrackList can restore it
        // after the activity is recreated.
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the blinking stopped before the base teardown. The service
        // reference is dropped here, while unbinding itself happens in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        resetBlink();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the player and cache services, registers the three local receivers, and refreshes the
     * controls. Every step is guarded by a flag or a null field, so a repeated onStart without an
     * onStop does nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && !bindRequested) {
            bindRequested = true;

            // The player service is bound with the START action and player type 0 in the extras.
            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent intent = new Intent(
                "com.nordeto.jayztopofsong.audio.action.START", null,
                this, AudioService.class
            );

            intent.putExtra(
                "com.nordeto.jayztopofsong.extra.PLAYER_TYPE",
                0
            );

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The return value becomes cacheBound, so a refused bind leaves the flag false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (stateReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and errors are
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.nordeto.jayztopofsong.broadcast.STATE_CHANGED");

            filter.addAction("com.nordeto.jayztopofsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nordeto.jayztopofsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.nordeto.jayztopofsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.nordeto.jayztopofsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nordeto.jayztopofsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {

                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Manager outcomes are loaded, not loaded, saved, expanded and error, each handled in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                "com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once. Until onServiceConnected runs, this uses whatever
        // audioService was last assigned.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its file on every stop, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio472459_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind request is outstanding, so a connection that never
        // completed is not left behind.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);

            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updatePlaybackUi look them up again. It
        // also makes a still-posted progressUpdater return early.
        trackTitleView = null;

        progressBar = null;

        stopProgressIndicator();
    }

    /**
     * The playlist itself is handed to the manager through the static setCurrentPlaylist, not
     * through the intent. The intent carries only the SAVE action and PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.action.SAVE", null,
                this, Audio472459_PlaylistManager.class);
        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the spinner now if the menu item exists. Otherwise it sets startProgressWhenReady so
     * that onCreateOptionsMenu calls this again. For example, a call from onCreate leaves the flag
     * true, and the later menu creation sets the spinner and clears the flag.
     */
    private void updateRefreshAction() {
        boolean needUpdate = true;

        if (refreshItem != null) {
            needUpdate = false;
            refreshItem.setActionView(R.layout.refresh_progress);
        }

        startProgressWhenReady = needUpdate;
    }

    /**
     * Removes the spinner action view and clears the deferred request, so a menu created later
     * will not show a spinner.
     */
    private void stopProgressIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Items that are handled return true. The shuffle entries leave handled false, so after
     * changing the mode they still reach the base class. The repeat entries count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(
                    this, R.string.no_current_track, Toast.LENGTH_LONG
                ).show();

                handled = true;

                break;
            case R.id.refresh:
                // Refresh saves the list position, starts a new expansion from the resource arrays
                // and shows the spinner. The result arrives as PLAYLIST_EXPANDED.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);

                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                    // The share text prefers the service's now-playing text, unless it is the
                    // no_track placeholder, followed by a space and the current item's uri when it
                    // has a web uri. Failing that, it uses describeTrack of the playlist's current
                    // item. The last fallback is listening_to with the app name.
                    String description = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();

                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem current = audioService.getCurrentItem();

                        if (current != null && current.hasWebUri()) {
                            if (description.length() > 0) {
                                description = description + " ";
                            }

                            description = description + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }

                    if (description.length() == 0) {
                        description = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameResId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(intent);
                    handled = true;
                    break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Applies the order to both the activity's playlist and the service's playlist, then updates
     * the indicator, persists PLAYLIST_MODE and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String text) {
        if (playlist != null) {
            playlist.order = order;

            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = order;

            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // Our playlist was just shuffled above. The service's list is shuffled on its own
                // only when it does not share that order with ours.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shuffle on is tinted with primaryColor. Sequential, or any other order, resets the shuffle
     * icon and is tinted with secondaryColor to look switched off.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        int color = primaryColor;
        int res = R.drawable.ic_shuffle_black_24dp;

        switch (order) {
            case SHUFFLE:
                color = primaryColor;
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(res));
                color = secondaryColor;
                break;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK gets the repeat-one icon. OFF and the default case get the plain icon in
     * secondaryColor. ONE_TRACK and ALL_TRACKS end up in primaryColor because the final
     * setColorFilter call overrides any earlier tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view == null) {
            return;
        }

        int color = primaryColor;

        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
        }

        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and to the playlist, then updates the indicator and persists
     * REPEAT_MODE, so getRepeatMode reads the new value back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Enum valueOf either returns a constant or throws
     * for an unknown stored name, so mode is null, and the playlist or service fallback is used,
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Works like getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the
     * playlist's or service's order as the fallback when no preferences object is available.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            } else if (audioService != null) {
                return audioService.getOrder();
            }

            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the getPreferences
     * file that saveListState and refreshTrackList use for list position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.nordeto.jayztopofsong.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The adapter is created on the first call and later only re-pointed at the current playlist.
     * The saved scroll position is then restored, and any pending auto-play runs when the service
     * is ready for it.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio472459);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (listLayout != null) {
                listLayout.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // An auto-play request starts only when the service is stopped, or paused on another
        // playlist. Either way the request is consumed. For example, with autoPlayTrack 3 and a
        // stopped service, track 3 plays and autoPlayTrack becomes -1.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (autoPlayOnLoad) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {

            // No pending request, so the method returns without touching autoPlayOnLoad.
            return;
        }

        autoPlayOnLoad = false;
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions come from rows that no longer map to an item and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current, gives the playlist to the service and sends a PLAY intent
     * with the index. If the service is not bound, the play intent itself is used to bind it.
     * Nothing is sent when the adapter has no item at the position or no service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so the next setTrackTitle looks up the title view again.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play resumes at the playlist's current index, or 0 without a playlist. Prev and next go
        // to the service only when it holds this playlist. Otherwise they just move this
        // playlist's current index and redraw the rows, without starting playback.
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    intent.putExtra(
                        "com.nordeto.jayztopofsong.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0
                    );

                    intent.putExtra(
                        "com.nordeto.jayztopofsong.extra.PLAYER_TYPE",
                        0
                    );

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(
                        Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(
                        Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Context menu group ids. The item id of each entry carries the row position. Ids 1 to 3 also
     * serve as permission request codes, which onRequestPermissionsResult maps back to ringtone,
     * notification and alarm.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * The sound type and row waiting for permission, held across the write-settings and storage
     * permission dialogs. -1 means nothing is pending, and every exit path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds a row's context menu only for a valid index. The header is the item's title with a
     * track-info entry, or a generic title when the item is null. The sound and share entries
     * follow their show flags.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        boolean showContextMenu = playlist.isValidIndex(position);

        if (showContextMenu) {
            AudioItem item = null;

            if (playlist != null) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report a phone type.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for playback and cache actions, handled in onContextItemSelected alongside the
     * track menu entries.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
    private static final int CONTEXT_MENU_PRELOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;

    /**
     * The row position comes from the item id and the action from the group id. Unknown groups, or
     * a position of -1, fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            boolean trackAnalytics = false;
            boolean handled = true;

            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (showRingtoneMenu) {
                        // Setting a system sound needs two grants in turn. First write-settings,
                        // requested through the system settings screen and checked in
                        // onActivityResult, then storage, requested in setAudioWithPermission.
                        if (canWriteSettings()) {
                            setAudioWithPermission(
                                CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTEXT_MENU_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(
                                CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(
                                CONTEXT_MENU_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTEXT_MENU_ALARM_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (showShareMenu) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem dataItem = playlist.getItem(position);

                            if (dataItem != null) {
                                String title = describeTrack(dataItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem dataItem = playlist.getItem(position);

                        if (dataItem != null) {
                            boolean isLive = dataItem.trackType.isLiveStream();
                            // Storing the item before showDialog(3) lets onPrepareDialog pick it
                            // up and start the matching fetch task.
                            pendingItem = dataItem;
                            showDialog(3);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_RESUME:
                    playTrack(position);

                    trackAnalytics = true;

                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the row is the current track of the service's
                    // own playlist. Any other row is ignored.
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Reset rewinds the service when the row is current, and clears the item's saved
                // progress in the cache service. The rows are redrawn when either happened.
                case CONTEXT_MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                    playlist.getItemId(position), 0
                                );
                            }

                            wasPlaying = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                playlist.getItemId(position), 0
                            );

                            wasPlaying = true;
                        }

                        if (wasPlaying) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case CONTEXT_MENU_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem dataItem = playlist.getItem(position);

                        if (dataItem != null) {
                            // With the cache service bound the file is deleted directly. Otherwise
                            // a DELETE intent with FROM_URI asks the service to do it.
                            if (cacheService != null) {
                                cacheService.deleteFile(dataItem.uri);
                            } else {
                                //if cacheService is not available then manually delete item.
                                Intent cacheIntent = new Intent(
                                    "com.nordeto.jayztopofsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", dataItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PRELOAD:
                    if (playlist != null) {
                        AudioItem dataItem = playlist.getItem(position);

                        // Preload applies only to cacheable, non-live items. It downloads the file
                        // and starts playback when the download finishes.
                        if (dataItem != null && dataItem.isCacheable() && !dataItem.trackType.isLiveStream()) {
                            // Two separate RequestCodes.next() values are used, so the play
                            // PendingIntent and the load PendingIntent have different request
                            // codes and one does not replace the other.
                            int requestCode = RequestCodes.next();
                            String title = dataItem.title;

                            Intent intent = new Intent(
                                "com.nordeto.jayztopofsong.audio.action.PLAY",
                                null, this, AudioService.class);
                            intent.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", position);
                            intent.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            intent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio472459_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.nordeto.jayztopofsong.extra.TITLE", title);
                            }

                            // The nested load intent lets the service reload this playlist from
                            // PLAYLIST_FILENAME when it handles the deferred play.
                            Intent loadIntent = Audio472459_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);
                            intent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(
                                this, requestCode, intent, 0);

                            if (pending != null) {
                                if (cacheService != null) {
                                    // The bound cache service gets the download together with the
                                    // play PendingIntent. Without a binding, the same request is
                                    // sent as a DOWNLOAD intent with AUTOPLAY true.
                                    cacheService.downloadFile(
                                        dataItem.uri,
                                        false,
                                        true,
                                        pending
                                    );
                                } else {
                                    //if cacheService is not available then queue item.
                                    Intent cacheIntent = new Intent(
                                        "com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", dataItem.uri);
                                    cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY_INTENT", pending);
                                    startService(cacheIntent);
                                }

                                trackAnalytics = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem dataItem = playlist.getItem(position);

                        // A plain download, without auto-play, also applies only to cacheable,
                        // non-live items.
                        if (dataItem != null && dataItem.isCacheable() && !dataItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(dataItem.uri);
                            } else {
                                //if cacheService is not available then queue the download manually.
                                Intent intent = new Intent(
                                        "com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", dataItem.uri);
                                intent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem dataItem = playlist.getItem(position);

                        if (dataItem != null) {
                            cacheService.cancelDownload(dataItem.uri);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }

            if (trackAnalytics) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            if (handled) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds a share line. For example, title "Song", album "LP", no artist and year "1999" give
     * "Song (LP, 1999)", then a space and the uri when the item has a web uri, all wrapped in
     * listening_to. With no title, the uri alone is used. An empty result is returned unwrapped.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String metaTitle = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    metaTitle = metaTitle + " (";

                    if (hasAlbum) {
                        metaTitle = metaTitle + album;
                        if (hasArtist) {
                            metaTitle = metaTitle + ", " + artist;
                        }
                        if (hasYear) {
                            metaTitle = metaTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        metaTitle = metaTitle + artist;
                        if (hasYear) {
                            metaTitle = metaTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        metaTitle = metaTitle + year;
                    }

                    metaTitle = metaTitle + ")";
                }

                if (item.hasWebUri()) {
                    String urlTitle = item.uri;

                    if (metaTitle.length() > 0) {
                        metaTitle += " ";
                    }

                    metaTitle = metaTitle + urlTitle;
                }

                result = metaTitle;
            } else {
                String urlTitle = item.uri;

                if (urlTitle != null && urlTitle.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472459_activity_title);
    }

    /**
     * Remembers the request, then checks storage permission. If it is missing, the rationale
     * dialog appears first when the platform asks for one, and the request uses the sound type as
     * its code. If it is already held, the sound is set at once and the pending request is
     * cleared.
     */
    private void setAudioWithPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio472459.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setSystemSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. Otherwise it is false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.nordeto.jayztopofsong.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * persisted modes, merge it with the service and redraw. NOT_LOADED starts an expansion. An
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

             boolean playlistChanged = false;

            if ("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service should switch to the new list only when it has no playlist, or holds
                // the same playlist as this activity's list before replacement.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(
                            playlist)) {
                        playlistChanged = true;
                    }

                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio472459_PlaylistManager.getCurrentPlaylist();


                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    mergePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved right away with its merged current index and state.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(
                            playlist);

                        audioService.pendingSeekPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, whose result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(
                            playlist)) {
                        playlistChanged = true;
                    }

                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio472459_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(
                                playlist);

                        audioService.pendingSeekPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopProgressIndicator();
            } else if ("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.nordeto.jayztopofsong.Audio472459.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.STATUS");

                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();

                        break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:

                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position into a freshly loaded list. It is called with the playlist
     * field already set to loaded. A service playlist that is a different playlist returns early
     * and keeps its own list.
     */
    private void mergePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item equals the service's current
                    // item. Otherwise the current item is searched in loaded, first by item and
                    // then by uri. For example, with index 4 stale and the current item found at
                    // 6, loaded gets index 6.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = loaded.indexOf(current);

                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state, so the rows can show the
                // right status once the service holds it.
                loaded.playerState = audioService.getState();
            }

            // Reached when the service has no playlist, an equal one, or the same playlist. In
            // each case loaded replaces it and the seek position is reset to 0.
            audioService.setPlaylist(loaded);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Resolves the cache file path through the service. It is false when the service is unbound or
     * the key is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME no older than the given age. The outcome arrives
     * as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.nordeto.jayztopofsong.Audio472459.PlaylistManager.action.LOAD",
            null, this, Audio472459_PlaylistManager.class
        );

        intent.putExtra(
            "com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
        );

        intent.putExtra(
            "com.nordeto.jayztopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs
        );

        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        // -1 means no swatch colour. Then only the theme colours are reapplied, and the controls
        // keep their background.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(primaryColor);
    }

    /**
     * Looks up the view lazily and caches it. The text is dropped when the view does not exist.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Milliseconds in, label out, through TimeFormatter. The literal fallbacks elsewhere use the
     * form "0:00".
     */
    private String formatTimeLabel(int milliseconds) {
        return TimeFormatter.formatTime(milliseconds);
    }

    /**
     * Does nothing when the time view was never found. Otherwise it stops the blink and leaves the
     * label visible, whatever phase the blink was in.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the bound service holds this activity's playlist, so
     * events for another playlist never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.nordeto.jayztopofsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int position = intent.getIntExtra("com.nordeto.jayztopofsong.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);

                    setCurrentTime(formatTimeLabel(position));
                }
            } else if ("com.nordeto.jayztopofsong.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.nordeto.jayztopofsong.extra.STATE");

                // The STATE extra must name a PlaybackState constant. Stopped and Preparing zero
                // the bar and time. Playing refreshes everything and restarts the poll. Paused
                // starts the blink. After any state the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                            !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.nordeto.jayztopofsong.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.nordeto.jayztopofsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                    "com.nordeto.jayztopofsong.extra.NOW_PLAYING_TEXT"
                );

                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the service is stopped is blanked unless the title already shows the
                // placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                !statusText.equals(
                                    getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.nordeto.jayztopofsong.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.nordeto.jayztopofsong.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
         }
    }

    /**
     * statusText is updated even when no title view exists yet, so the text survives into instance
     * state and reappears on restore.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing this activity's
     * playlist, and play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again on every call because onStop nulls it. Without a service, or
     * with the service on another playlist, the controls are reset to the empty state. Otherwise
     * they are filled from the service and the poll is restarted.
     */
    private void updatePlaybackUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistPlaying()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            // Make sure we don't display the now playing
            // icon/text for a non-existent playing track in our list.
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            progressBar.setEnabled(true);

            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, no text is set, or it shows
                // the placeholder, so an error or status text already shown is kept.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String time = null;
                int progress = audioService.getPosition();

                if (progress != -1) {
                    progressBar.setProgress(progress);
                    time = formatTimeLabel(progress);
                } else {
                    progressBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTime(time);

                progress = audioService.getDuration();
                if (progress != -1) {
                    time = formatTimeLabel(progress);
                } else {
                    time = "0:00";
                }

                setTotalTime(time);

                if (audioService.isPlaying()) {
                    // Starts the one-second poll, which ends by itself once the service stops
                    // playing.
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

                progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only when the service holds this playlist.
                            // The time label follows the drag in every case where a service
                            // exists.
                            if (fromUser) {
                                if (audioService == null) {
                                    return;
                                }

                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(formatTimeLabel(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    }
                );


            // Reached only in the branch where audioService is non-null and holds this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by which. Dismissal without
     * a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Opens the system write-settings screen for this package. The answer arrives in
     * onActivityResult with ACTION_MANAGE_WRITE_SETTINGS. Declining or cancelling the prompt
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );

                            intent.setData(
                                Uri.parse("package:com.nordeto.jayztopofsong")
                            );

                            startActivityForResult(
                                intent,
                                ACTION_MANAGE_WRITE_SETTINGS
                            );

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Builds an empty placeholder playlist with the name, modes and owner, and hands it to the
     * manager through setCurrentPlaylist. The intent carries the four resource array ids and the
     * save file. SAVE_AFTER_EXPANDING makes the manager write the result, which then arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.nordeto.jayztopofsong.Audio472459.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio472459_PlaylistManager.class
        );

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

        expander.name =
            "Audio472459/playlist_900219_503402_472459";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio472459_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.nordeto.jayztopofsong.PlaylistManager.extra.FILES_RES_ID",
            com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_11
        );
        intent.putExtra(
            "com.nordeto.jayztopofsong.PlaylistManager.extra.TITLES_RES_ID",
            com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_12
        );
        intent.putExtra(
            "com.nordeto.jayztopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_10
        );
        intent.putExtra(
            "com.nordeto.jayztopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.nordeto.jayztopofsong.R.array.APKTOOL_DUMMY_13
        );

        intent.putExtra(
            "com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
        );

        intent.putExtra(
            "com.nordeto.jayztopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // stopProgressIndicator.
        updateRefreshAction();
    }

    /**
     * Below API 23 (M) there is no write-settings grant to ask for, so the answer is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            android.provider.Settings.System.canWrite(this);
    }

    /**
     * A null uri counts as not new, so no fetch starts for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog work through handler so it
     * runs on the main thread. Progress dialog 3 is removed and dialog 2 opens with the new texts.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String sc = "";
                    // Identity comparison with ShoutcastInfo.empty(), so only that shared empty
                    // instance or null skips the status block.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. For example, item
                        // "Radio" and song "Tune" give "Radio", the separator twice, then "Tune".
                        String title = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        trackInfoTitle = title;

                        // Five lines are built: online or offline (status non-zero means online),
                        // current over capacity listeners, peak, maximum and bitrate.
                        sc = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerCapacity) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = sc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item always opens at the top of the description.
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before starting SetRingtoneService with the item, folder and type, it checks in order that
     * external storage is mounted, the index is valid, the item is not a live stream, and a
     * ringtone is only set on a phone-capable device. Each failed check shows its own toast.
     */
    private void setSystemSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)
                ),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (!playlist.isValidIndex(index)) {
                item = null;
            } else {
                item = playlist.getItem(index);
            }

            if (item != null) {
                boolean isLive = item.trackType.isLiveStream();
                if (isLive) {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                        "com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted. Any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int label = -1;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(label);
    }

    /**
     * Given -1, the primary colour is derived from the toolbar theme's text colour. The secondary
     * colour is derived from the primary one. Primary tints the transport buttons, title and
     * times, and secondary tints the shuffle and repeat indicators until the update methods retint
     * them by mode.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;

        int resId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);

        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, resId), this.primaryColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    /**
     * The single file the manager loads, saves and expands into for this activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio472459_playlist.json";

    /**
     * Request code for the write-settings screen, kept apart from the context menu codes 1 to 3
     * that onRequestPermissionsResult uses.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
