package com.cyrevik.bestadhan;

import android.content.Context;

final class PodcastPreferences {
	/**
	 * Streaming is the only player this app has.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
