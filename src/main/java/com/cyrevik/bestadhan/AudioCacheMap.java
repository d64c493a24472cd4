package com.cyrevik.bestadhan;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by uri. The services read and write it from their
 * worker threads while the screen changes it, so every access is synchronized.
 */
public class AudioCacheMap {
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private static final int VERSION = 1;

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	public AudioCacheControl.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final Map<String,CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the item for key, adding an empty one first when there is none.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if(item==null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key) {
		return key!=null && items.containsKey(key);
	}

	/**
	 * A missing item gives CacheItem.empty(), never null.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key!=null ? items.get(key) : null;
		return item!=null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		if(key==null) return;
		synchronized(this) {
			obtain(key).status = status;
		}
		// Told outside the lock, since the listener sends broadcasts.
		AudioCacheControl.StatusListener listener = statusListener;
		if(listener!=null) listener.onStatusChanged(key, status);
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).cached;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		if(key!=null) obtain(key).cached = downloaded;
	}

	/**
	 * "" for an item without a path.
	 */
	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path) {
		if(key!=null) obtain(key).path = path!=null ? path : "";
	}

	public synchronized void setProgress(String key, int progress) {
		if(key!=null) obtain(key).progress = progress;
	}

	public synchronized void setSavedPosition(String key, int position) {
		if(key!=null) obtain(key).savedPosition = position;
	}

	/**
	 * Copies the other map's items in; they replace items with the same key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if(other==null || other==this) return;
		Map<String,CacheItem> copies = new LinkedHashMap<>();
		synchronized(other) {
			for(CacheItem item : other.items.values()) copies.put(item.filename, new CacheItem(item));
		}
		synchronized(this) {
			items.putAll(copies);
		}
	}

	/**
	 * The folder downloads go to, on external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "bestadhan/audio_cache").getAbsolutePath();
	}

	/**
	 * A file in getDirectory() named after the last segment of the uri, without its query, with
	 * characters unsafe in a file name turned into '_'. A uri ending in '/' gets a name made from
	 * its hash.
	 */
	public String createPath(String key) {
		String name = key!=null ? key : "";
		int end = name.indexOf('?');
		if(end>=0) name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/')+1);
		if(name.length()==0) name = Integer.toHexString(String.valueOf(key).hashCode());
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized void write(DataOutputStream stream) throws IOException {
		stream.writeInt(VERSION);
		stream.writeInt(items.size());
		for(CacheItem item : items.values()) {
			stream.writeUTF(item.filename);
			stream.writeBoolean(item.cached);
			stream.writeUTF(item.status.name());
			stream.writeUTF(item.path);
			stream.writeInt(item.progress);
			stream.writeInt(item.savedPosition);
		}
	}

	public synchronized void read(DataInputStream stream) throws IOException {
		if(stream.readInt()!=VERSION) throw new IOException("Unknown cache file version");
		int count = stream.readInt();
		for(int i = 0; i<count; i++) {
			CacheItem item = new CacheItem(stream.readUTF());
			item.cached = stream.readBoolean();
			item.status = CacheItem.Status.valueOf(stream.readUTF());
			item.path = stream.readUTF();
			item.progress = stream.readInt();
			item.savedPosition = stream.readInt();
			items.put(item.filename, item);
		}
	}
}
