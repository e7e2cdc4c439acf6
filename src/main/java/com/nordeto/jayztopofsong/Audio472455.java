/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound playback service and a
 * bound cache service from it. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters.
 * Bindings and receivers therefore exist only between those two calls. The playlist is built
 * straight from resource arrays, or, when it is expandable, it arrives from a playlist manager
 * service whose load and expand broadcasts replace the playlist field and hand it to the playback
 * service. Shuffle and repeat modes are stored in shared preferences and copied into the
 * activity's playlist, the service's playlist and the indicator icons. Long-press menus route
 * ringtone, cache, share and track-info actions through permission prompts and dialogs 2 and 3.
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
import android.content.res.AssetFileDescriptor;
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
import android.provider.Settings;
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
 * Listens to clicks on the player controls and to the adapter's row-tap and row-menu callbacks, so
 * every user action on the screen arrives through methods of this class.
 */
public class Audio472455 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabledByDefault = true;

    /**
     * One checker is shared by every instance because the field is static; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker =
            new AndromoActivity.ParentReachabilityChecker();

    /**
     * The last text put in the track title, kept even when the view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * The trackInfo fields hold what the track info dialog (id 2) displays. showTrackInfo fills
     * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
     * copies them into the view.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * under "GettingTrackInfo", and a non-null value on restore counts as an open dialog in
     * onCreate.
     */
    AudioItem pendingItem;

    /**
     * The background task fetching track info for pendingItem. It is cancelled by onDestroy and by
     * cancelling the progress dialog.
     */
    TrackInfoTask pendingTask;

    /**
     * A URI that isNewLastBad compares against: a live stream whose URI equals it gets no fetch
     * and is shown with empty stream info. The field is volatile, so a write made on one thread is
     * seen by reads on any other.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through the playlist manager service (load, expand, save)
     * instead of being built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to choose how old a saved playlist may be when loading.
     */
    boolean showingTrackInfo;

    // The index of the track to auto-play when the activity opens, or -1 if autoplay is off.
    private int autoPlayTrack = -1;

    // True if the first track should be played once the service and the playlist are ready.
    private boolean autoPlayPending;

    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * then applies it to the refresh item. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshShowing;

    /**
     * Whether the refresh item stays in the options menu. It is only true for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * The refresh item found in the inflated menu, or null when there is no menu yet or the item
     * was removed.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Obtained from the binder's serviceRef when the playback service connects. It stays null
     * until then and is cleared in onDestroy, so every use checks for null.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. When it is null, the menu actions fall back to sending
     * intents to the cache service.
     */
    private AudioCacheService audioCacheService;

    private PlaylistLoader cacheHelper;

    /**
     * serviceStarting marks that a bind was requested and serviceBound that the connection
     * arrived. onStop unbinds when either flag is set, so a bind that is still pending is released
     * as well.
     */
    private boolean serviceBound = false;

    private boolean serviceStarting = false;

    /**
     * Takes the result of bindService in onStart and is set true again on connection. A failed
     * bind leaves it false, and the next onStart then retries.
     */
    private boolean cacheBound;

    /**
     * The list shown on screen. It can become the same instance as the service's playlist (see
     * onServiceConnected), so order and repeat changes made here then also change the service's
     * list.
     */
    private Playlist playlist;

    /**
     * The view fields from here on are looked up lazily with findViewById. onStop nulls
     * trackTitleView and seekBar so that they are looked up again after a restart.
     */
    private TextView timeCurrentView;

    private TextView timeTotalView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Alternates on each blink tick; true means the next tick shows the current-time text.
     */
    private boolean blinkState = false;

    /**
     * Resource id of the app name, used in share text. -1 means not yet resolved, and onCreate
     * resolves it once.
     */
    int appNameResId = -1;

    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Content view of the track info dialog. onCreateDialog(2) inflates it and onPrepareDialog
     * fills it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text. It is saved with instance state and reapplied after
     * the dialog is laid out.
     */
    int trackInfoScrollY;

    private int lastRotation = -1;

    /**
     * pendingRequestCode and pendingRingtoneType keep a ringtone request alive across the
     * permission dialog or the system settings round trip. -1 in both means no request is pending.
     * The second field holds whatever second argument the request began with, which from the
     * long-press menu is the track position.
     */
    private int pendingRequestCode = -1;

    private int pendingRingtoneType = -1;

    private boolean retainingConfig;

    /**
     * Created when the activity is constructed, so posted work runs on the main thread. It is used
     * to update dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service; audioService is null when that
            // reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Updates the controls at once so that a track already playing shows its position and
            // title.
            refreshPlaybackUi();

            // A service paused on this playlist makes the current time blink, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }

            // Reconciles the two playlists. If the service already holds a non-empty list of the
            // same playlist, the activity adopts the service's instance and points the adapter at
            // it. If the service holds a non-empty list of a different playlist, it is left alone.
            // If the service has no list or an empty one, it receives the activity's list.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Share the service's instance of the same playlist.
                        playlist = serviceList;
                        // Clearing the pending seek and auto-resume keeps the newly paired list
                        // from jumping to a stored position.
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay is consumed here. An explicit index from the launching intent wins:
                // with AutoPlayTrack 3, track 3 plays and the field goes back to -1, so a later
                // reconnect does not replay it. Otherwise a pending autoplay starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn after the service connects because getRepeatMode and
            // getShuffleMode may fall back to the service's modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Each connection names the cache files and starts a fresh CacheSyncTask, which onStop
            // cancels. Reconnecting after a restart therefore runs the sync again.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio472455_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio472455.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * activeColor and inactiveColor are placeholders until applyThemeColors, which onCreate calls,
     * replaces them. The indicator and control tints read them.
     */
    private int inactiveColor = -536870913;

    private int activeColor = -536870913;

    // Blinks the current time while playback is paused.
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reads the service position once a second and posts itself again only while the service
     * reports playing, so the loop ends on its own when playback pauses or stops.
     * refreshPlaybackUi posts the first run. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    private int toolbarColor;

    /**
     * These static helpers act on a given activity instance. showShoutcastInfo forwards to the
     * private showTrackInfo, and the others reset the scroll or clear pendingTask or pendingItem.
     */
    static void showShoutcastInfo(Audio472455 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(Audio472455 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio472455 audio) {
        audio.pendingTask = null;
    }

    static void clearPendingItem(Audio472455 audio) {
        audio.pendingItem = null;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker under the "material"
        // key.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472455_activity_title);
    }

    /**
     * The share item is forced into the action bar with a share icon when shareActionEnabled is
     * set, and removed otherwise. The refresh item is kept only when refreshNeeded is set; it is
     * then stored in refreshMenuItem, and a refresh requested before the menu existed
     * (refreshShowing) is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshShowing) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handled items set result to true. Anything left false, including both shuffle items, is also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        Playlist.PlaylistOrder ordering = null;
        Playlist.RepeatMode repeatMode = null;

        final int itemId = item.getItemId();
        switch (itemId) {
            // This item only ever shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.shuffle_mode_off:
                ordering = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaylistMode(ordering, null);
                break;

            case R.id.shuffle_mode_on:
                ordering = Playlist.PlaylistOrder.SHUFFLE;
                setPlaylistMode(ordering, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist. Without one the item falls through to the
                // superclass unchanged.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.refresh: {
                // Saves the scroll position and playback state before asking the manager to
                // rebuild the playlist from resources, which also starts the refresh spinner.
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();

                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // Share text comes from the service first. For example, now-playing text "Song A"
                // and an item with a web URI give listening_to("Song A") followed by a space and
                // the URI. Without a service track it uses describeTrack of the playlist's current
                // item, and if everything is empty it falls back to listening_to with the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through a service intent carrying the service's own stop
                    // action, not a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Ticks the shuffle and repeat submenu entries to match the stored modes each time the
        // menu is shown. An order other than SEQUENTIAL ticks shuffle-on, and a repeat mode other
        // than ONE_TRACK or ALL_TRACKS ticks off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = null;
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    checkedItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the remembered
        // ringtone request continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant, so the permission counts as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action, as onCreateTrackMenu
        // adds them. An id of -1 is not a track and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // For ringtone, notification and alarm (groups 1 to 3), the group number doubles as
            // the request code. Write-settings access is checked first: if it is missing, the user
            // is sent to grant it, and onActivityResult resumes with the storage permission.
            case 1: // Set Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Set Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Set Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                // Shares describeTrack of the long-pressed item, or the app-name text when the
                // description is empty. A missing playlist or item shows an error toast instead.
                if (shareMenuEnabled) {
                    int errorStringId;

                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String share = describeTrack(audioItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppNameHelper.getAppName(this,
                                        appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            errorStringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Show Track Info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog(3)
                        // starts the actual fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: { // Play & Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Play and cache only applies to cacheable items that are not live streams.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Builds a PendingIntent that later starts AudioService playing this
                        // track. It carries the playlist id, the manager's action prefix, the
                        // title, and a nested PendingIntent that reloads the saved playlist JSON.
                        // Both get fresh request codes from RequestCodes.next(), because
                        // PendingIntent.getService with an equal intent and the same code returns
                        // the existing PendingIntent, whose extras would be reused.
                        final int code = RequestCodes.next();
                        final Playlist cachePlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.nordeto.jayztopofsong.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playIntent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio472455_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.nordeto.jayztopofsong.extra.TITLE", title);
                        }
                        final Intent loadIntent =
                                Audio472455_PlaylistManager.createLoadIntent(this, "Audio472455_playlist.json");
                        playIntent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the download is
                            // sent as an intent with the autoplay flag and the PendingIntent to
                            // fire when it finishes.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                final Intent intent = new Intent(
                                        "com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", true);
                                intent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            final int errorStringId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: // Cache This File
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Download without autoplay: the cache service is called directly if
                        // bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel Download
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 18: // Reset File
                // If the long-pressed track is the current one in the service's playlist, playback
                // seeks to 0 and its stored progress is cleared. For any other track only the
                // stored progress is cleared, which needs the bound cache service. The rows are
                // redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean resetPlayingTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (resetPlayingTrack) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            final String fileName = playlist.getItemId(position);
                            audioCacheService.setProgress(fileName, 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            final String fileName = playlist.getItemId(position);
                            audioCacheService.setProgress(fileName, 0);
                            resetPlayingTrack = true;
                        }
                    }
                    if (resetPlayingTrack) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete File
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Deletes the cached file for the item's URI, directly when the cache service
                    // is bound and otherwise through a DELETE intent.
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.nordeto.jayztopofsong.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the long-pressed track and return without reaching the
            // shared return below.
            case 14:
            case 15:
                playTrackAt(position);

                analyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16: // Pause
                // Pause acts only when the long-pressed track is the one the service is playing
                // from this playlist; long-pressing any other row does nothing.
                if (audioService != null && playlist != null) {
                    boolean tapOnPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (tapOnPlayingTrack) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                // Stop follows the same rule as pause: only the track currently playing from this
                // playlist is affected.
                if (audioService != null && playlist != null) {
                    boolean tapOnPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (tapOnPlayingTrack) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground, so refreshAdapter can scroll back later.
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The guard stops a second bind when onStart runs again before onStop, or while an earlier
        // bind is still connecting.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.nordeto.jayztopofsong.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The bind result is stored directly, so a failed bind leaves cacheBound false and is
            // retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when the field is null. onStop unregisters them and nulls the
        // fields, so each start registers one fresh set and never registers twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.nordeto.jayztopofsong.broadcast.STATE_CHANGED");
            filter.addAction("com.nordeto.jayztopofsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nordeto.jayztopofsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.nordeto.jayztopofsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.nordeto.jayztopofsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create and register a broadcast receiver for ringtones.
        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nordeto.jayztopofsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create and register a broadcast receiver for playlists.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Sets the controls from whatever state is known now; the service connection refreshes
        // them again once the service is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Audio472455_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before unbinding the cache service it reads from.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next setTrackTitle and refreshPlaybackUi look
        // them up again.
        trackTitleView = null;
        seekBar = null;

        // Clears any refresh spinner; the expand that started it may finish while no receiver is
        // registered.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callbacks do not act on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        stopProgressBlink();

        audioService = null;

        super.onDestroy();
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, as on a
        // device without a phone radio, counts as none, which hides the ringtone menu entry and
        // blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        boolean hasPhoneService;
        if (telephonyManager != null) {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhoneService = true;
        }
        return hasPhoneService;
    }

    /**
     * Saves the fetch target, dialog state, track info texts, refresh flags and status text under
     * fixed keys. onCreate reads the same keys back, so the two methods must be changed together.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view here because the field is only
        // updated when state is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshShowing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Restoring is done in onCreate, so nothing extra happens here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. EXPANDED status expands again from
        // resources; SAVED status reloads the saved file, passing one day (86,400,000 ms) as its
        // maximum age.
        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Audio472455_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio472455_activity_title);

        // The controls layout replaces the stub. An inflated id of NO_ID leaves the root view with
        // whatever id its own layout gives it.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton temp = (ImageButton) findViewById(R.id.prev);
        if (temp != null) {
            temp.setOnClickListener(this);
        }

        temp = (ImageButton) findViewById(R.id.next);
        if (temp != null) {
            temp.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view and its layout manager are set up before any playlist is attached;
        // refreshAdapter and savePlaybackState depend on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // Becomes true when a track info dialog or a pending fetch was restored. A dialog in
        // progress then makes the playlist load pass 0 instead of a day as the maximum age.
        boolean anyDialogsShowing = false;

        // Restore instance state from the saved Bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            anyDialogsShowing |= showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            anyDialogsShowing |= pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A saved status text is put straight back into the title view.
                setTrackTitle(statusText);
            }

            refreshShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // A launching intent may ask for a track index to play automatically; -1 means none.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is already loading, no second load is started. A fresh creation still
        // works out whether the playlist is expandable, and if the manager is expanding, the
        // refresh spinner is requested.
        if (Audio472455_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.APKTOOL_DUMMY_b, R.array.APKTOOL_DUMMY_9);
                refreshNeeded = playlistExpandable;
            }

            if (Audio472455_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.APKTOOL_DUMMY_b, R.array.APKTOOL_DUMMY_9);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An expandable playlist is loaded through the manager and will arrive via the
                // PLAYLIST_LOADED broadcast.
                loadPlaylist(showingTrackInfo || anyDialogsShowing ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that is not expandable is built here from the four resource arrays,
                // with the stored order and repeat modes, and the adapter is attached at once.
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Audio472455/playlist_900219_503402_472455";

                final Playlist.PlaylistBuilder resourceBuilder =
                        builder.fromResources(this,
                                R.array.APKTOOL_DUMMY_9,
                                R.array.APKTOOL_DUMMY_a,
                                R.array.APKTOOL_DUMMY_8,
                                R.array.APKTOOL_DUMMY_b);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar color of -1 means none was found, so the controls keep their background. The
        // accent color is still passed on, and -1 there again selects the theme text color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad again once delayed ad loading is allowed.
        AdHelper.loadContentAd(this, adLayout);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.action.SAVE", null,
                this, Audio472455_PlaylistManager.class);
        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", "Audio472455_playlist.json");

        // The playlist is placed in the manager's static slot before the SAVE intent starts the
        // service.
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isNewLastBad(String url) {
        // A null URL gives false, and so does a URL equal to lastBadHtml; any other URL gives
        // true.
        return url != null && !url.equals(lastBadHtml);
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in a named preferences file, separate from the per-activity
        // preferences that hold the scroll position.
        return getSharedPreferences("com.nordeto.jayztopofsong.AudioActivity", MODE_PRIVATE);
    }

    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.action.LOAD", null,
                this, Audio472455_PlaylistManager.class);
        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", "Audio472455_playlist.json");

        // The manager receives the maximum age of a saved playlist it may use.
        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio472455_PlaylistManager.class);

        // The manager gets a playlist with name, modes and owner but no tracks, plus the ids of
        // the file, title, description and track type arrays to fill it from. It is told to save
        // after expanding, so the PLAYLIST_EXPANDED branch does not save again.
        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Audio472455/playlist_900219_503402_472455";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio472455_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.APKTOOL_DUMMY_9);
        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.APKTOOL_DUMMY_a);
        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.APKTOOL_DUMMY_8);
        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.APKTOOL_DUMMY_b);

        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", "Audio472455_playlist.json");

        intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh spinner now, or once the menu exists.
        updateRefreshAction();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first completely visible row is stored, with 0 when no row is fully visible
            // (NO_POSITION). commit writes synchronously, so the value is on disk before the
            // activity goes on.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is known and holds the same playlist as this screen. Service
        // broadcasts and the seek bar are ignored otherwise.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(final String text) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons use the intended text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrent(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void startProgressBlink() {
        // Starts the blink ticks that toggle the current-time text.
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopProgressBlink() {
        // Stops the ticks and restores visibility only once timeCurrentView has been looked up.
        if (progressBlinker != null) {
            if (timeCurrentView != null) {
                progressBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTimeTotal(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void updatePlayPauseButtons(final boolean hide) {
        // The argument is whether the service is playing. The pause button shows only when that is
        // true and the service holds this playlist. For example, a service playing another
        // playlist shows the play button here.
        boolean playing = hide && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call; a layout without one skips all of the
        // playback UI.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service holds this playlist, the bar is enabled, its range becomes the track
        // duration, and the title, current time and total time are filled in. The one-second
        // progress loop is started if the service is playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when nothing meaningful is shown (no view yet, no
                // status, or the no-track text), so an error message from the service stays
                // visible.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                String currentText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentText = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    currentText = "0:00";
                }
                setTimeCurrent(currentText);

                final int duration = audioService.getDuration();
                setTimeTotal(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user move playback, and only when the service holds this
                    // playlist. The time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Without a service on this playlist, every control is reset to its idle state and the
        // rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopProgressBlink();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void playTrackAt(final int itemIndex) {
        // Remember the position of the track.
        if (playlist != null) {
            // The current index is stored first, so it is remembered even when nothing can be
            // played yet.
            playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter. Without an adapter, item or service, nothing is sent
        // to the service.
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist, with its pending seek and auto-resume cleared,
            // before the PLAY intent so the index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setAutoResume(false);

            // Play the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", itemIndex);

            startService(intent);
            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same intent makes
            // onServiceConnected refresh the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and a phone radio unless the type is notification or alarm. Each failed
        // check shows its own toast. On success the item, folder and type go to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            final int errorStringId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    final int errorStringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
            } else {
                final int errorStringId = R.string.error_no_playlist;
                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = 0;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        final int itemId = v.getId();

        if (itemId == R.id.play) {
            // Play hands this playlist to the service and plays the playlist's current index, or
            // index 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int itemIndex = 0;
                if (playlist != null) {
                    itemIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", itemIndex);
                intent.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.prev) {
            // Previous and next go to the service when it holds this playlist. Otherwise only the
            // local cursor moves and the rows are redrawn, with an error toast when there is no
            // playlist.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            Playlist.PlaylistOrder currentMode = getShuffleMode();
            if (currentMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (itemId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();

            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
            // toast at each step.
            switch (currentMode) {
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

                default:
                    break;
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap the playlist, which keeps the existing adapter and its scroll.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio472455);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved in savePlaybackState, or to row 0 when nothing was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay needs both the playlist and the service. It plays only if the service is
            // stopped, or paused on a different playlist, so a track already paused from this list
            // is not restarted. The index is cleared whether it played or not.
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay this returns early; it changes nothing, since
                // autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
        // active, and ALL_TRACKS the plain icon tinted active.
        ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            switch (mode) {
                case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int primaryColor =
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    ib.setColorFilter(primaryColor);
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        // SHUFFLE only changes the tint and keeps whichever shuffle drawable is already set.
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (order) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name, with a default of OFF, is turned back into the enum; valueOf throws if
        // the stored name is unknown. The fallback through the playlist, then the service, then
        // OFF is used only when no preferences object is returned.
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        // Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL as the
        // stored default and the final fallback.
        Playlist.PlaylistOrder order = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(name);
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getOrder();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        // The new mode goes to the service, the playlist, the icon and the preferences, so every
        // reader agrees. Menu callers pass null text and get no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    private void setPlaylistMode(Playlist.PlaylistOrder order, String notificationText) {
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles the activity's list at once.
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same order. It is reshuffled only when it does not already
        // share its ordering with the activity's list, or when there is no activity list.
        final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                boolean different = true;
                if (playlist != null) {
                    different = !serviceList.sharesOrderWith(playlist);
                }
                if (different) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            // With no service list, the loaded list is simply handed over below.
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // If the service list is equal to the activity's list, it is taken over without
                // remapping. A service list from a different playlist returns early, so a track
                // from another playlist keeps playing untouched.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // The current index is remapped when the service's index is -1 or no longer
                    // points at the item it is playing. The playing item is looked up in the
                    // loaded list first by equality, then by URI. For example, if a track was
                    // inserted before it, the playing item found at old index 4 is now found at 5.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areEqual(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedList.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied into the loaded list before the list
                // replaces the service's own.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.pendingSeekPosition = 0;
        }
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each section of the info dialog (artist, album, year, stream info, description) shows
        // its heading, line and text only when its field is non-empty, and hides all three
        // otherwise. A missing title shows the track_has_no_title text.
        if (dialogId == 2) { // Track Info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    final String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling before layout would have no content to scroll to.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            return;
        }

        // Runs each time the progress dialog is shown and starts the matching fetch.
        if (dialogId == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // For a live stream, the page at its URI is fetched unless the URI equals
                // lastBadHtml, in which case the info is shown with empty stream info and no
                // fetch.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewLastBad(audioItem.uri)) {
                        pendingItem = audioItem;
                        final Audio472455ShoutcastListener callback = new Audio472455ShoutcastListener(this, audioItem);
                        final HtmlFetchTask task = new HtmlFetchTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = audioItem;
                final Audio472455TrackInfoListener callback = new Audio472455TrackInfoListener(this, audioItem);

                // An asset is opened under the playlist folder, if one is set: folder "a" and uri
                // "b.mp3" open "a/b.mp3". If it cannot be opened, the pending state is cleared and
                // the basic item info is posted instead.
                if (audioItem.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String fileName = audioItem.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (final IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio472455ShowItemInfo(this, audioItem));
                        }
                    }
                    return;
                }

                // Any other item has its info fetched from its URI by a web task.
                final WebTrackInfoTask task = new WebTrackInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item, an error is posted to the handler instead.
            if (handler != null) {
                handler.post(new Audio472455ShowTrackInfoError(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {
            case 2: { // Track Info
                // The info view is inflated once per dialog creation and kept in trackInfoView so
                // onPrepareDialog can fill it on every showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3: { // Let the user know we're getting track info.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and removes the
                        // dialog, so the next showDialog(3) builds it anew. With no task pending
                        // the dialog just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return pdialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the long-press groups for ringtone, notification and alarm. On
        // a grant, pendingRingtoneType (which holds the track position) is passed as the item
        // index with the matching RingtoneManager type. A denial does nothing, and the pending
        // request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
        // The request is remembered first so the permission callbacks can finish it.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int storagePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains it first. OK
            // requests the permission with the stored code, while Cancel, another button or
            // dismissing drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String permissionRequest = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionRequest, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio472455.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already held, the ringtone is set at once and the pending
            // request is cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        final String permissionRequest = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRequest, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this app's package with
                        // request code 50, which onActivityResult handles. Cancel or dismissing
                        // drops the pending request.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.nordeto.jayztopofsong"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and its which argument tells them apart.
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // -1 picks the text color of the toolbar theme.
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts as the active one and becomes the theme's secondary color when
        // a toolbar theme exists. With -1 and no toolbar theme, activeColor keeps its previous
        // value.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeColor);
        }

        // Play, pause, previous, next, the title and both times use the active color. The
        // indicators start inactive until updateIndicators tints them by mode.
        ImageView temp = (ImageView) findViewById(R.id.play);
        if (temp != null) {
            temp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        temp = (ImageView) findViewById(R.id.pause);
        if (temp != null) {
            temp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        temp = (ImageView) findViewById(R.id.prev);
        if (temp != null) {
            temp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        temp = (ImageView) findViewById(R.id.next);
        if (temp != null) {
            temp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is reused and its text reset, so quick repeated toggles update a
            // single toast instead of creating a new one each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Shows refresh progress on the refresh item, or remembers to do so once the menu exists.
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            // The refresh item's action view becomes the progress layout, and the deferred flag is
            // cleared because it is now applied.
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshShowing = false;
        } else {
            refreshShowing = true;
        }
    }

    private void hideRefreshAction() {
        // Removes the progress view and clears the deferred flag, so a menu created later does not
        // show the spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshShowing = false;
    }

    /**
     * Replaced in onStart with the preference value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Builds share text from a track. Title "Song", artist "A" and album "B" give "Song (A, B)",
     * followed by a space and the URI when the URI is a web address. A track without a title uses
     * its URI alone. The result is wrapped in listening_to, or is empty when there was nothing to
     * describe.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcast) {
        // Pending state is cleared at once, because this can be called from fetch callbacks; the
        // dialog work itself is posted to the main-thread handler.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before showing the info dialog in its place.
                    removeDialog(3);
                    String shoutcastText = "";

                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");

                        // With stream info, the song title goes on its own paragraph under the
                        // item title, for example "Radio", a blank line, then "Track". Status 0
                        // reads as offline, any other status as online, followed by listener
                        // counts and bitrate on separate lines.
                        trackInfoTitle = shoutcast.getSongTitle().length() > 0
                                ? audioItem.title + newline + newline + shoutcast.getSongTitle() : audioItem.title;

                        shoutcastText = getString((shoutcast.status == 0)
                                ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline
                                + getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
                                shoutcast.listenerCapacity) + newline
                                + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;

                    // Artist, album and year are cleared, so their sections stay hidden for this
                    // kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewLastBad(audioItem.uri);
                }
            });
        }
    }

    private boolean cachedFileExists(String path) {
        // True only when the cache service is bound, the path is non-empty, and the path the
        // service maps it to exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Receives updates from the playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // We're not playing a track from this playlist, so ignore this event.
                return;
            }

            if ("com.nordeto.jayztopofsong.broadcast.STATE_CHANGED".equals(action)) {
                final String stateValue =
                        intent.getStringExtra("com.nordeto.jayztopofsong.extra.STATE");
                // The state name is turned back into the enum with valueOf, which throws on a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();

                        // On stop, the title is blanked unless it already shows the no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new track's text and the pause button, and resets
                        // the time before playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        break;

                    case Playing:
                        // Playing redraws the whole playback UI, which also restarts the
                        // one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the row-level play markers match.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.nordeto.jayztopofsong.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A position broadcast moves the bar and the time label directly; a missing
                    // extra means 0.
                    final int amount =
                            intent.getIntExtra("com.nordeto.jayztopofsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(amount);
                    setTimeCurrent(TimeFormatter.formatTime(amount));
                }

            } else if ("com.nordeto.jayztopofsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.nordeto.jayztopofsong.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While the service is stopped, any other
                // text is blanked unless the title already reads no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.nordeto.jayztopofsong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.nordeto.jayztopofsong.broadcast.ERROR".equals(action)) {
                final String error =
                        intent.getStringExtra("com.nordeto.jayztopofsong.extra.ERROR_MESSAGE");
                // Service errors replace the title text.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives updates from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.nordeto.jayztopofsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives updates from the playlist service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided against the old playlist
                // before it is replaced; a service holding no list counts as a match. A match
                // needs a non-null service, so the setPlaylist call below always has one.
                boolean matchingServiceList = false;
                if (audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null) {
                        matchingServiceList = true;
                    } else {
                        matchingServiceList = serviceList.isSamePlaylist(playlist);
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getShuffleMode();

                final Playlist loadedList = Audio472455_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();

                    if (matchingServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }

            } else if ("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be used, it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, except there is no save here (the expand request
                // already asked the manager to save) and the refresh spinner is hidden.
                boolean matchingServiceList = false;
                if (audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null) {
                        matchingServiceList = true;
                    } else {
                        matchingServiceList = serviceList.isSamePlaylist(playlist);
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getShuffleMode();

                final Playlist loadedList = Audio472455_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    if (matchingServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.nordeto.jayztopofsong.Audio472455.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                        intent.getStringExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status name is turned back into the enum with valueOf. Only an expansion
                    // error needs handling, to stop the spinner it started.
                    PlaylistStatus actualStatus = PlaylistStatus.valueOf(status);

                    switch (actualStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Checks the cache service's records for each playlist item against the files on disk and the
     * current playback, off the main thread. It returns whether any record changed, and
     * onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio472455 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // what the main thread may replace or clear meanwhile is read once
            Playlist playlist = activity.playlist;
            // The service is read once here as well, so one pass sees one service.
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = DeviceState.isNetworkAvailable();

                // Without a playback service, only the cached flag is reconciled with disk. A
                // cached item whose file is missing, or whose storage is unavailable, is uncached.
                // A DOWNLOADED but uncached item becomes cached if its file exists, and is reset
                // to NONE otherwise. All other items are skipped.
                if (audioService == null) {
                    final int fileCount = playlist.size();

                    for (int i = 0; i < fileCount && !isCancelled(); ++i) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;

                            if (activity.audioCacheService.containsFile(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(fileName)) {
                                        activity.audioCacheService.setCached(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }

                } else {
                    // With a service, the current track counts only when the service holds this
                    // playlist; otherwise an empty item stands in and matches nothing.
                    boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = currentList ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int fileCount = playlist.size();
                    for (int i = 0; i < fileCount && !isCancelled(); ++i) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;
                            final boolean currentTrackMatch = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.containsFile(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                // The cached flag is reconciled with disk the same way as in the
                                // branch without a service.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(fileName))) {
                                        activity.audioCacheService.setCached(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(fileName)) {
                                        activity.audioCacheService.setCached(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState newState = cacheItem.state;

                                // Queued downloads restart once the network is available, for
                                // cacheable items that are not live streams. An item still marked
                                // PLAYING or STREAMING that is not the current track is set to
                                // STOPPED.
                                if (networkAvailable && newState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING
                                        || newState == CacheItem.CacheState.STREAMING)
                                        && (!currentList || !currentTrackMatch)) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is stamped STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. When it is stopped, continue
                            // leaves the record as it is.
                            if (currentList && currentTrackMatch) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(fileName, newState);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            final Boolean changedResult = (Boolean) result;
            if (!this.isCancelled()) {
                if (changedResult && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onTrackSelected(final int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int index) {
        // Each entry's group id selects the action in onContextItemSelected, and its item id is
        // the track index, which lets that handler find the track. The ringtone entry appears only
        // on devices with a phone radio, and each entry only when its flag is set.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
