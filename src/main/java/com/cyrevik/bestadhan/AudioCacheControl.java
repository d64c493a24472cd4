package com.cyrevik.bestadhan;

/**
 * What the screen may ask of the audio cache.
 */
public interface AudioCacheControl {
	boolean downloadDefault(String filename);

	boolean deleteItem(String filename);

	void setItemStatus(String filename, CacheItem.Status status);

	void setItemProgress(String filename, int progress);

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
