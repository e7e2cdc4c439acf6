/*
 * A new Phone opens each launcher screen, while the first Phone only answers the package query.
 * Printing waits until at least one row shows, then lists each row's title and description and the
 * player line. The screenshot comes from measuring and laying out the window's decor view at the
 * display size, drawing it into an ARGB bitmap and compressing that as PNG.
 */
package com.nordeto.jayztopofsong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a phone would (README: the start command): opens each launcher screen of the
 * manifest, prints what it shows and writes a screenshot of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.nordeto.jayztopofsong");
		File screens = new File("target/screens");
		// mkdirs makes the whole path and its result is not checked, so an existing folder is
		// fine.
		screens.mkdirs();
		for (ResolveInfo entry : new Phone().app.getPackageManager().queryIntentActivities(launcher, 0)) {
			Phone phone = new Phone();
			Activity screen = phone.open(Class.forName(entry.activityInfo.name).asSubclass(Activity.class)).get();
			System.out.println("== " + screen.getTitle());
			ViewGroup rows = Phone.rows(screen);
			// A screen with an expandable playlist gets its tracks from its playlist manager.
			phone.runUntil(() -> rows.getChildCount() > 0);
			for (int i = 0; i < rows.getChildCount(); i++)
				System.out.println("  " + Phone.text(rows.getChildAt(i), R.id.title) + " - " + Phone.text(rows.getChildAt(i), R.id.description));
			System.out.println("  [" + Phone.text(screen, R.id.track_title) + "] " + Phone.text(screen, R.id.time_current)
					+ " / " + Phone.text(screen, R.id.time_total));
			View decor = screen.getWindow().getDecorView();
			int width = screen.getResources().getDisplayMetrics().widthPixels;
			int height = screen.getResources().getDisplayMetrics().heightPixels;
			// The decor is measured EXACTLY at the display size and laid out before drawing; a
			// view never laid out has no size to draw.
			decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, width, height);
			Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			// Named by the part after the last dot, e.g. a.b.MainActivity gives MainActivity.png.
			File png = new File(screens, entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1) + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  screenshot: " + png);
		}
	}
}
