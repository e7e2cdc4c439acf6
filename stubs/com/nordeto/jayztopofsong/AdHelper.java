// Stand-in for the ad service (ads are not rebuilt): shows no ad.
package com.nordeto.jayztopofsong;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void reset() {
	}
}
