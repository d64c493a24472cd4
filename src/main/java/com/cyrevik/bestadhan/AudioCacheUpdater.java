package com.cyrevik.bestadhan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the one in use: for SET_DOWNLOADED it marks KEY
 * downloaded at PATH in AUDIO_CACHE_FILENAME, saves that file and answers SAVED, CANCELLED or
 * ERROR with the extras it was given. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null || !"com.cyrevik.bestadhan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.KEY");
		String path = intent.getStringExtra("com.cyrevik.bestadhan.extra.PATH");
		String result = "com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.SAVED";
		try {
			// The registered map if there is one, else the file's content, else a new map.
			AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
			if(cache==null) {
				cache = new AudioCacheMap(null);
				try (DataInputStream stream = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
					cache.read(stream);
				} catch (FileNotFoundException ignored) { }
				AudioCacheService.registerCacheMap(filename, cache);
			}
			cache.setPath(key, path);
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cache);
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.ERROR";
		}
		if(cancelled) result = "com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.CANCELLED";
		Intent answer = new Intent(result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
