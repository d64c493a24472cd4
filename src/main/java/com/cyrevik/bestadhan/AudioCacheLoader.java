package com.cyrevik.bestadhan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files, registers the map under the file's name and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the MERGE_AND_DELETE flag it was
 * given.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null) return;
		String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
		boolean merge = intent.getBooleanExtra("com.cyrevik.bestadhan.extra.MERGE_AND_DELETE", false);
		String result;
		AudioCacheMap cache = new AudioCacheMap(null);
		try (DataInputStream stream = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			cache.read(stream);
			result = "com.cyrevik.bestadhan.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			result = "com.cyrevik.bestadhan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: a status name this version does not know.
			result = "com.cyrevik.bestadhan.AudioCacheLoader.broadcast.ERROR";
		}
		if(cancelled) {
			result = "com.cyrevik.bestadhan.AudioCacheLoader.broadcast.CANCELLED";
		} else if("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.LOADED".equals(result)) {
			AudioCacheService.registerCacheMap(filename, cache);
		}
		Intent answer = new Intent(result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.cyrevik.bestadhan.extra.FILENAME", filename);
		answer.putExtra("com.cyrevik.bestadhan.extra.MERGE_AND_DELETE", merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	@Override
	public void onDestroy() {
		// A load still running when the service goes away is reported as CANCELLED.
		cancelled = true;
		super.onDestroy();
	}
}
