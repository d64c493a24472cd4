package com.cyrevik.bestadhan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered for FILENAME to the app's file of that name and answers SAVED,
 * CANCELLED or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The plain notification the cache services show while they run in the foreground.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Replaces the app's file filename with the map.
	 */
	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			cache.write(stream);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called at once, as a foreground start requires, not when the intent's turn comes.
		startForeground(R.id.audio_cache_save_notification, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null) return;
		String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
		String result = "com.cyrevik.bestadhan.AudioCacheSaver.broadcast.ERROR";
		if(cache!=null) {
			try {
				write(this, filename, cache);
				result = "com.cyrevik.bestadhan.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(cancelled) result = "com.cyrevik.bestadhan.AudioCacheSaver.broadcast.CANCELLED";
		Intent answer = new Intent(result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.cyrevik.bestadhan.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		// A save still running when the service goes away is reported as CANCELLED.
		cancelled = true;
		super.onDestroy();
	}
}
