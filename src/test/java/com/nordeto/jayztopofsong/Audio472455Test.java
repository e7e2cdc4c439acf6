/*
 * Runs the shared screen checks on Audio472455 with its three expected track titles, plus one test
 * of its playlist manager's life cycle. That test refreshes the list and reopens while the saved
 * file is fresh, expecting a load with no expansion. It then ages the saved timestamp by two days
 * and expects a reopen to expand again.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

public class Audio472455Test extends ScreenJobsTest<Audio472455> {
	@Override
	Class<Audio472455> screen() {
		return Audio472455.class;
	}

	@Override
	String title() {
		return "Playlist Songs";
	}

	@Override
	String[] trackTitles() {
		return new String[]{"Placeholder track 1", "Placeholder playlist track A", "Placeholder playlist track B"};
	}

	@Test
	public void refreshesItsPlaylistAndLoadsTheSavedOneWhileFresh() throws Exception {
		ActivityController<Audio472455> controller = open();
		// The refresh is clicked only once the manager reports SAVED after opening.
		phone.runUntil(() -> Audio472455_PlaylistManager.getStatus(phone.app) == PlaylistStatus.SAVED);
		MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		// The refresh item carries an action view while it works and loses it when done, which the
		// test uses as the end of the refresh.
		assertNotNull(refresh.getActionView());
		phone.runUntil(() -> refresh.getActionView() == null);
		assertEquals(3, Phone.rows(controller.get()).getChildCount());
		phone.runUntil(() -> Audio472455_PlaylistManager.getStatus(phone.app) == PlaylistStatus.SAVED);

		controller.pause().stop().destroy();
		String broadcast = Audio472455_PlaylistManager.getActionPrefix() + "broadcast.";
		// The watcher is made after the first screen is destroyed, so it records only broadcasts
		// from the second open.
		Phone watcher = new Phone(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED");
		open();
		assertNotNull(watcher.last(broadcast + "PLAYLIST_LOADED"));
		assertNull(watcher.last(broadcast + "PLAYLIST_EXPANDED"));
		phone.runUntil(() -> Audio472455_PlaylistManager.getStatus(phone.app) == PlaylistStatus.SAVED);

		JSONObject saved = new JSONObject(Playlist.readAll(phone.app.openFileInput("Audio472455_playlist.json")));
		// Two days is 2 * 86400000 ms, and the file is written back as UTF-8 with that older
		// timestamp.
		saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = phone.app.openFileOutput("Audio472455_playlist.json", 0)) {
			out.write(saved.toString().getBytes("UTF-8"));
		}
		// Clearing the static playlist makes the next open go to the file rather than to memory.
		Audio472455_PlaylistManager.setCurrentPlaylist(null);
		watcher.broadcasts.clear();
		// The stale file leads to an EXPANDED broadcast, and the screen still shows three rows.
		ActivityController<Audio472455> stale = open();
		assertEquals(3, Phone.rows(stale.get()).getChildCount());
		assertNotNull(watcher.last(broadcast + "PLAYLIST_EXPANDED"));
		phone.runUntil(() -> Audio472455_PlaylistManager.getStatus(phone.app) == PlaylistStatus.SAVED);
	}
}
