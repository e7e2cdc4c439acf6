/*
 * Runs the shared screen checks on Audio472461. Its own test checks that the screen shows no rows
 * while the manager's stored status is LOADING, then fills in once the loaded broadcast arrives
 * with a two-track playlist already set.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

public class Audio472461Test extends ScreenJobsTest<Audio472461> {
	@Override
	Class<Audio472461> screen() {
		return Audio472461.class;
	}

	@Override
	String title() {
		return "More Songs";
	}

	@Test
	public void leavesItsListToItsManagerWhileThatLoads() {
		// The status is stored in the manager's shared preferences under STATUS, and commit writes
		// it before the screen opens.
		phone.app.getSharedPreferences("com.nordeto.jayztopofsong.Audio472461.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		Audio472461 screen = phone.open(Audio472461.class).get();
		assertEquals(0, Phone.rows(screen).getChildCount());

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(phone.app);
		builder.name = "Audio472461/playlist_900219_503402_472461";
		Audio472461_PlaylistManager.setCurrentPlaylist(builder.fromResources(phone.app, R.array.APKTOOL_DUMMY_15,
				R.array.APKTOOL_DUMMY_16, R.array.APKTOOL_DUMMY_14, R.array.APKTOOL_DUMMY_17).build());
		// Only this broadcast tells the screen to read the playlist set just before, and runUntil
		// waits for its two rows.
		LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent(Audio472461_PlaylistManager.getActionPrefix()
				+ "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		phone.runUntil(() -> Phone.rows(screen).getChildCount() == 2);
	}
}
