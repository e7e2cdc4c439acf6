package com.nordeto.jayztopofsong;

import android.content.Context;

// The app's name, as its manifest labels it.
final class AppNameHelper {
	static int getAppNameResId(Context context) {
		// This is zero when the manifest label is a literal string rather than a string resource.
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int resId) {
		// Any id above zero is read as a string resource; zero or -1 falls back to the label the
		// package manager loads.
		return resId > 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
