package com.cyrevik.bestadhan;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectionUtils {
	/**
	 * True when the active network is connected. Callers give no Context, so the application's
	 * own is used.
	 */
	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}
}
