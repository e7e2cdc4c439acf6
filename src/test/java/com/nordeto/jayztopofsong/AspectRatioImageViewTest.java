/*
 * Measures AspectRatioImageView holding a 200x100 bitmap under exact 400x100 specs and checks the
 * size it picks for each fit value. It also checks that a relativeTo ancestor with a widthRatio
 * shrinks the width the view works from.
 */
package com.nordeto.jayztopofsong;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Measures a 200x100 picture in a view declared with these attributes, offered 400x100. */
	private AspectRatioImageView measure(String fit, FrameLayout parent, String... more) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		// Extra attributes come as name and value pairs, each name looked up as an attr resource
		// of the app, so more must have an even length.
		for (int i = 0; i < more.length; i += 2)
			attrs.addAttribute(app.getResources().getIdentifier(more[i], "attr", app.getPackageName()), more[i + 1]);
		AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
		view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		if (parent != null)
			parent.addView(view);
		// Both specs are EXACTLY, yet the expected sizes differ from 400x100, so the view
		// overrides the offered size to keep the drawable's 2:1 ratio.
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void sizesItselfToItsDrawable() {
		// Fitting width keeps 400 and derives height 400 / 2 = 200. Fitting height keeps 100 and
		// gives width 200. Fitting both gives 200x100, the largest 2:1 size inside 400x100.
		AspectRatioImageView width = measure("width", null);
		assertEquals(400, width.getMeasuredWidth());
		assertEquals(200, width.getMeasuredHeight());

		AspectRatioImageView height = measure("height", null);
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(100, height.getMeasuredHeight());

		AspectRatioImageView both = measure("width|height", null);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void relativeToAnAncestorCapsTheSpace() {
		FrameLayout frame = new FrameLayout(app);
		frame.setId(android.R.id.list);
		frame.setLayoutParams(new ViewGroup.LayoutParams(300, 600));
		// The frame's 300 width times widthRatio 0.5 gives 150, and the 2:1 picture makes that 75
		// high.
		AspectRatioImageView view = measure("width", frame, "relativeTo", "@android:id/list", "widthRatio", "0.5");
		assertEquals(75, view.getMeasuredHeight());
	}
}
