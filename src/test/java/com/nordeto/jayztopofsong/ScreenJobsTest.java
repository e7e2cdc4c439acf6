package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs every screen does, through the screen itself, its services and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<A extends Activity> {
	final Phone phone = new Phone();

	abstract Class<A> screen();

	abstract String title();

	@Test
	public void opensWithItsTracksAndControls() {
		A screen = phone.open(screen()).get();
		assertEquals(title(), screen.getTitle().toString());
		assertEquals(2, Phone.rows(screen).getChildCount());
		assertEquals("Placeholder track 1", Phone.text(Phone.rows(screen).getChildAt(0), R.id.title));
		assertEquals("Placeholder description 2", Phone.text(Phone.rows(screen).getChildAt(1), R.id.description));
		assertEquals("No track", Phone.text(screen, R.id.track_title));
		assertEquals("0:00", Phone.text(screen, R.id.time_total));
	}
}
