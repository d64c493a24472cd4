package com.cyrevik.bestadhan;

/**
 * One entry of an AudioCacheMap, keyed by the item's uri.
 */
public class CacheItem {
	public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

	/**
	 * The key: the uri the item is downloaded from.
	 */
	public String filename = "";
	/**
	 * True while a downloaded copy is kept at path.
	 */
	public boolean cached;
	public Status status = Status.NONE;
	public String path = "";
	public int progress;
	public int savedPosition;

	public CacheItem(String filename) {
		this.filename = filename;
	}

	CacheItem(CacheItem other) {
		filename = other.filename;
		cached = other.cached;
		status = other.status;
		path = other.path;
		progress = other.progress;
		savedPosition = other.savedPosition;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}
}
