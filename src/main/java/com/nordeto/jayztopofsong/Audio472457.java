/*
 * Screen that lists a playlist of audio tracks and drives a bound playback service by sending it
 * intents. Its controls follow that service's local broadcasts: seek bar, time labels, play/pause,
 * shuffle and repeat indicators. When the track resources are expandable, the playlist comes from
 * a separate playlist-manager service that loads, expands and saves it and answers through
 * broadcasts handled by PlaylistManagerReceiver; otherwise it is built directly from resource
 * arrays. onStart binds the playback and cache services and registers the receivers, and onStop
 * saves, unbinds and unregisters, so audioService is null before binding completes and after
 * onDestroy. Shuffle and repeat choices live in shared preferences and are reapplied to every
 * newly adopted playlist. Per-track context menus set sounds, share, show track info and manage
 * cached downloads.
 */
package com.nordeto.jayztopofsong;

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

public class Audio472457 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackMenuListener {
	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one and is handed to the service. A failed load starts an expansion from the resource arrays
	 * instead. An expansion error only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			// playlistPlaying starts true and is cleared when no service is bound or when the
			// service holds a different playlist. Only in the true case is the new playlist pushed
			// straight into the service, so unrelated playback is left alone. A service with no
			// playlist at all counts as playing this one.
			boolean playlistPlaying = true;
			if (loaded) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistPlaying = false;
				}
				// The modes are read before the swap because getRepeatMode and getShuffleMode fall
				// back to the current playlist's fields. They are then copied onto the manager's
				// playlist so the user's choices survive a reload.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist newPlaylist = Audio472457_PlaylistManager.getCachedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;
					// attachPlaylistToService carries the service's current track over to the new
					// list when both describe the same playlist, and copies the player state onto
					// it.
					attachPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded branch saves right away. The expanded branch relies on
					// expandPlaylist having asked the manager to save after expanding.
					savePlaylist();
					if (playlistPlaying) {
						// audioService cannot be null here, since playlistPlaying is false
						// whenever it is null.
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
					refreshPlaybackUi();
					// refreshPlaybackUi stops the blinker when nothing of this playlist plays, so
					// a paused state has to restart it afterwards.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			if ("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was available, so the list is rebuilt from the resource
				// arrays. Its result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}
			if ("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistPlaying = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist expandedPlaylist = Audio472457_PlaylistManager.getCachedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;
					attachPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
				}
				// The spinner stops whether or not a playlist was cached, because the expand
				// request has finished either way.
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no action. For ERROR, the status extra is parsed with
			// PlaylistStatus.valueOf, which throws IllegalArgumentException on a name it does not
			// know. Only ERROR_EXPANDING changes the UI; saving and loading errors are ignored.
			if (!"com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.nordeto.jayztopofsong.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist. That way
	 * playback started from another playlist never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.nordeto.jayztopofsong.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.nordeto.jayztopofsong.extra.STATE");
				// Enum.valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and resets the position to 0:00 before any
					// audio arrives. The title is taken from the service's now-playing text.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so a Stopped broadcast arriving afterwards looks
						// the view up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already shows the "no track" text, which
						// is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// The rows are redrawn so they can reflect the new state. recyclerView is assumed
				// to be set, as onCreate always assigns it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.nordeto.jayztopofsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which shows the start of the
					// track.
					int position = intent.getIntExtra("com.nordeto.jayztopofsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				return;
			}
			if ("com.nordeto.jayztopofsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.nordeto.jayztopofsong.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string. A non-empty text is
				// blanked while the service is stopped and the title is not already "no track",
				// matching the Stopped branch above.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED falls through without action. Only ERROR writes its message, when
			// present, into the title line.
			if (!"com.nordeto.jayztopofsong.broadcast.TRACK_CHANGED".equals(action)
					&& "com.nordeto.jayztopofsong.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.nordeto.jayztopofsong.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private static boolean enabled = true;

	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	private int toolbarColor;
	/**
	 * Last text written to the title line, kept even when the view is missing. It is saved across
	 * recreation and compared with the "no track" string to decide whether the service's text may
	 * overwrite it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart and again on connection. onStop unbinds the
	 * cache service only while this is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is saved while the dialog shows and
	 * re-applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill the info dialog (id 2). Empty or null values hide their section.
	 * They are saved in the instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
	 * parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL whose status fetch last failed, as recorded by the fetch listener. isNewHtml compares
	 * against it so the same URL is not fetched again, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources are expandable, in which case the playlist is loaded, expanded
	 * and saved through the playlist-manager service.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu then starts it once the item is created.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh menu item is kept in the options menu.
	 */
	private boolean refreshEnabled;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app-name resource has not been looked up yet. onCreate resolves it once.
	 */
	int appNameResId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request waiting
	 * for a permission. -1 means none. They survive the trip to the system settings screen and
	 * back.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int colorOn = -536870913;
	private int colorOff = -536870913;
	/**
	 * serviceBound turns true only once the connection arrives, while bindRequested is set as soon
	 * as bindService is called. onStart checks both so it never binds twice during a pending
	 * connection, and onStop unbinds even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility toggle for the blinking current-time label. It is flipped after each blink step.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once when
	 * the service connects or when the adapter is refreshed, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is read through the binder's reference. The null checks that
			// follow cover the case where that reference yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// The playlists are reconciled. If the service holds a non-empty list that is the same
			// playlist, this screen adopts the service's instance, which keeps its current index
			// and state, and points the adapter at it. If the service holds none or an empty one,
			// it receives this screen's list. A different playlist in the service is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.pendingSeekPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit autoplay index wins over the generic pending flag, and both are
				// consumed so playback starts only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once the cache service is up, its files are named and a PlaylistCacheTask is started
			// to match each track's cache state to the files on storage.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio472457_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio472457.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	// Blinks the current position while playback is paused.
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			// Each run applies the current blinkState and then flips it. Starting from false, the
			// first run hides the label and the next one shows it again. A missing label leaves
			// the state unchanged.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current-time label from the service. It reposts itself every 1000
	 * ms while the service plays and stops when it does not; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position yet, and the label then
					// shows 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio472457.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Static helpers that take the activity as an argument and reach its package-private
	 * track-info state from the helper listener classes.
	 */
	static void showShoutcastInfo(Audio472457 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	static void resetTrackInfoScroll(Audio472457 audio) {
		audio.trackInfoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio472457 audio) {
		audio.currentTask = null;
	}

	static void clearPendingItem(Audio472457 audio) {
		audio.pendingItem = null;
	}

	/**
	 * Builds the share or status text for a track. The title gets a parenthesised list of artist,
	 * album and year, in that order and comma separated, including only the non-empty ones. For
	 * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B" alone
	 * gives "Song (B)". A web URI is appended after a space. Without a title the URI alone is
	 * used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to string. An empty one stays empty, and
		// callers test for that to fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Hands a newly adopted playlist to the service while keeping the service's current track. If
	 * the service plays a playlist other than the new one, it returns without touching the
	 * service.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Index repair is needed only when the service's list differs from the one this
				// screen held. If the service's own index no longer points at its current item,
				// that item is looked up in the new list, first as an item and then by URI; -1
				// leaves the new list's index unchanged.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied whenever the service already had a playlist, so the
				// new list reports playing or paused like the old one.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.pendingSeekPosition = 0;
		}
	}

	/**
	 * False for a null or empty path or when the cache service is not bound. Otherwise it checks
	 * whether the file exists at the path the service maps the URI to.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. A stored name that is not an enum constant
	 * throws IllegalArgumentException. Only when no preferences are available does it fall back to
	 * the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeat = null;
		}
		if (repeat == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it with a
	 * synchronous commit so getRepeatMode sees it at once. A non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Same lookup as getRepeatMode for the playlist order, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder order;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		} else {
			order = null;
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

	/**
	 * Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled too unless
	 * sharesOrderWith reports that it already shares the local order, so the two are not shuffled
	 * independently. The choice is stored with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String msg) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE &&
					(playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(order);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the off colour, SHUFFLE tints the existing icon in the
	 * on colour, and any other value falls back to the off look.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (order) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = colorOff;
					break;
				case SHUFFLE:
					color = colorOn;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF is
	 * tinted with the off colour and both repeat modes with the on colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeat) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = colorOff;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = colorOn;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = colorOn;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar's buttons by view id. Play, pause and stop do nothing until the
	 * service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The current playlist is pushed to the service before every play, and the
					// intent carries its current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else {
				if (id == R.id.stop) {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				} else {
					if (id == R.id.prev) {
						// While the service plays this playlist, prev and next go to the service.
						// Otherwise only the local current index moves and the list is redrawn, so
						// the highlighted track changes without playing anything.
						if (isPlayingCurrentPlaylist()) {
							startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						} else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (id == R.id.next) {
							if (isPlayingCurrentPlaylist()) {
								startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
							} else {
								if (playlist != null) {
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.indicator_shuffle) {
								// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles
								// OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
								// toast.
								Playlist.PlaylistOrder order = getShuffleMode();
								if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
									order = Playlist.PlaylistOrder.SHUFFLE;
									setShuffleMode(order, getString(R.string.audio_shuffle_is_on));
								} else {
									order = Playlist.PlaylistOrder.SEQUENTIAL;
									setShuffleMode(order, getString(R.string.audio_shuffle_is_off));
								}
							} else {
								if (id == R.id.indicator_repeat) {
									Playlist.RepeatMode repeat = getRepeatMode();
									switch (repeat) {
										case OFF:
											repeat = Playlist.RepeatMode.ONE_TRACK;
											setRepeatMode(repeat, getString(R.string.repeating_current_song));
											return;
										case ONE_TRACK:
											repeat = Playlist.RepeatMode.ALL_TRACKS;
											setRepeatMode(repeat, getString(R.string.repeating_all_songs));
											return;
										case ALL_TRACKS:
											repeat = Playlist.RepeatMode.OFF;
											setRepeatMode(repeat, getString(R.string.repeat_is_off));
											return;
										default:
											return;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The menu item id carries the track position and the group id carries the action. Groups 1 to
	 * 4 are built in onCreateTrackMenu. Handled groups return true even when nothing could be
	 * done, and groups 1 to 4 that are disabled fall through to the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 (ringtone, notification, alarm) first need system-settings
					// write access. Without it the user is sent through
					// requestWriteSettingsPermission, which resumes the request after returning
					// from the settings screen.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetTrackSound(1, position);
							return true;
						}
						requestWriteSettingsPermission(1, position);
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetTrackSound(2, position);
							return true;
						}
						requestWriteSettingsPermission(2, position);
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetTrackSound(3, position);
							return true;
						}
						requestWriteSettingsPermission(3, position);
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						// The share intent stays null when the playlist or item is missing. In
						// that case only an error toast shows and the case breaks to the final
						// return.
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String trackText = buildNowPlayingText(track);
								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							// The chosen track is parked in pendingItem. Showing dialog 3 triggers
							// onPrepareDialog, which starts the info fetch for it.
							pendingItem = track;
							showDialog(3);
						}
					}
					return true;
			// Download then play, only for cacheable tracks that are not live streams. The PLAY
			// intent for the service is wrapped in a PendingIntent that the cache service fires
			// once the download is done. Distinct request codes from RequestCodes.next keep this
			// PendingIntent and the nested playlist-load one from being merged with earlier ones.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = track.title;
						Intent serviceIntent = new Intent("com.nordeto.jayztopofsong.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							serviceIntent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_MANAGER_PREFIX", Audio472457_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.nordeto.jayztopofsong.extra.TITLE", title);
						}
						Intent loadIntent = Audio472457_PlaylistManager.createLoadIntent(this, "Audio472457_playlist.json");
						serviceIntent.putExtra("com.nordeto.jayztopofsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent intent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (intent != null) {
							// With the cache service bound, the request goes straight to it;
							// otherwise it is started with a DOWNLOAD intent carrying the same
							// autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(track.uri, false, true, intent);
							} else {
								Intent cacheIntent = new Intent("com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY_INTENT", intent);
								startService(cacheIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
				// Download only, with AUTOPLAY false. It follows the same bound-or-intent choice
				// as the case above.
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri);
								return true;
							}
							Intent intent = new Intent("com.nordeto.jayztopofsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", track.uri);
							intent.putExtra("com.nordeto.jayztopofsong.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					return true;
			case 13:
				// Cancelling needs the bound cache service. There is no intent-based fallback for
				// it.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track. Any other row is silently accepted.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.pendingSeekPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.pendingSeekPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			case 18:
				if (audioService != null && playlist != null) {
					// Rewind: the current track of this playlist is sought to 0 and its cached
					// progress reset. Any other row only has its cached progress reset, which
					// needs the cache service. The list is redrawn when anything changed.
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.pendingSeekPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemId(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemId(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Deleting a cached file goes to the bound cache service, or else through
						// a DELETE intent to start it.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(track.uri);
							return true;
						}
						Intent intent = new Intent("com.nordeto.jayztopofsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.nordeto.jayztopofsong.extra.FROM_URI", track.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio472457_activity_title);
		// The control bar is inflated into its stub. If inflation yields nothing, the stub is
		// hidden so the layout does not keep an empty slot.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}
		boolean trackInfoPending;
		// The restore keys must match those written in onSaveInstanceState. A restored pendingItem
		// counts as a pending info dialog even if ShowingTrackInfo was false.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		// No new request is sent while the manager is still loading or expanding; its broadcast
		// will deliver the result. Otherwise an expandable playlist is loaded with a maximum age
		// of DAY_IN_MILLIS, or 0 while an info dialog is being restored. A fixed playlist is built
		// directly from the resource arrays.
		if (!Audio472457_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio472457_track_types, R.array.Audio472457_track_files);
			if (playlistExpandable) {
				refreshEnabled = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio472457/playlist_900219_503402_472457";
				Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this, R.array.Audio472457_track_files,
						R.array.Audio472457_track_titles, R.array.Audio472457_track_descriptions,
						R.array.Audio472457_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.order = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, the expandable flags are recomputed only on a fresh
			// start, since a restore has already read them. A running expansion restarts the
			// spinner.
			if (savedInstanceState == null) {
				refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio472457_track_types, R.array.Audio472457_track_files);
			}
			if (Audio472457_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take the colours from the toolbar theme until
		// onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog. Its view is kept in trackInfoView for onPrepareDialog to
	 * fill, and OK or cancel clear showingTrackInfo. Dialog 3 is the progress dialog shown during
	 * a fetch; cancelling it cancels the task and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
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
		// The refresh item is kept for startRefreshAnimation. If a spin was requested before the
		// menu existed, it starts now.
		if (refreshEnabled) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running info fetch is cancelled and its item dropped so no result is delivered to a
		// destroyed activity. audioService is cleared so stray callbacks see no service.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		stopBlinking();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.PlaylistOrder order;
		Playlist.RepeatMode repeat;
		boolean processed;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before re-expanding, so refreshAdapter can scroll
				// back after the new list arrives.
				savePlaylistState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			// The share text prefers what the service is playing: its now-playing text unless it
			// is "no track", plus the current item's web URI. Without a service track it uses the
			// local current item. When both are empty it falls back to the app name.
			case R.id.share: {
				String trackText = "";
				if (audioService != null &&
						audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}
						trackText = trackText + currentItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					trackText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);
				processed = true;
				break;
			}
			case R.id.shuffle_mode_off:
				order = Playlist.PlaylistOrder.SEQUENTIAL;
				setShuffleMode(order, null);
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				order = Playlist.PlaylistOrder.SHUFFLE;
				setShuffleMode(order, null);
				processed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			default:
				processed = false;
				break;
		}

		if (processed) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and play state are stored on every pause so refreshAdapter can restore
		// the list position.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields. Each section's heading, rule and text are
		// shown only when the value is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View rule = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a posted runnable so it runs after the
						// dialog has laid out its text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else {
			// Dialog 3 starts the fetch that matches the pending track. A live stream has its
			// status page fetched unless that URL is the one that last failed; in that case the
			// info shows at once with empty stream details.
			if (id == 3) {
				AudioItem pending = pendingItem;
				if (pending != null) {
					if (pending.trackType.isLiveStream()) {
						if (isNewHtml(pending.uri)) {
							pendingItem = pending;
							Audio472457ShoutcastListener listener = new Audio472457ShoutcastListener(this, pending);
							HtmlFetchTask task = new HtmlFetchTask(listener);
							currentTask = task;
							task.execute(new String[]{pending.uri});
							return;
						}
						showTrackInfo(pending, ShoutcastInfo.empty());
						return;
					}
					pendingItem = pending;
					Audio472457TrackInfoListener listener = new Audio472457TrackInfoListener(this, pending);
					// Asset tracks are read through an AssetFileDescriptor whose path is prefixed
					// with the playlist folder when one is set. For example, folder "audio" and
					// uri "a.mp3" open "audio/a.mp3".
					if (pending.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String path = pending.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							String filePath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + path : path;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio472457ShowItemInfo(this, pending));
							}
							return;
						}
					}
					WebTrackInfoTask task = new WebTrackInfoTask(listener);
					currentTask = task;
					task.execute(new String[]{pending.uri});
					return;
				}
				// With no pending item, for example after a restore without one, a posted helper
				// reports the failure.
				if (handler != null) {
					handler.post(new Audio472457ShowTrackInfoError(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored shuffle and repeat modes. Any repeat
		// mode other than ONE_TRACK or ALL_TRACKS ticks "off".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		MenuItem repeatItem;
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistOrder order = getShuffleMode();
				int itemId;
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				repeatItem = submenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		shuffleItem = menu.findItem(R.id.repeat_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int item;
				item = R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						item = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						item = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatItem = submenu.findItem(item);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type (1 to 3) that requestSetTrackSound passed to
		// requestPermissions. It is mapped to the matching RingtoneManager type on grant.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the result, so a later grant cannot replay an
		// old choice.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to a stopped screen follows the manager's last recorded status: an expanded
		// list is expanded again and a saved one is reloaded with a one-day maximum age.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio472457_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		super.onRestoreInstanceState(in);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// The scroll offset is read live from the dialog only while it shows. Otherwise the key is
		// absent and the restore reads 0.
		if (pendingItem != null) {
			out.putParcelable("GettingTrackInfo", pendingItem);
		}
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		out.putBoolean("NeedRefreshAction", refreshEnabled);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind intent uses the START action. bindRequested blocks a second bind while the
		// first connection is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent service = new Intent("com.nordeto.jayztopofsong.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.nordeto.jayztopofsong.extra.PLAYER_TYPE", 0);
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns false when the bind fails, which leaves the flag false so the
			// next onStart retries.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when null. onStop unregisters and nulls them, so each start
		// registers every receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordeto.jayztopofsong.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.nordeto.jayztopofsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only when it is manager-backed and the manager is not
		// already saving or expanding it.
		if (playlistExpandable && !Audio472457_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		// The cached title and seek bar views are dropped so the next refresh looks them up again.
		// A non-null trackTitleView check in refreshPlaybackUi depends on this.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
		// -1 means no toolbar swatch. The control bar background is then kept, and only the accent
		// is applied.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentSwatch);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With accent -1, the on colour comes from the toolbar theme's text colour. If that theme
	 * cannot be resolved, the previous colorOn is kept. The off colour is the theme's secondary
	 * colour derived from the on colour, or equals it when the theme is missing. Play, pause,
	 * prev, next and time labels use the on colour; shuffle and repeat start in the off colour.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				colorOn = accent;
			}
		} else {
			colorOn = accent;
		}
		colorOff = colorOn;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			colorOff = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), colorOn);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(colorOn);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(colorOn);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(colorOn);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMs. The answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.action.LOAD", null, this, Audio472457_PlaylistManager.class);
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", "Audio472457_playlist.json");
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Seeds the manager's cached playlist with a shell that carries the playlist name, expand
	 * mode, current modes and owner class. It then passes the track resource ids so the manager
	 * fills it, saves it after expanding and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472457_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio472457/playlist_900219_503402_472457";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio472457_PlaylistManager.setCachedPlaylist(builder.build());
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472457_track_files);
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472457_track_titles);
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472457_track_descriptions);
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472457_track_types);
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", "Audio472457_playlist.json");
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static cache before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.nordeto.jayztopofsong.Audio472457.PlaylistManager.action.SAVE", null, this, Audio472457_PlaylistManager.class);
		intent.putExtra("com.nordeto.jayztopofsong.PlaylistManager.extra.FILENAME", "Audio472457_playlist.json");
		Audio472457_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The group ids here must match the cases in onContextItemSelected, and the item id is the
	 * track position. The ringtone entry appears only on devices with a phone radio.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackSelected(int track) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (track < 0) {
			return;
		}
		playTrack(track);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Moves the local index and plays the track only if the adapter has an item at that index and
	 * the service is bound. Clearing trackTitleView makes the following refreshPlaybackUi rewrite
	 * the title from the service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null &&
				audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingSeekPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.nordeto.jayztopofsong.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// If the service has disconnected since, it is bound again with the same play intent,
			// and the UI refreshes when the connection arrives.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * player state and current track in the activity's private preferences. refreshAdapter reads
	 * listIndex back to restore the scroll.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * One preference file shared by the audio screens for shuffle and repeat modes. It is separate
	 * from getPreferences, which holds this activity's scroll state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.nordeto.jayztopofsong.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist. It then restores the
	 * saved scroll row.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472457));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null &&
				audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// so a playback in progress is never replaced. Because && binds tighter than ||, a
			// stopped service qualifies whichever playlist it holds.
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True only when a service is bound, a playlist exists and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings is granted at install, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so the ringtone option stays
		// available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Syncs the control bar with the service. When this playlist is not the one playing,
	 * everything resets to 0:00, "no track" and a disabled seek bar.
	 */
	private void refreshPlaybackUi() {
		String trackText;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the view was just cleared or
					// the title is unset or "no track", so an error message shown in the title
					// survives.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int positionMs = audioService.getPosition();
					if (positionMs != -1) {
						seekBar.setProgress(positionMs);
						trackText = TimeFormatter.formatTime(positionMs);
					} else {
						seekBar.setProgress(0);
						trackText = "0:00";
					}
					setCurrentTimeText(trackText);
					int durationMs = audioService.getDuration();
					setTotalTimeText(durationMs != -1 ? TimeFormatter.formatTime(durationMs) : "0:00");
					// The progress updater is restarted only while playing, and then keeps itself
					// going.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing.
						// Otherwise the time label just follows the thumb.
						if (fromUser &&
								audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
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
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fills the info dialog fields and shows dialog 2 from a posted runnable after removing the
	 * progress dialog. Stream info is compared by reference with ShoutcastInfo.empty(). A
	 * non-empty song title is appended below the track title after a blank line, and the status
	 * block lists online state, listeners, peak, maximum and bitrate on separate lines.
	 */
	private void showTrackInfo(final AudioItem trackInfo, final ShoutcastInfo shoutcastInfo) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText;
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
								trackInfo.title + newline + newline + shoutcastInfo.getSongTitle() :
								trackInfo.title;
						shoutcastText =
								getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ newline + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.listenerCapacity)
										+ newline + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
										+ newline + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
										+ newline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = trackInfo.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfo.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio472457_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone radio when the type is ringtone. Each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.nordeto.jayztopofsong.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by the context menu are accepted; any
				// other value is a programming error.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Keeps the request pending and explains why write access is needed. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the request from there. Cancel, back or any other button drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.nordeto.jayztopofsong"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Second permission step for setting a sound: external storage write access. type (1 to 3)
	 * doubles as the request code, so onRequestPermissionsResult can map the grant back to the
	 * sound type. When access is already granted, the sound is set at once and the pending request
	 * cleared.
	 */
	private void requestSetTrackSound(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio472457.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								return;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		switch (type) {
			case 1:
				setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen retries the parked request only if access was
		// granted, going on to the storage permission step. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestSetTrackSound(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionDialog(String rationale,
	                                  DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by the button id it
		// receives.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing up.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text can be saved and restored
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this screen's playlist; in every
		// other case the play button shows.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// Spins the refresh action now, or remembers to do so once the menu item exists.
	private void startRefreshAnimation() {
		boolean shouldStart;
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			shouldStart = false;
		} else {
			shouldStart = true;
		}
		// refreshSpinning records a deferred start only when there is no menu item yet; it is
		// cleared once the spinner is attached.
		refreshSpinning = shouldStart;
	}

	/**
	 * Clears both the visible spinner and any deferred request to start it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshSpinning = false;
	}

	private void stopBlinking() {
		if (blinker != null &&
				currentTimeView != null) {
			// The label is forced visible after stopping, since the blinker may have left it
			// hidden.
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Reconciles the cache state of every track with the files on storage and the current playback.
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute. The background work reads the activity's
		 * playlist, services and cache helper through it.
		 */
		Audio472457 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// what the main thread may replace or clear meanwhile is read once
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			// Nothing is reconciled until both a playlist and the cache service exist. changed
			// then records whether any cache entry was modified.
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean networkAvailable = DeviceState.isNetworkAvailable();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist plays, the comparison item is AudioItem.empty() rather
					// than the service's current track.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.containsFile(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A track flagged as cached loses the flag when storage is
								// unavailable or its file is gone. A DOWNLOADED track without the
								// flag gains it if the file exists and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cachedFileExists(uri))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(uri)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are resumed when the network is up, for
								// cacheable tracks that are not live streams. A PLAYING or
								// STREAMING status on a track that is no longer current becomes
								// STOPPED.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.trackType.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. When the service is neither
							// playing nor paused, the track is left untouched.
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound playback service, only the cached flags and DOWNLOADED
					// entries are checked against the files on storage.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.containsFile(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(uri)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(uri)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The boolean is boxed into the Object result that onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when something changed and the task was not cancelled by
			// onStop.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
