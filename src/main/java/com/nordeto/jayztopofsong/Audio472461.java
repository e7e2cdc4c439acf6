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
 * Acts as its own click listener for the control buttons and as the adapter's track-selected and
 * track-menu listener, so every user action in this screen ends up in a method of this class.
 */
public class Audio472461 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_PROGRESS = "StartProgressWhenActionReady";
  private static final String KEY_REFRESH = "NeedRefreshAction";
  private static final String KEY_LIST_INDEX = "listIndex";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * One day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000), passed to the playlist manager as
   * the largest age a saved playlist may have when it is loaded.
   */
  private static final long MAX_CACHE_AGE = 24 * 60 * 60 * 1000;
  private static boolean initialized = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Holds -1 until onCreate resolves it once through AppNameHelper; the share actions use it to
   * build their fallback text.
   */
  int appNameResId = -1;
  /**
   * pendingRequestCode and pendingTrackIndex carry one "set as ringtone, notification or alarm"
   * request across the write-settings screen and the storage permission prompt; -1 in either one
   * means no request is waiting, and each path resets both when it finishes or is declined.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private int toolbarColor;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * ARGB colours with alpha 0xdf over white, used until applyToolbarColors replaces them with
   * theme or toolbar swatch colours; activeColor tints the buttons and time labels, and
   * inactiveColor tints the shuffle and repeat indicators when they are off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
   * soon as bindService is called; onStart checks both so it never binds twice, and onStop unbinds
   * when either one is set, even if the connection never arrived.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These switches decide which entries onCreateTrackMenu adds and which ones
   * onContextItemSelected acts on; shareButtonEnabled also decides whether the share action is
   * pinned to the action bar or dropped from the menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareButtonEnabled = true;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Holds the result of bindService in onStart, so it is true from the moment the bind is
   * accepted, before audioCacheService is set by the connection callback.
   */
  private boolean cacheBound;
  private CacheSyncTask cacheSyncTask;
  /**
   * Read and flipped on each blink tick; because it starts false, the first tick hides the time
   * label and the second shows it again.
   */
  private boolean blinkVisible = false;
  /**
   * Captured once from the default display in onCreate.
   */
  private int displayRotation = -1;
  private View trackInfoView;
  /**
   * Saved and restored with the instance state so the info dialog reopens at the same scroll
   * offset after a configuration change; it is read inside a posted runnable in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text shown in the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
   * them, and they are kept across recreation through the instance state; an empty or null section
   * is hidden.
   */
  String trackInfoTitle,
      trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * The track whose info is being fetched while the progress dialog is up; it is saved as
   * "GettingTrackInfo", so a restore in the middle of a lookup reopens the progress step.
   */
  AudioItem pendingItem;
  /**
   * The running background lookup for track info; cancelling the progress dialog or destroying the
   * activity cancels it and clears this field.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * A live-stream URI compared by isNewBadHtml: when a track's URI equals it, no HTML fetch is
   * started and empty stream info is shown at once. It is declared volatile so a write made on
   * another thread is visible to the main thread.
   */
  volatile String lastBadHtml;
  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1; it is consumed once, by
   * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  /**
   * True when the playlist comes through the playlist manager service (load, expand, save) rather
   * than straight from resource arrays; it is kept in the instance state so a recreated activity
   * keeps the same path.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started once a playlist and the service are both present; onCreate sets
   * it to false.
   */
  private boolean needsReload;
  private boolean retainingInstance;
  /**
   * The refresh action item, or null when the menu has not been created yet or the refresh action
   * was removed; the refresh animation methods depend on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh animation was asked for before the menu existed, so
   * onCreateOptionsMenu can start it; it is saved with the instance state.
   */
  private boolean progressStarted;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action; it is set whenever the playlist
   * is expandable.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private String statusText;
  /**
   * Created as a field initializer, so it is tied to the thread that builds the activity; track
   * info results are posted through it so dialog work runs there.
   */
  private final Handler handler = new Handler();
  /**
   * Runs each time the audio service connects: it takes the service instance, syncs the playlist
   * between the activity and the service, starts any pending auto-play and restores the
   * indicators.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The instance comes from the binder's serviceRef, so it may be null; every later use below
      // checks audioService before calling it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

      serviceBound = true;

      // Refreshed before the playlist sync below so the seek bar, times and title show the
      // service's state right away.
      refreshPlaybackUi();

      isProgressTrackingEnabled();
      // A service paused on this same playlist brings back the blinking time label that marks
      // pause.
      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already plays a non-empty copy of this playlist, the activity adopts
          // the service's instance, so both share the current index, order and player state, and
          // the adapter is pointed at it as well.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;

            audioService.pendingSeekPosition = 0;
            audioService.setAutoResume(isAutoPlayEnabled());
            isAutoPlayEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          // A service with no playlist, or an empty one, receives this activity's playlist
          // instead.
          audioService.setPlaylist(playlist);

          audioService.pendingSeekPosition = 0;
          audioService.setAutoResume(isAutoPlayEnabled());
        }
        isAutoPlayEnabled();

        // A pending auto-play track wins over needsReload; both are cleared after use so a later
        // reconnect doesn't start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsReload = false;
        }
        else if (needsReload) {
          playTrack(0);
          needsReload = false;
        }
      }

      // The indicators follow the stored preferences, not the service, so they match what the user
      // last chose.
      Playlist.PlaylistOrder playlistMode = loadShuffleMode();
      updateShuffleIndicator(playlistMode);
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps pointing at the old instance until
      // onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Runs when the cache service connects: it selects the cache data files and starts a
   * CacheSyncTask that brings each track's cache state in line with the files on storage and with
   * playback.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // init cache
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Audio472461_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity through this field in doInBackground, so it must be set before
      // execute.
      cacheSyncTask.activity = Audio472461.this;
      cacheSyncTask.execute();
      isAutoPlayEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Dropping the cache service connection also clears playlistLoader; audioCacheService itself
      // stays assigned.
      playlistLoader = null;
      isAutoPlayEnabled();
    }
  };
  // toggles the current time label while playback is paused
  private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it is playing, moves the seek bar and the current time
   * label, then posts itself again on the seek bar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the label is reset to "0:00", and the
          // SeekBar clamps the negative progress to its minimum.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          // Rescheduling stops once playback stops or seekBar is null (onStop clears it), which
          // ends the polling loop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          isProgressTrackingEnabled();
        }
      }
    }
  };

  /**
   * Static helpers let other classes of this package reach the activity's package-private track
   * info state through an explicit instance.
   */
  static void showShoutcastInfo(Audio472461 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
    audio.showTrackInfo(item, shoutcastInfo);
  }

  static void resetTrackInfoScroll(Audio472461 audio) {
    audio.trackInfoScrollY = 0;
  }

  static void clearTrackInfoTask(Audio472461 audio) {
    audio.trackInfoLoader = null;
  }

  static void clearPendingItem(Audio472461 audio) {
    audio.pendingItem = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SET_WRITE_PERMISSION_REQUEST_CODE:
        if (canWriteSettings()) {
          // user enabled settings, do pending operation
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setAsWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else {
          // user did not enable settings, reset pending values
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }

        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewID = v.getId();
      if (viewID == R.id.play) {
        // Play hands this activity's playlist to the service before starting it, so the play
        // action always applies to this playlist and starts at its current index, or 0 when there
        // is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.pendingSeekPosition = 0;

          Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          service.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          service.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);

          startService(service);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewID == R.id.pause) {
        if (audioService != null) {
          Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(service);
        }
      }
      else if (viewID == R.id.stop) {
        if (audioService != null) {
          Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(service);
        }
      }
      else if (viewID == R.id.prev) {
        // When the service isn't on this playlist, previous only moves the local current index and
        // redraws the list; nothing starts playing.
        if (isPlaylistActive()) {
          Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(service);
        }
        else {
          if (playlist != null) {
            playlist.previous();

            // update playlist UI
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewID == R.id.next) {
        // Same rule as previous: the service advances only when it plays this playlist; otherwise
        // the local index moves with the MANUAL reason and the list is redrawn.
        if (isPlaylistActive()) {
          Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(service);
        }
        else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            // update playlist UI
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewID == R.id.indicator_shuffle) {
        // The stored mode, not the playlist's own, decides the toggle: SEQUENTIAL becomes SHUFFLE,
        // and any other stored value becomes SEQUENTIAL.
        if (loadShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
          Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SHUFFLE;
          setShuffleMode(order, getString(R.string.audio_shuffle_is_on));
        }
        else {
          Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
          setShuffleMode(order, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewID == R.id.indicator_repeat) {
        // Each click moves the repeat mode one step around the cycle OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, showing a toast that names the new mode.
        Playlist.RepeatMode mode = loadRepeatMode();

        switch (mode) {
          case OFF:
            // change repeat mode
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));

            break;
          case ONE_TRACK:
            // change repeat mode
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));

            break;
          case ALL_TRACKS:
            // change repeat mode
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));

            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();

    if (trackIndex != -1) {
      int groupID = item.getGroupId();
      switch (groupID) {
        case 1:
          // Setting a system sound needs write-settings access first and storage permission
          // second; without write-settings access the user is asked to grant it, and the request
          // is resumed later from onActivityResult.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setAsWithPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
            }
            else {
              requestWriteSettingsAndSet(SET_RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
            }
          }

          return true;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setAsWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
            }
            else {
              requestWriteSettingsAndSet(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
            }
          }

          return true;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setAsWithPermission(SET_ALARM_PERMISSION_REQUEST_CODE, trackIndex);
            }
            else {
              requestWriteSettingsAndSet(SET_ALARM_PERMISSION_REQUEST_CODE, trackIndex);
            }
          }

          return true;
        case 4:
          if (shareMenuEnabled) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem track = playlist.getItem(trackIndex);
              if (track != null) {
                // buildNowPlayingText returns "" for a track with neither a title nor a URI, and
                // then the share text falls back to the app name.
                String nowPlaying = buildNowPlayingText(track);

                String shareText = nowPlaying;
                if (shareText.length() == 0) {
                  String appName = AppNameHelper.getAppName(this, appNameResId);
                  shareText = getString(R.string.listening_to, appName);
                }

                // Share using a share intent
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }

          return true;
        // Track info: the item is parked in pendingItem and the progress dialog is shown;
        // onPrepareDialog for DIALOG_PROGRESS reads pendingItem and starts the matching lookup.
        case 6:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              boolean isLive = audioItem.trackType.isLiveStream();

              pendingItem = audioItem;
              showDialog(DIALOG_PROGRESS);
            }
          }

          return true;
      }

      switch (groupID) {
        // Download then play: a play intent for this track is wrapped in a PendingIntent and
        // handed to the cache service, to be fired once the file is downloaded. Live streams and
        // tracks that cannot be cached are skipped.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from RequestCodes.next(), so a new
              // one is not matched with an earlier one built from a similar intent, which with
              // flags 0 would be reused.
              int downloadID = RequestCodes.next();

              String title = audioItem.title;

              Intent service = new Intent("com.nordeto.jayztopofsong.audio.action.PLAY", null, this, AudioService.class);

              service.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", trackIndex);
              service.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);

              if (playlist != null) service.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_ID", playlist.id);
              service.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_MANAGER_PREFIX", Audio472461_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty()) {
                service.putExtra("com.nordeto.jayztopofsong.extra.TITLE", title);
              }

              // build intent to reload the playlist
              Intent refreshIntent = Audio472461_PlaylistManager.createLoadIntent(this, "Audio472461_playlist.json");
              int requestCode = RequestCodes.next();

              PendingIntent refreshPendingIntent = PendingIntent.getService(this, requestCode, refreshIntent, 0);
              service.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_LOAD_INTENT", refreshPendingIntent);

              // create pending intent to start service playing new track
              PendingIntent playIntent = PendingIntent.getService(this, downloadID, service, 0);
              if (playIntent != null) {
                // A bound cache service is called directly; otherwise the same download is
                // requested with a DOWNLOAD intent carrying the URI and the autoplay
                // PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                }
                else {
                  Intent cacheIntent = new Intent("com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                  cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY_INTENT", playIntent);
                  startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }

          return true;
        // Download only: the same cacheable and not-live checks as above, with AUTOPLAY false and
        // no play intent.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri);
              }
              else {
                Intent service = new Intent("com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                service.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", audioItem.uri);
                service.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", false);
                startService(service);
              }
            }
          }

          return true;
        case 13:
          // Cancelling needs a bound cache service; without one the item is left alone, though the
          // selection still counts as handled.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }

          return true;
        // Groups 14 and 15 fall through into the same block, so playing a track and playing a
        // pre-cached track take the same path.
        case 14:
          // play
        case 15:
          // play pre-cached
        {
          // start playing selected track
          playTrack(trackIndex);

          getEventName();
          getActivityTitleForAnalytics();

          return true;
        }
        case 16:
          // pause
        {
          // pause playing current track if in this playlist
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
              audioService.pendingSeekPosition = 0;
              audioService.setAutoResume(false);

              Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(service);
            }
          }

          return true;
        }
        case 17:
          // stop
        {
          // stop playing current track if in this playlist
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
              audioService.pendingSeekPosition = 0;
              audioService.setAutoResume(false);

              Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(service);
            }
          }

          return true;
        }
        case 18:
          // rewind
        {
          // rewind playing current track if in this playlist
          if (audioService != null && playlist != null) {
            boolean didRewind = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
              audioService.pendingSeekPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String url = playlist.getItemId(trackIndex);
                audioCacheService.setProgress(url, 0);
              }
              didRewind = true;
            }
            else {
              // track is not playing
              if (audioCacheService != null) {
                String url = playlist.getItemId(trackIndex);
                audioCacheService.setProgress(url, 0);
                didRewind = true;
              }
            }

            if (didRewind) {
              // update UI here
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }

          return true;
        }
        case 19:
          // delete from cache
        {
          // delete selected track
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFile(audioItem.uri);
              }
              else {
                Intent service = new Intent("com.nordeto.jayztopofsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                service.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", audioItem.uri);
                startService(service);
              }
            }
          }

          return true;
        }
        default:
      }
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio472461_activity_title);

    // The music controls come from a ViewStub; NO_ID as inflated id lets the inflated layout keep
    // its own root id, and the stub is hidden if nothing was inflated.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton buttonRandom = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (buttonRandom != null) {
      buttonRandom.setOnClickListener(this);
    }

    ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (buttonRepeat != null) {
      buttonRepeat.setOnClickListener(this);
    }

    // The recycler view is used without a null check here and in later adapter calls, so the
    // layout set by setContentView must contain it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) appNameResId = AppNameHelper.getAppNameResId(this);

    // true when restoring an open or pending track info dialog
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // restoringTrackInfo is true when the info dialog was open, or when a lookup was running (a
      // saved pendingItem), and it forces a fresh playlist load further down.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // The keys read here must match those written in onSaveInstanceState, including
      // "LastBad7Html" as spelled.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      // A restored status text is shown at once so the title doesn't flash the placeholder before
      // the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressStarted = savedInstanceState.getBoolean(KEY_PROGRESS);
      needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH);

      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    }
    else {
      restoringTrackInfo = false;
    }

    // get settings from extras
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    needsReload = false;

    // When the playlist manager isn't already loading or expanding, this activity decides where
    // the playlist comes from; otherwise it waits for the manager's broadcast.
    if (!Audio472461_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.APKTOOL_DUMMY_17, R.array.APKTOOL_DUMMY_15);

      if (playlistExpandable) {
        needRefreshAction = true;

        // Example: with no track info on screen the saved playlist may be up to 86,400,000 ms old;
        // with the info dialog open or restoring, maxAge is 0, so any saved copy is too old.
        boolean clearCache = showingTrackInfo || restoringTrackInfo;

        long maxAge = MAX_CACHE_AGE;
        if (clearCache) maxAge = 0;
        loadPlaylist(maxAge);
      }
      else {
        // A non-expandable playlist is built right away from the four resource arrays, with the
        // stored shuffle and repeat modes, and given to the adapter.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio472461/playlist_900219_503402_472461";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.APKTOOL_DUMMY_15, R.array.APKTOOL_DUMMY_16, R.array.APKTOOL_DUMMY_14, R.array.APKTOOL_DUMMY_17);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.order = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();

        refreshAdapter();
      }
    }
    else {
      // On a fresh launch while the manager is busy the flags are worked out again; on a restore
      // the saved values are kept. An expansion already running shows the refresh animation,
      // deferred through progressStarted if the menu doesn't exist yet.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.APKTOOL_DUMMY_17, R.array.APKTOOL_DUMMY_15);
      }

      if (Audio472461_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means there is no toolbar swatch yet, so the colours come from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState can read
        // its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // OK and cancel both clear showingTrackInfo, so the dialog isn't shown again after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            });

        Dialog dialog = builder.create();

        return dialog;
      }
      case DIALOG_PROGRESS: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
        // showDialog builds it again; nothing happens when no lookup is running.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingItem = null;

              removeDialog(DIALOG_PROGRESS);
            }
          }
        };

        dialog.setOnCancelListener(cancelListener);

        return dialog;
      }
    }

    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is pinned to the action bar with its own icon; otherwise it is removed from
    // the menu.
    if (shareButtonEnabled) {
      // move share to action bar
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      // remove option from menu
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when a refresh action is wanted, and an animation requested
    // before the menu existed is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStarted) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // A lookup still running is cancelled so it can't post dialog work to a destroyed activity;
    // the blink is stopped and the service reference dropped.
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingItem = null;
    stopBlink();

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Refresh saves the list position and player state first, then asks the playlist manager to
      // expand the playlist again.
      case R.id.refresh:
        // save current state
        savePlaybackState();

        // expand playlist
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;

        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;

        break;
      case R.id.stop:
        if (audioService != null) {
          Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(service);
        }

        handled = true;

        break;
      case R.id.shuffle_mode_on: {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SHUFFLE;
        setShuffleMode(order, null);
      }

      break;
      case R.id.shuffle_mode_off: {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
        setShuffleMode(order, null);
      }

      break;
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
      }
      break;
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
      }
      break;
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
      }
      break;
      case R.id.share:
        String nowPlaying = "";

        // Share prefers the service's now-playing text, leaving out the no_track placeholder, plus
        // the web URI of its current item; without a service track it falls back to the local
        // playlist's current item and then to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0) {
            // skip the placeholder title shown when there is no track
            if (!title.equals(getString(R.string.no_track))) {
              String text = getString(R.string.listening_to, title);
              nowPlaying = text;
            }
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasWebUri()) {
            String url = audioItem.uri;
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += url;
          }
        }
        else if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlaying = buildNowPlayingText(currentItem);
          }
        }

        String shareText = nowPlaying;
        if (shareText.length() == 0) {
          String appName = AppNameHelper.getAppName(this, appNameResId);
          shareText = getString(R.string.listening_to, appName);
        }

        // Share using a share intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);

        handled = true;

        break;
    }
    // Items not marked handled, including the shuffle items and repeat items chosen with no
    // playlist, are passed on to super.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list position and player state each time the screen leaves the foreground, so
    // refreshAdapter can scroll back later.
    savePlaybackState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section (artist, album, year, stream status, description) shows its heading, rule
        // and text only when its field is non-empty; an empty title shows the track_has_no_title
        // string instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          String text = trackInfoTitle;
          if (text == null || text.length() == 0) text = getString(R.string.track_has_no_title);
          if (textView != null) textView.setText(text);

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog lays out its content; the saved
                // offset is then applied to the measured text.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_PROGRESS:
        // Chooses the lookup for pendingItem: an HTML fetch for a live stream not marked bad, an
        // asset task for a packaged file, and a web task for any other URI; each result comes back
        // through a listener that holds this activity.
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          if (audioItem.trackType.isLiveStream()) {
            // A live stream whose URI equals lastBadHtml skips the fetch and shows the info with
            // empty stream data straight away.
            if (isNewBadHtml(audioItem.uri)) {
              pendingItem = audioItem;

              Audio472461ShoutcastListener listener = new Audio472461ShoutcastListener(this, audioItem);
              HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
              trackInfoLoader = fetchTask;
              fetchTask.execute(new String[]{audioItem.uri});
            }
            else {
              showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
          }
          else {
            pendingItem = audioItem;

            Audio472461TrackInfoListener listener = new Audio472461TrackInfoListener(this, audioItem);

            if (audioItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoLoader = assetTask;

              try {
                String url = audioItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // add asset folder if specified
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              }
              catch (IOException e) {
                e.printStackTrace();

                // When the asset can't be opened, the lookup state is cleared and the item's basic
                // info is shown through a posted runnable instead.
                trackInfoLoader = null;
                pendingItem = null;

                if (handler != null) {
                  handler.post(new Audio472461ShowItemInfo(this, audioItem));
                }
              }
            }
            else {
              WebTrackInfoTask infoTask = new WebTrackInfoTask(listener);
              trackInfoLoader = infoTask;
              infoTask.execute(new String[]{audioItem.uri});
            }
          }
        }
        else {
          // NOTE can get to this state after save and restore instance state in interruption from trackInfoLoader
          if (handler != null) {
            // With no pendingItem there is nothing to look up, so an error display is posted
            // instead.
            handler.post(new Audio472461ShowTrackInfoError(this));
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // initialize current playlist shuffle mode
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.PlaylistOrder playlistMode = loadShuffleMode();

        int menuID;
        switch (playlistMode) {
          case SEQUENTIAL:
            menuID = R.id.shuffle_mode_off;
            break;
          default:
            menuID = R.id.shuffle_mode_on;
            break;
        }

        MenuItem menuItem = shuffleMenu.findItem(menuID);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }

    // initialize current playlist repeat mode
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        int menuID;
        switch (repeatMode) {
          case ONE_TRACK:
            menuID = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuID = R.id.repeat_mode_all;
            break;
          default:
            menuID = R.id.repeat_mode_off;
            break;
        }

        MenuItem menuItem = repeatMenu.findItem(menuID);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // storage permission granted, set ringtone
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // storage permission granted, set notification sound
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case SET_ALARM_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // storage permission granted, set alarm sound
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Pending values are reset after any permission result, granted, denied or unrelated, so a
    // stale request never runs later.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // PlaylistManager is responsible for loading or refreshing playlist
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus playlistStatus = Audio472461_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        long maxAge = MAX_CACHE_AGE;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change; onPause clears the flag again.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only when it is showing; otherwise the last
    // stored value is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean(KEY_PROGRESS, progressStarted);
    outState.putBoolean(KEY_REFRESH, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      // The audio service is bound with its START action and player type 0; the binding creates
      // the service if needed.
      Intent service = new Intent("com.nordeto.jayztopofsong.audio.action.START", null, this, AudioService.class);
      service.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);
      bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // Any receiver registered here is unregistered in onStop, and the field is set back to null
      // there so the next onStart registers a fresh one.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.nordeto.jayztopofsong.broadcast.STATE_CHANGED");

      filter.addAction("com.nordeto.jayztopofsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.nordeto.jayztopofsong.broadcast.POSITION_CHANGED");
      filter.addAction("com.nordeto.jayztopofsong.broadcast.TRACK_CHANGED");
      filter.addAction("com.nordeto.jayztopofsong.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.nordeto.jayztopofsong.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The UI is refreshed even before the service connects; with no service it shows the inactive
    // state.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio472461_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      // shutdown task
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding when only a bind request is pending keeps the connection from outliving the
    // started state.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached title view and seek bar are dropped so they are looked up again after restart;
    // progressRunnable also stops posting itself once it sees seekBar null.
    trackTitleView = null;

    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
    if (titleColor != -1) {
      toolbarColor = titleColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(bodyColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onTrackSelected(int position) {
    if (position >= 0) {
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);

        int info = R.string.audio_context_menu_track_info;

        menu.add(6, position, 0, info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled) {
        if (hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio472461_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The checker is asked with the fixed key "material".
    return parentReachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Moves the playlist to the track, hands the playlist to the service and starts the play action;
   * the item comes from the adapter, so nothing plays when the adapter has no item at that
   * position or the service is missing.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

    if (audioItem != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.pendingSeekPosition = 0;
      audioService.setAutoResume(false);

      Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      service.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", position);
      startService(service);
      // Clearing the cached title view makes refreshPlaybackUi write the new track's title.
      trackTitleView = null;

      // When the service is known but not bound, the same intent is used to bind again and the UI
      // refresh is left to onServiceConnected.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshPlaybackUi();
    }
  }

  /**
   * Creates the adapter once and later only swaps its playlist, scrolls to the saved list
   * position, then runs any pending auto-play.
   */
  private void refreshAdapter() {
    if (recyclerView == null) return;

    // set list adapter
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472461);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
    if (state != null) {
      int listIndex = state.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null) {
      // Auto-play starts only when the service is stopped, or paused on another playlist. Example:
      // with the service paused on this playlist, nothing restarts, yet autoPlayTrack is still
      // cleared.
      if (autoPlayTrack >= 0) {
        boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else if (needsReload) {
        boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
          playTrack(0);
        }
      }
      else {
        // With nothing pending, the method returns before needsReload is touched.
        return;
      }

      needsReload = false;
    }
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), and with a playlist also
   * its player state name and current index, in the activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int defLocationIndex = 0;
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) listIndex = defLocationIndex;
      SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
      if (state != null) {
        SharedPreferences.Editor editor = state.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, listIndex);
          if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Reads the stored order name, SEQUENTIAL by default; Enum.valueOf throws
   * IllegalArgumentException for a name that isn't a constant.
   */
  private Playlist.PlaylistOrder loadShuffleMode() {
    Playlist.PlaylistOrder mode = null;

    SharedPreferences state = getPrefs();
    if (state != null) {
      String modeStr = state.getString(KEY_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
      mode = Playlist.PlaylistOrder.valueOf(modeStr);
    }

    if (mode == null) {
      mode = Playlist.PlaylistOrder.SEQUENTIAL;
      if (playlist != null) {
        mode = playlist.order;
      }
      else if (audioService != null) {
        mode = audioService.getOrder();
      }
    }

    return mode;
  }

  /**
   * SHUFFLE keeps whatever icon is set and tints it active; SEQUENTIAL sets the shuffle icon and
   * tints it inactive.
   */
  private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
    // update UI to reflect new state of shuffle mode
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int colorResId;
      switch (mode) {
        case SHUFFLE:
          colorResId = activeColor;
          break;
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorResId = inactiveColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies an order to the local playlist, to the service's playlist, to the indicator and to the
   * stored preference, then shows the message when it is non-empty.
   */
  private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
    // change playlist mode
    if (playlist != null) {
      playlist.order = mode;
      if (mode == Playlist.PlaylistOrder.SHUFFLE) {
        // Choosing SHUFFLE reshuffles the local playlist every time, even when it is already
        // shuffled.
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.order = mode;
      if (mode == Playlist.PlaylistOrder.SHUFFLE) {
        if (playlist != null) {
          // The service's playlist is shuffled on its own only when sharesOrderWith reports that
          // it does not already share the local order.
          if (!servicePlaylist.sharesOrderWith(playlist)) {
            servicePlaylist.shuffle();
          }
        }
        else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // store current state
    SharedPreferences state = getPrefs();
    if (state != null) {
      SharedPreferences.Editor editor = state.edit();
      if (editor != null) {
        editor.putString(KEY_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern as loadShuffleMode, with OFF as the default repeat mode.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences state = getPrefs();
    if (state != null) {
      String modeStr = state.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeStr);
    }

    if (mode == null) {
      mode = Playlist.RepeatMode.OFF;
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
    }

    return mode;
  }

  /**
   * The service gets the mode through its setter and the local playlist through its field; the
   * choice is then stored with commit, so it is on disk before the method returns.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    // change playlist mode
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    // store current state
    SharedPreferences state = getPrefs();
    if (state != null) {
      SharedPreferences.Editor editor = state.edit();
      if (editor != null) {
        editor.putString(KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted with
   * activeColor when repeat is on and inactiveColor when it is off.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // update UI to reflect new state of repeat mode
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int colorResId;
      switch (mode) {
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorResId = activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int checkResId = R.attr.colorPrimary;
          colorResId = ThemeUtils.resolveColor(this, checkResId);
          repeatIndicator.setColorFilter(colorResId);

          colorResId = activeColor;
          break;
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorResId = inactiveColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Gives the service a newly loaded copy of the playlist while keeping its place. If the
   * service's playlist differs from this.playlist and isn't the same playlist either, the method
   * returns and the service keeps its own. Otherwise the current track is carried over and the
   * player state copied before the new copy is handed over.
   */
  private void mergeIntoService(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            // service is playing something else, not updating current track
            return;
          }

          // service is playing an older copy of this playlist, update current track
          int index = servicePlaylist.getCurrentIndex();
          // The service's stored index is trusted only when it points at the item the service is
          // actually playing; otherwise the playing item is looked up in the new playlist by item,
          // then by URI, giving -1 when neither matches.
          if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              // find current item in the updated playlist
              index = playlist.indexOf(current);
              if (index == -1) {
                // try url instead
                index = playlist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // An index that isn't valid leaves the new playlist's current index unchanged.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }

        // copy playback state over
        playlist.playerState = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.pendingSeekPosition = 0;
    }
  }

  /**
   * A single Toast is created lazily and reused, so quick mode changes replace its text instead of
   * stacking new toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * From Android M on, changing system sounds needs the user-granted write-settings access;
   * earlier versions grant it at install, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Marshmallow
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * The playlist is handed to the manager through its static current-playlist slot before the SAVE
   * intent is sent, because the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent service = new Intent("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.action.SAVE", null, this, Audio472461_PlaylistManager.class);
    String filename = "Audio472461_playlist.json";
    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", filename);
    Audio472461_PlaylistManager.setCurrentPlaylist(playlist);

    startService(service);
  }

  /**
   * Mirrors the audio service's broadcasts in the controls, but only while the service plays this
   * playlist; broadcasts about another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistActive()) {
        return;
      }

      if ("com.nordeto.jayztopofsong.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.nordeto.jayztopofsong.extra.STATE");
        // The state extra must be the name of a PlaybackState constant, as Enum.valueOf throws for
        // any other value.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          case Playing:
            isRefreshEnabled();
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();

            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlink();

            break;

          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            updatePlayPauseButtons(false);
            stopBlink();

            // On stop the title is cleared unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;

          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }

            updatePlayPauseButtons(true);
            stopBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.nordeto.jayztopofsong.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.nordeto.jayztopofsong.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.formatTime(seekPosition));
        }
        else {
          isProgressTrackingEnabled();
        }
      }
      else if ("com.nordeto.jayztopofsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingEnabled();
        String nowPlayingText = intent.getStringExtra("com.nordeto.jayztopofsong.extra.NOW_PLAYING_TEXT");

        // An empty now-playing text shows the placeholder; a non-empty one is blanked while the
        // service is stopped, unless the title already shows the placeholder.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.nordeto.jayztopofsong.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.nordeto.jayztopofsong.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.nordeto.jayztopofsong.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isAutoPlayEnabled();
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.nordeto.jayztopofsong.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
   * one, a missing saved copy triggers an expansion, and an expansion error stops the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is replaced, so it tells whether the service was on the
        // old playlist, or had none.
        boolean servicePlaying =
            audioService != null &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode requestedRepeatMode = loadRepeatMode();
        Playlist.PlaylistOrder requestedMode = loadShuffleMode();

        Playlist newPlaylist = Audio472461_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;

          // ensure playlist shuffle, repeat mode match user settings
          playlist.repeatMode = requestedRepeatMode;
          playlist.order = requestedMode;

          mergeIntoService(playlist);

          refreshAdapter();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // immediately save full playlist to local device
          savePlaylist();

          if (servicePlaying) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }

          isRefreshEnabled();
          refreshPlaybackUi();

          isProgressTrackingEnabled();
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
          isAutoPlayEnabled();
        }
      }
      else if ("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved copy, whether missing or too old, so the playlist is rebuilt by
        // expanding it from the resource arrays.
        expandPlaylist();
      }
      else if ("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case, without the save, because the expand request already asks
        // the manager to save after expanding.
        boolean servicePlaying =
            audioService != null &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode requestedRepeatMode = loadRepeatMode();
        Playlist.PlaylistOrder requestedMode = loadShuffleMode();

        Playlist newPlaylist = Audio472461_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // apply user settings
          playlist = newPlaylist;
          playlist.repeatMode = requestedRepeatMode;
          playlist.order = requestedMode;

          mergeIntoService(playlist);

          refreshAdapter();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (servicePlaying) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }

          isAutoPlayEnabled();
        }

        // The refresh animation is stopped even when no playlist came back.
        stopRefreshAnimation();
      }
      else if ("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.STATUS");

        if (statusStr != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Runs in the background after the cache service connects and brings each track's cache entry in
   * line with the files on storage and the service's playback. It returns true when any entry
   * changed, so onPostExecute redraws the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio472461 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      // what the main thread may replace or clear meanwhile is read once
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean updated = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = DeviceState.isStorageAvailable();
        boolean networkAvailable = DeviceState.isNetworkAvailable();

        if (audioService != null) {
          // compare each item with the service's current item
          boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          // The current item is taken from the service only when it plays this playlist; otherwise
          // AudioItem.empty() is compared against each track.
          AudioItem current = servicePlaying ? audioService.getCurrentItem() : AudioItem.empty();

          int n = playlist.size();
          updated = false;
          // The loop checks isCancelled on each track, so the cancel from onStop ends it early.
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(current);

              if (activity.audioCacheService.containsFile(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  // drop the cached flag when the file is gone
                  if (!(storageAvailable && activity.hasCachedFile(url))) {
                    activity.audioCacheService.setCached(url, false);

                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.hasCachedFile(url)) {
                    activity.audioCacheService.setCached(url, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }

                  updated = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // With network available, an entry still QUEUED is downloaded again if the track
                // can be cached and isn't a live stream; a PLAYING or STREAMING entry whose track
                // isn't the service's current one is set to STOPPED.
                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!servicePlaying || !isCurrentItem)) {
                  // track is no longer playing, change state back to stopped
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                  updated = true;
                }
              }

              // check status for currently playing item
              if (servicePlaying && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }

                  updated = true;
                }
                else if (audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run, since no track can be playing.
          updated = false;

          int n = playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;

              if (activity.audioCacheService.containsFile(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.hasCachedFile(url))) {
                    activity.audioCacheService.setCached(url, false);

                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.hasCachedFile(url)) {
                    activity.audioCacheService.setCached(url, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }

                  updated = true;
                }
              }
            }
          }
        }
      }
      return updated;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean needsUpdate = (Boolean) result;

      // doInBackground always returns a boxed boolean, so the cast and unboxing hold; a cancelled
      // task doesn't touch the list.
      if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private static boolean isRefreshEnabled() {
    return true;
  }

  private static boolean isNowPlayingEnabled() {
    return true;
  }

  private static boolean isProgressTrackingEnabled() {
    return false;
  }

  private static boolean isAutoPlayEnabled() {
    return false;
  }

  /**
   * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;


  /**
   * Ringtone, notification and alarm requests use these codes both in the pending fields and as
   * storage permission request codes.
   */
  private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;

  /**
   * Request code for the system write-settings screen, read back in onActivityResult.
   */
  private static final int SET_WRITE_PERMISSION_REQUEST_CODE = 50;

  /**
   * Keys in the file opened by getPrefs, holding enum constant names.
   */
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";


  /**
   * The total time view is looked up on first use and then cached.
   */
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(totalTime);
  }

  /**
   * Without a TelephonyManager the device is assumed to have telephony; otherwise it needs a phone
   * type other than NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and the file at the cache path
   * mapped from it exists.
   */
  private boolean hasCachedFile(String filePath) {
    return audioCacheService != null && filePath != null && filePath.length() > 0
        && new File(audioCacheService.getFilePath(filePath)).exists();
  }

  /**
   * Shows the progress view in the refresh item when the item exists; otherwise it sets
   * progressStarted so onCreateOptionsMenu starts the animation later.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.refresh_progress);
      progressStarted = false;
    }
    else {
      // start once the refresh action is available
      progressStarted = true;
    }
  }

  /**
   * Clears the progress view and any deferred start.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }

    progressStarted = false;
  }

  /**
   * Rebuilds the controls from the service. While this playlist is active it shows the track's
   * duration, position, times and title, schedules polling while playing, and lets seek bar drags
   * seek the service; otherwise everything returns to the no_track, "0:00" inactive state.
   */
  private void refreshPlaybackUi() {
    // Looked up again on every call, because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when the view isn't cached yet or the status still shows
          // the placeholder, so an error or now-playing text already shown is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String currentTitle = audioService.getNowPlayingText();
            setTrackTitle(currentTitle);
          }

          String currentTime = "0:00";
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            currentTime = TimeFormatter.formatTime(currentPosition);
          }
          else {
            seekBar.setProgress(0);
          }
          setCurrentTime(currentTime);

          String totalTime = "0:00";
          // A duration of -1 from the service leaves the total at "0:00".
          int total = audioService.getDuration();
          if (total != -1) {
            totalTime = TimeFormatter.formatTime(total);
          }
          setTotalTime(totalTime);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user are handled; the label follows the drag even when the service
            // isn't on this playlist, but seeking happens only when it is.
            if (fromUser && audioService != null) {
              // seek to new position
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }

              String progressStr = TimeFormatter.formatTime(progress);
              setCurrentTime(progressStr);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // seeking is disabled when not active
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlink() {
    // Stopping needs the time label; it is then forced visible because the blink may have left it
    // hidden.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();

      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The view is looked up on first use and cached until the activity is recreated.
   */
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(currentTime);
  }

  /**
   * statusText is recorded even when no view exists yet; it is saved with the instance state and
   * compared with the no_track placeholder elsewhere.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(trackTitle);
  }

  /**
   * Stores the request and asks the user to allow system settings changes. OK opens the system
   * screen for this package, whose result arrives in onActivityResult; Cancel, back or any other
   * button clears the pending request.
   */
  private void requestWriteSettingsAndSet(final int requestID, final int trackIndex) {
    pendingRequestCode = requestID;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // request permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.nordeto.jayztopofsong"));
            startActivityForResult(intent, SET_WRITE_PERMISSION_REQUEST_CODE);

            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Needs storage write permission before the sound is set. When it is missing, either a rationale
   * dialog or the system prompt appears, and the work resumes in onRequestPermissionsResult with
   * the pending values; when it is granted, the sound is set now and the pending values are
   * cleared.
   */
  private void setAsWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Permission is NOT granted, do we want to show rationale?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // request permission
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Reads pendingRequestCode when the button is pressed, so the request code matches
                // the request stored when the dialog opened.
                ActivityCompat.requestPermissions(Audio472461.this, new String[]{permission}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;

                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(message, clickListener, cancelListener);
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
      }
    }
    else {
      // Permission has already been granted, set the sound

      switch (requestCode) {
        case SET_RINGTONE_PERMISSION_REQUEST_CODE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_PERMISSION_REQUEST_CODE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * True only when the service is known and its playlist is the same playlist as this screen's;
   * most controls act on the service only in that case.
   */
  private boolean isPlaylistActive() {
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Exactly one of play and pause is visible; "playing" counts only while this playlist is active,
   * so another playlist's playback shows the play button.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = playing && isPlaylistActive();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * A named preferences file, separate from getPreferences, which holds the list position and
   * player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.nordeto.jayztopofsong.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Example: title "Song", artist "Ann", year "1999" and no album gives "Song (Ann, 1999)"; a web
   * URI adds a space and the URI; with no title the URI alone is used. The text is wrapped in the
   * listening_to string only when non-empty, so a track with neither yields "".
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {

        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        nowPlaying = title;

        if (audioItem.hasWebUri()) {
          if (title.length() > 0) nowPlaying += " ";

          String url = audioItem.uri;
          nowPlaying += url;
        }
      }
      else if (audioItem.uri != null && audioItem.uri.length() > 0) {
        nowPlaying = audioItem.uri;
      }
    }
    if (nowPlaying.length() > 0) nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the button id; back or
   * touching outside calls the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);

    Dialog dialog = builder.create();

    dialog.show();
  }

  /**
   * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the reply
   * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent service = new Intent("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.action.LOAD", null, this, Audio472461_PlaylistManager.class);
    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", "Audio472461_playlist.json");
    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(service);
  }

  /**
   * With -1 the active colour is the toolbar theme's text colour, unchanged when no theme
   * resolves; otherwise it is the given swatch colour. The inactive colour comes from the theme's
   * secondary colour, or equals the active one.
   */
  private void applyToolbarColors(int swatchColor) {
    if (swatchColor == -1) {
      int attrID = R.attr.toolbar_theme;
      int styleID = ThemeUtils.resolveResourceId(this, attrID);
      if (styleID != 0) {
        android.content.Context themeContext = ThemeUtils.getThemedContext(this, styleID);
        swatchColor = ThemeUtils.getTextColor(themeContext);
        activeColor = swatchColor;
      }
    }
    else {
      // apply toolbar color to buttons
      activeColor = swatchColor;
    }

    int attrID = R.attr.toolbar_theme;
    inactiveColor = activeColor;
    int styleID = ThemeUtils.resolveResourceId(this, attrID);
    if (styleID != 0) {
      android.content.Context themeContext = ThemeUtils.getThemedContext(this, styleID);
      inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
    }

    /* Adjust icon tints */

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }

  /**
   * Gives the manager an empty playlist carrying the name, modes and owner class, plus the four
   * resource array ids to fill it from. The expanded result is saved and then broadcast as
   * PLAYLIST_EXPANDED, and the refresh animation runs until then.
   */
  private void expandPlaylist() {
    Intent service = new Intent("com.nordeto.jayztopofsong.Audio472461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472461_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio472461/playlist_900219_503402_472461";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.order = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio472461_PlaylistManager.setCurrentPlaylist(builder.build());

    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILES_RES_ID", R.array.APKTOOL_DUMMY_15);
    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.TITLES_RES_ID", R.array.APKTOOL_DUMMY_16);
    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.APKTOOL_DUMMY_14);
    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.APKTOOL_DUMMY_17);
    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", "Audio472461_playlist.json");
    service.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(service);

    startRefreshAnimation();
  }

  private boolean isNewBadHtml(String html) {
    // True for any non-null URI other than the one stored in lastBadHtml.
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Sets a track as system sound through SetRingtoneService, refusing with a toast when external
   * storage isn't mounted, there is no playlist, the index is invalid, the track is a live stream,
   * or a ringtone is requested on a device without telephony.
   */
  private void setAsRingtone(int trackIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
          if (audioItem.trackType.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // can't set ringtones on devices without telephony ability, ie wifi tablet
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent service = new Intent(this, SetRingtoneService.class);
            service.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.AUDIO_ITEM", audioItem);
            service.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            service.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_TYPE", type);

            startService(service);
          }
        }
        else {
          int error = R.string.error_could_not_get_selected_item;
          Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Callers pass only the three RingtoneManager types handled here; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int stringID;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        stringID = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringID = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringID = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringID);
  }

  /**
   * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
   * the info dialog filled from the item and the stream info.
   */
  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoLoader = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);

          // The stream info is compared by reference with ShoutcastInfo.empty(), so only an object
          // returned by that method counts as no data.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = audioItem.title;
            if (shoutcastInfo.getSongTitle().length() > 0) {
              // Example: item title "Radio" and song title "Tune" give "Radio", two line
              // separators, then "Tune"; an empty song title leaves just "Radio".
              trackInfoTitle += separator + separator + shoutcastInfo.getSongTitle();
            }
            String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            int currentListeners = shoutcastInfo.currentListeners;
            int uniqueListeners = shoutcastInfo.listenerCapacity;
            trackInfoShoutcast = status + separator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + separator;
            int peakListeners = shoutcastInfo.peakListeners;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, peakListeners) + separator;
            int maxListeners = shoutcastInfo.maxListeners;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, maxListeners) + separator;
            int bitrate = shoutcastInfo.bitrate;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, bitrate);
          }
          else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked, so onPrepareDialog hides those sections for this
          // kind of result.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;

          // A new dialog starts at the top instead of an offset kept from an earlier track.
          trackInfoScrollY = 0;

          // populate track info
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }
}
