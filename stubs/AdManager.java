package com.cyrevik.bestadhan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the ad network is not rebuilt. No ad is loaded, so the ad area stays empty.
 */
final class AdManager {
	static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	static void onActivityRestart() {
	}
}
