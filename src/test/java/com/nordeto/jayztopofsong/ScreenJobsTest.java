/*
 * Holds the tests each player screen must pass. A subclass names the activity class and its
 * expected title, and may override the track titles its list shows. Each test drives the screen
 * through a Phone helper: it opens the screen, clicks views, menu items and dialog buttons, then
 * idles or runs the main looper until the expected rows, dialogs or service state appear. The
 * tests cover playback through the AudioService (play, pause, seek, next, previous and stop),
 * shuffle and repeat modes kept across a reopen, sharing, and the track-info dialog across
 * rotation. They also cover ringtone and alarm sounds behind the settings and storage prompts, and
 * the merging of an old cache file into AudioCacheService.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs every screen does, through the screen itself, its services and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<A extends Activity> {
	/**
	 * A new Phone for each test, since JUnit makes a new test instance for each test method.
	 */
	final Phone phone = new Phone();

	abstract Class<A> screen();

	abstract String title();

	/** The titles of the screen's tracks as its list shows them. */
	String[] trackTitles() {
		// Two placeholder tracks by default; open and rotate wait for exactly this many rows, so a
		// screen whose list shows another count must override this.
		return new String[]{"Placeholder track 1", "Placeholder track 2"};
	}

	/** Opens the screen and waits for its tracks. */
	ActivityController<A> open() {
		ActivityController<A> controller = phone.open(screen());
		// The rows may appear only after the screen opens, so the phone runs until their count
		// equals the expected track count.
		phone.runUntil(() -> Phone.rows(controller.get()).getChildCount() == trackTitles().length);
		return controller;
	}

	@Test
	public void opensWithItsTracksAndControls() {
		A screen = open().get();
		assertEquals(title(), screen.getTitle().toString());
		for (int i = 0; i < trackTitles().length; i++)
			assertEquals(trackTitles()[i], Phone.text(Phone.rows(screen).getChildAt(i), R.id.title));
		assertEquals("Placeholder description 1", Phone.text(Phone.rows(screen).getChildAt(0), R.id.description));
		assertEquals("No track", Phone.text(screen, R.id.track_title));
		assertEquals("0:00", Phone.text(screen, R.id.time_total));
	}

	/** Turns the phone: the screen is made anew from the state it saved. */
	ActivityController<A> rotate(ActivityController<A> controller) {
		Bundle state = new Bundle();
		// State is saved before the teardown, as on a configuration change, and the new controller
		// is set up from that bundle so the screen restores instead of starting fresh.
		controller.saveInstanceState(state).pause().stop().destroy();
		ActivityController<A> rotated = Robolectric.buildActivity(screen()).setup(state);
		phone.runUntil(() -> Phone.rows(rotated.get()).getChildCount() == trackTitles().length);
		return rotated;
	}

	/** The track-info dialog, once it shows. */
	Dialog trackInfo() {
		// Only a showing dialog holding the info layout's title_text counts, so an earlier dialog
		// of another kind is not taken for it.
		phone.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void playsATrackAndFollowsIt() {
		// Media reports 3000 ms here: the total then reads 0:03, and three seconds of looper time
		// finish a track.
		Phone.knowMedia(3000);
		ActivityController<A> controller = open();
		A screen = controller.get();
		AudioService audio = phone.service(AudioService.class);
		// With no track yet, next selects the first track and activates its row.
		screen.findViewById(R.id.next).performClick();
		phone.idle();
		assertEquals("Placeholder track 1", Phone.text(screen, R.id.track_title));
		assertTrue(Phone.rows(screen).getChildAt(0).isActivated());

		Phone.rows(screen).getChildAt(1).performClick();
		phone.idle();
		assertTrue(audio.isPlaying());
		assertEquals(trackTitles()[1], Phone.text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:03", Phone.text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, Phone.rows(screen).getChildAt(1).findViewById(R.id.now_playing).getVisibility());

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true, seeking to 2000 ms, which
		// shows as 0:02.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		phone.idle();
		assertEquals(2000, audio.getPosition());
		assertEquals("0:02", Phone.text(screen, R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		phone.idle();
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While playback is paused, the elapsed time's visibility must change within half a second
		// of looper time.
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());

		screen.findViewById(R.id.play).performClick();
		phone.idle();
		assertTrue(audio.isPlaying());
		// Previous from the second track goes back to track 1; once its 3000 ms pass, the second
		// track plays, and next then reaches the last index.
		screen.findViewById(R.id.prev).performClick();
		phone.idle();
		assertEquals("Placeholder track 1", Phone.text(screen, R.id.track_title));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		phone.idle();
		assertEquals(trackTitles()[1], Phone.text(screen, R.id.track_title));
		screen.findViewById(R.id.next).performClick();
		phone.idle();
		assertEquals(trackTitles().length - 1, audio.getPlaylist().getCurrentIndex());

		controller = rotate(controller);
		assertEquals(trackTitles()[trackTitles().length - 1], Phone.text(controller.get(), R.id.track_title));

		// After stop nothing is current, so the title reads No track and going to the current
		// track only shows a toast.
		shadowOf(controller.get()).clickMenuItem(R.id.stop);
		phone.idle();
		assertTrue(audio.isStopped());
		assertEquals("No track", Phone.text(controller.get(), R.id.track_title));
		shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchesShuffleAndRepeatAndKeepsThem() {
		ActivityController<A> controller = open();
		A screen = controller.get();
		AudioService audio = phone.service(AudioService.class);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getOrder());
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// Repeat cycles off, one track, all tracks, off, one step per click, and its icon follows;
		// the menu item then sets ONE_TRACK directly.
		repeat.performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

		// The screen is destroyed and a fresh one opened without saved state, so the checked items
		// show that both modes outlive the screen.
		controller.pause().stop().destroy();
		A again = open().get();
		Menu menu = shadowOf(again).getOptionsMenu();
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void sharesWhatPlays() {
		Phone.knowMedia(3000);
		A screen = open().get();
		// With nothing played, the share text names the app; after track 1 plays it names that
		// track, and a row's menu shares that row's track instead.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Jay-Z Top of Song", share.getStringExtra(Intent.EXTRA_TEXT));

		Phone.rows(screen).getChildAt(0).performClick();
		phone.idle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Placeholder track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		phone.pickTrackMenu(screen, 1, "Share");
		assertEquals("Listening to " + trackTitles()[1], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTrackInfoAndKeepsItOnRotation() {
		ActivityController<A> controller = open();
		phone.pickTrackMenu(controller.get(), 0, "Track info");
		Dialog info = trackInfo();
		assertEquals("Placeholder track 1", Phone.text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Placeholder artist", Phone.text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2020", Phone.text(info.getWindow().getDecorView(), R.id.year_text));
		assertEquals("Placeholder description 1", Phone.text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

		A rotated = rotate(controller).get();
		// Robolectric leaves managed dialogs to the test: show the one the framework brings back.
		rotated.showDialog(2);
		Dialog again = trackInfo();
		// The restored dialog must belong to the rebuilt screen, not to the destroyed one.
		assertEquals(rotated, again.getOwnerActivity());
		assertEquals("Placeholder artist", Phone.text(again.getWindow().getDecorView(), R.id.artist_text));
	}

	void allowWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) phone.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), phone.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	void grantStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void setsATrackAsRingtoneAfterThePrompts() throws Exception {
		A screen = open().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A GSM phone offers the ringtone entry; with writing settings refused, accepting the
		// prompt starts the system screen for managing that right and waits for a result.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		allowWriteSettings(false);
		phone.pickTrackMenu(screen, 0, "Set as ringtone");
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		// The grants follow the screen's order: allow writing settings, return from that screen,
		// then answer the storage request the screen makes next.
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// Waits for a default ringtone URI; then track1.mp3 must be copied into the public
		// Ringtones folder, and the URI must read back the same number of bytes.
		phone.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE) != null);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.mp3");
		assertTrue(copy.exists());
		try (InputStream sound = phone.app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE))) {
			assertEquals("the default sound holds the track", copy.length(), sound.readAllBytes().length);
		}
	}

	@Test
	public void refusesASoundWithoutStorageOrARingtoneWithoutAPhone() {
		A screen = open().get();
		allowWriteSettings(true);
		shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage permission is granted but the storage is removed, so setting an alarm sound ends
		// in a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		phone.pickTrackMenu(screen, 1, "Set as alarm sound");
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone the ringtone entry must be missing, so an AssertionError from
		// pickTrackMenu is the pass, and reaching the throw fails the test.
		try {
			phone.pickTrackMenu(screen, 1, "Set as ringtone");
			throw new IllegalStateException("a ringtone offered with no phone");
		} catch (AssertionError expected) {
			// no such entry
		}
	}

	@Test
	public void bindsTheCacheAndMergesItsOldCacheFile() throws Exception {
		// The old file is named after the screen class, e.g. a class named Main gives
		// Main_cache.dat.
		String oldFile = screen().getSimpleName() + "_cache.dat";
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap(oldFile, null);
		// Writes a map marking one URL as cached into the old file; once the screen has bound the
		// cache service, that URL must show as cached.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setCached("http://old/track.mp3", true);
		old.writeTo(phone.app, oldFile);
		open();
		AudioCacheService cache = phone.service(AudioCacheService.class);
		phone.runUntil(() -> cache.isCached("http://old/track.mp3"));
	}
}
