/*
 * Looks up theme attributes through resolve, which gives null when the theme lacks the attribute.
 * Each caller turns that null into 0, -1 or a colour derived from its argument.
 */
package com.nordeto.jayztopofsong;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads colours and styles from a screen's theme.
final class ThemeUtils {
	private static TypedValue resolve(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points to another gives the final
		// value.
		return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
	}

	static int resolveResourceId(Context context, int attr) {
		TypedValue value = resolve(context, attr);
		return value != null ? value.resourceId : 0;
	}

	static int resolveColor(Context context, int attr) {
		TypedValue value = resolve(context, attr);
		if (value == null)
			return -1;
		// A value backed by a resource is read from that resource; otherwise data holds the colour
		// itself.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	// The theme's secondary text colour; the given colour half seen when it has none.
	static int getSecondaryColor(Context context, int color) {
		TypedValue value = resolve(context, android.R.attr.textColorSecondary);
		// 0xff336699 becomes 0x80336699: the colour is kept and its alpha set to half.
		return value != null ? resolveColor(context, android.R.attr.textColorSecondary) : (color & 0x00ffffff) | 0x80000000;
	}
}
