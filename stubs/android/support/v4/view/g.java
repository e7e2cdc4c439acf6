// Stand-in for the support library's MenuItemCompat (obfuscated as g; not served by any registry
// here): b spins a menu item (the refresh action) by showing a progress bar in its place, a stops it.
package android.support.v4.view;

import android.view.MenuItem;

import com.nordeto.jayztopofsong.R;

public class g {
	public static void b(MenuItem item) {
		item.setActionView(R.layout.refresh_progress);
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
