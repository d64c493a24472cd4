/*
 * Holds the in-memory audio cache map for one cache file and keeps it in step with worker services
 * that load, save, download and update it, relaying their local broadcasts as the service's own
 * AudioCache broadcasts. Clients call the AudioCacheControl methods through the binder or send
 * action intents to onStartCommand. Maps are shared with the workers through a static registry
 * keyed by cache filename. A download started here runs FileDownloader, whose results come back to
 * FileDownloaderReceiver and are applied to the live map, or forwarded to AudioCacheUpdater when
 * tagged with another cache file. lastChangeTime against lastSaveTime decides whether a save is
 * due, and activeDownloads decides when the service leaves the foreground.
 */
package com.cyrevik.bestadhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this very instance through the LocalBinder returned by onBind, so the public
 * methods below run directly on the live map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Names the cache file the live map belongs to; it tags each download so results can later be
	 * routed back to the right map.
	 */
	String currentFilename = "";
	/**
	 * Registry shared by every instance, created on first registration. ConcurrentHashMap rejects
	 * null values, which is why registerCacheMap removes the entry rather than storing null.
	 */
	private static Map<String,AudioCacheMap> cacheMaps = null;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when the saver reports SAVED. hasChanged compares it with lastChangeTime: a change at
	 * 1000 and a save at 900 means a save is due; a SAVED at 1200 clears that.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Turns the map's own delete results into DELETED or ERROR broadcasts; it is attached to every
	 * map this service adopts and detached in onDestroy.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if(success) {
				broadcastDeleted(key, path);
			} else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
			}
		}
	};
	/**
	 * This first map carries only the delete listener; onCreate attaches statusListener, or
	 * replaces the map if it is the shared EMPTY one.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheControl.StatusListener externalListener;
	/**
	 * Every status change stamps lastChangeTime, so the next saveIfChanged writes the map, then
	 * broadcasts the status name and item key.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cyrevik.bestadhan.extra.STATUS", status.name());
			intent.putExtra("com.cyrevik.bestadhan.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if(externalListener!=null)
				externalListener.onStatusChanged(key,status);
		}
	};
	/**
	 * Keys of downloads started here or reported DOWNLOADING. The set is reset to null whenever it
	 * empties, so every reader null-checks it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of downloads started by startDownload; result handlers count it down and clamp it at
	 * zero.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Cache file the saver is writing; a second save of the same name is skipped until SAVED,
	 * CANCELLED or ERROR clears it.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * When non-empty, this file is loaded as soon as the running save ends with any outcome.
	 */
	private String pendingFilename = "";
	/**
	 * Cache file the loader is reading; repeat loads of it are skipped, and loader broadcasts for
	 * any other name are ignored.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	//static methods
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored, so the registry never holds an empty key and
        // getCacheMap returns null for them.
        if(filename==null || filename.length()<=0) return;
        if(cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps!=null)
            if(cache!=null) cacheMaps.put(filename,cache);
            else cacheMaps.remove(filename);
    }

	/**
	 * Reads the boolean "notfound_" + filename from the private "AudioCacheService" preferences,
	 * defaulting to false; filename must not be null, since length() is called on it.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		if(filename.length()>0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(pref!=null) {
				return pref.getBoolean("notfound_"+filename, false);
			}
		}
		return false;
	}

    /**
     * Only ever sets the flag to true; apply() writes it in the background, so a read right after
     * still sees the new value through the same SharedPreferences object.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(pref!=null) {
                SharedPreferences.Editor edit = pref.edit();
                if(edit!=null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

	//private methods
    private boolean hasChanged() {
		// True only when the last change is strictly later than the last save; equal timestamps
		// count as saved.
		return lastChangeTime>lastSaveTime;
	}

	private void saveIfChanged() {
		if(hasChanged()) {
			System.currentTimeMillis();
			// Always saves under currentFilename, which is how downloads draining to zero and
			// onDestroy persist the live map.
			saveCache(currentFilename);
		}
	}

	private void startSaver(String filename, AudioCacheMap cache) {
		// Matching savingFilename skips the request, so repeated save calls during one save start
		// a single saver. The map is registered first so the saver can reach it through
		// getCacheMap by that name.
		if(filename!=null && filename.length()>0 && cache!=null && !filename.equals(savingFilename)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cache);
			i.putExtra("com.cyrevik.bestadhan.extra.FILENAME",filename);
			savingFilename = filename;
			// On Android 8 and later a service started this way must itself call startForeground
			// soon after it starts.
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * Built once and reused, so progress updates only swap the text and bar; the channel id
	 * matches the channel created in onCreate, and setOnlyAlertOnce keeps repeated notify calls
	 * silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet keeps each key once, so a key added both at start and on DOWNLOADING is still
	 * removed by a single remove.
	 */
	private void addPendingDownload(String key) {
		if(pendingDownloads==null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	
	/**
	 * Generic error with an empty FILE and no ERROR_MESSAGE extra, used for loader, saver and
	 * download failures without a message.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.bestadhan.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.bestadhan.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.cyrevik.bestadhan.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always writes the live map; a filename other than currentFilename stores the current map
	 * under that name and registers it there.
	 */
	void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * With no registered map for filename, a fresh map is registered and a load started;
	 * copyPrevious is not used in that case. A later LOADED broadcast for the same current file
	 * calls back here and finds the registered map. With a registered map, it is adopted, gets
	 * both listeners, and with copyPrevious first merges the previous live map into it.
	 */
	void setCurrentFile(String filename, boolean copyPrevious) {
		AudioCacheMap cache = getCacheMap(filename);
		if(cache==null) {
			this.cache = new AudioCacheMap(deleteCallback);
			this.cache.statusListener = statusListener;
			registerCacheMap(filename,this.cache);
			startLoader(filename);
		} else {
			cache.deleteListener = deleteCallback;
			cache.statusListener = statusListener;
			if(copyPrevious && this.cache!=null && cache!=this.cache) {
				cache.mergeFrom(this.cache);
			}
			this.cache = cache;
		}
		currentFilename = filename;
	}

	void startLoader(String filename) {
		// A repeat call for the name already loading is skipped; unlike the saver, the loader is
		// started as a plain service.
		if(filename!=null && filename.length()>0 && !filename.equals(loadingFilename)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.cyrevik.bestadhan.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(i);
			// Clearing pendingFilename here stops the saver receivers from starting the same load
			// a second time.
			if(filename.equals(pendingFilename)) pendingFilename = "";
		}
	}
	
	/**
	 * DELETED and DOWNLOADED both carry the item key in FROM_URI and its local path in TO_PATH.
	 */
	void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.bestadhan.extra.FROM_URI", key);
		intent.putExtra("com.cyrevik.bestadhan.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.bestadhan.extra.FROM_URI", key);
		intent.putExtra("com.cyrevik.bestadhan.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.bestadhan.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.bestadhan.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	boolean isPending(String filename) {
		// Null-safe: false when nothing is pending or filename is null.
		return pendingDownloads!=null && filename!=null && pendingDownloads.contains(filename);
	}
	//interface methods
	public boolean hasItem(String filename) {
		// The item accessors below delegate to the live map, which is null only after onDestroy.
		return cache!=null && cache.hasItem(filename);
	}

	public CacheItem getItem(String filename) {
		if(cache!=null) return cache.getItem(filename);
		// After onDestroy, returns CacheItem.empty() rather than null, so callers need no null
		// check.
		return CacheItem.empty();
	}

	@Override
	public boolean downloadDefault(String filename) {
		// A plain download: no overwrite, no autoplay and no success intent.
		return startDownload(filename, false, false, null);
	}

	public boolean isDownloaded(String filename) {
		return cache!=null && cache.isDownloaded(filename);
	}

	@Override
	public boolean deleteItem(String filename) {
		// Returns false for a null or empty name, when no connection is reported, or when the item
		// is not marked downloaded.
		if(cache==null || filename==null || filename.length()<=0 || !ConnectionUtils.isConnected()) return false;
		if(cache.isDownloaded(filename)) {
			final String path = cache.getPath(filename);
			if(path!=null && path.length()>0) {
				// When the file exists, deletion is handed to FileDeleteTask and the map is only
				// updated in its callback, so true here means started, not finished. A missing
				// file just resets the item without a broadcast, and an empty path returns true
				// with nothing changed.
				if(new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if(success) {
								// The item is reset to not downloaded with status READY before
								// DELETED goes out, so listeners that read the map see the new
								// state.
								cache.setDownloaded(filename,false);
								cache.setStatus(filename, CacheItem.Status.READY);
								broadcastDeleted(filename,path);
							} else {
								broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,path));
							}
						}
					}).execute(path);
					return true;
				} else {
					cache.setDownloaded(filename,false);
					cache.setStatus(filename, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent onSuccessIntent) {
		// A key already pending returns true without starting a second download.
		if(isPending(filename)) return true;
		if (cache!=null && filename!=null && filename.length()>0) {
			// Unless overwrite is set, a downloaded item whose file still exists is answered with
			// ALREADY_IN_CACHE and status READY; if the file is gone, it falls through to a fresh
			// download.
			if(!overwrite && cache.isDownloaded(filename)) {
				String path = cache.getPath(filename);
				File file = new File(path);
				if(file.exists()) {
					cache.setStatus(filename, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.cyrevik.bestadhan.extra.FROM_URI", filename);
					intent.putExtra("com.cyrevik.bestadhan.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// Without a connection nothing is queued and false is returned.
			if(ConnectionUtils.isConnected()) {
				cache.setStatus(filename, CacheItem.Status.QUEUED);
				// The result of mkdirs is not checked; it is false when the directory already
				// exists.
				new File(cache.getDirectory()).mkdirs();
				// A new path is created and stored in the map before the intent is built, and
				// TO_PATH reads it back from the map.
				String path = cache.createPath(filename);
				cache.setPath(filename, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.cyrevik.bestadhan.extra.FROM_URI", filename);
				intent.putExtra("com.cyrevik.bestadhan.extra.TO_PATH", cache.getPath(filename));
				intent.putExtra("com.cyrevik.bestadhan.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.cyrevik.bestadhan.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file current now; FileDownloaderReceiver
				// compares this tag with currentFilename to decide whether the result goes to the
				// live map or to AudioCacheUpdater.
				intent.putExtra("com.cyrevik.bestadhan.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.cyrevik.bestadhan.extra.TIMESTAMP", System.currentTimeMillis());
				if(onSuccessIntent!=null)
					intent.putExtra("com.cyrevik.bestadhan.extra.AUTOPLAY_INTENT", onSuccessIntent);
				intent.putExtra("com.cyrevik.bestadhan.extra.OVERWRITE", false);
            	// Responses of type text/html are listed as unacceptable to the downloader.
            	ArrayList<String> unacceptable = new ArrayList<>();
            	unacceptable.add("text/html");
            	intent.putStringArrayListExtra("com.cyrevik.bestadhan.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				// Each download started counts one active download and enters the foreground.
				// Downloader and updater results count it down, and at zero the service saves if
				// changed and leaves the foreground.
				activeDownloads++;
				// Uses the same notification id that PROGRESS updates post to, so progress
				// replaces this notification in place.
				Notification notification = getNotificationBuilder().setContentText("").build();
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				// Added after the downloader is started; this makes later calls return early and
				// marks the result as one counted in activeDownloads.
				addPendingDownload(filename);
				return true;
			}
		}
		return false;
	}

	public String getItemPath(String filename) {
		// After onDestroy, returns an empty string rather than a path.
		if(cache!=null)
			return cache.getPath(filename);
		return "";
	}

	public void setItemFlag(String filename, boolean flag) {
		if(cache!=null)
			cache.setDownloaded(filename, flag);
	}

	@Override
	public void setItemStatus(String filename, CacheItem.Status status) {
		if(cache!=null)
			cache.setStatus(filename,status);
	}

	@Override
	public void setItemProgress(String filename, int progress) {
		if(cache!=null)
			cache.setProgress(filename,progress);
	}

	public void setSavedPosition(String uri, int position) {
		if(cache!=null)
			cache.setSavedPosition(uri,position);
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename!=null && filename.length()>0 && cacheMaps!=null)
			return cacheMaps.get(filename);
		return null;
	}

	//Overrides----------------------------
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this same service instance.
		return new LocalBinder<>(this); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before anything broadcasts, since every broadcast helper and receiver
		// registration uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8: low importance, hidden on the lock
		// screen, no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replacing the shared EMPTY map keeps statusListener from being attached to it.
		if(cache==null || cache==AudioCacheMap.EMPTY) cache = new AudioCacheMap(deleteCallback);
		cache.statusListener = statusListener;
		// Each receiver is registered once, guarded by its null field; onDestroy unregisters it
		// and nulls the field.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.bestadhan.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cyrevik.bestadhan.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyrevik.bestadhan.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyrevik.bestadhan.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.bestadhan.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver!=null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.bestadhan.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cyrevik.bestadhan.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.bestadhan.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver!=null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starting with an empty saving name lets the first save request through the guard
				// in startSaver.
				savingFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise, an empty loading name lets the first load through startLoader's guard.
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver!=null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, then saveIfChanged runs while cache still holds the live
		// map, since startSaver registers and passes that map; only after that are the listeners
		// detached and the map dropped.
		if(downloaderReceiver!=null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver!=null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver!=null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver!=null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(cache!=null) {
			cache.statusListener = null;//prevent broadcasting status changes
			cache.deleteListener = null;//prevent broadcasting delete results
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service.
		String action = intent.getAction();
		if(action.equals("com.cyrevik.bestadhan.AudioCache.action.START")) {
			
		} else if (action.equals("com.cyrevik.bestadhan.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFilename, for both SAVE_CACHE and
			// LOAD_CACHE.
			String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
			if((filename == null||filename.length()==0) && currentFilename!=null && currentFilename.length()>0)
				filename = currentFilename;
			// Reduces to: save unless ONLY_IF_CHANGED is true and nothing changed. With
			// ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 800, no save starts.
			if(!intent.getBooleanExtra("com.cyrevik.bestadhan.extra.ONLY_IF_CHANGED", false)||(intent.getBooleanExtra("com.cyrevik.bestadhan.extra.ONLY_IF_CHANGED", false)&&hasChanged()))
				saveCache(filename);
		} else if (action.equals("com.cyrevik.bestadhan.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
			if((filename == null||filename.length()==0) && currentFilename!=null && currentFilename.length()>0)
				filename = currentFilename;
			startLoader(filename);
		} else if(action.equals("com.cyrevik.bestadhan.AudioCache.action.SET_ITEM")) {
			
		} else if(action.equals("com.cyrevik.bestadhan.AudioCache.action.DOWNLOAD")) {
			// FROM_URI is the item key; OVERWRITE and AUTOPLAY default to false, and
			// AUTOPLAY_INTENT may be absent.
			startDownload(intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI"), intent.getBooleanExtra("com.cyrevik.bestadhan.extra.OVERWRITE", false), intent.getBooleanExtra("com.cyrevik.bestadhan.extra.AUTOPLAY", false), intent.getParcelableExtra("com.cyrevik.bestadhan.extra.AUTOPLAY_INTENT"));
		} else if(action.equals("com.cyrevik.bestadhan.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI"));
		}
		// The system does not recreate the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, for later binds.
		return true;
	}

	/**
	 * Applies loader results; each action is acted on only for the current file or the name in
	 * loadingFilename, except in merge mode.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge mode: another cache file was loaded and its registered map becomes the
					// live map, after the current live map is merged into it, and is re-registered
					// under currentFilename. The source file is then deleted, marked not found and
					// dropped from the registry, and the change stamp makes the next saveIfChanged
					// write the merged map under currentFilename.
					if (intent.getBooleanExtra("com.cyrevik.bestadhan.extra.MERGE_AND_DELETE", false)) {
						if(filename.length()>0 && !filename.equals(currentFilename)) {
							AudioCacheMap cache = getCacheMap(filename);
							if(cache!=null) {
								//copy over cache to currentFilename
								if (cache != null) {
									cache.deleteListener = deleteCallback;
									cache.statusListener = statusListener;
									if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache!=null) {
										cache.mergeFrom(AudioCacheService.this.cache);
									}
									AudioCacheService.this.cache = cache;
									registerCacheMap(currentFilename, AudioCacheService.this.cache);
								}
								//delete filename
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if(file.exists())
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {}
									}).execute(path);
								//mark filename as not found
								markNotFound(AudioCacheService.this,filename);
								if(cacheMaps!=null) {
								    cacheMaps.remove(filename);
                                }
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						// A normal LOADED is applied only for the current file; loads for other
						// files are ignored here.
						if (filename.equals(currentFilename)) {
							// copyPrevious true merges the map that was live while loading into
							// the loaded map before it is adopted.
							setCurrentFile(filename, true);
							if (filename.equals(pendingFilename)) pendingFilename = "";
							// The change stamp marks the loaded map as unsaved, so the next
							// saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
				// A cancel counts only for the load in flight; it clears the guard so the file can
				// be loaded again.
				if(filename!=null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
				// In merge mode a missing file is only marked not found, with no broadcast;
				// otherwise the load in flight ends with a generic error.
				if(intent.getBooleanExtra("com.cyrevik.bestadhan.extra.MERGE_AND_DELETE",false)) {
					markNotFound(AudioCacheService.this,filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if("com.cyrevik.bestadhan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
				// Errors from merge-mode loads are not broadcast.
				if(!intent.getBooleanExtra("com.cyrevik.bestadhan.extra.MERGE_AND_DELETE",false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Each of the three outcomes clears savingFilename and then starts any pending load. Only
	 * SAVED stamps lastSaveTime, so after a cancel or error hasChanged stays true and a later
	 * saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.cyrevik.bestadhan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename)) {
					// Stamped when the broadcast arrives, not when the saver read the map.
					lastSaveTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.cyrevik.bestadhan.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(i);
					savingFilename = "";
					if(pendingFilename!=null && pendingFilename.length()>0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if("com.cyrevik.bestadhan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(pendingFilename!=null && pendingFilename.length()>0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if("com.cyrevik.bestadhan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(pendingFilename!=null && pendingFilename.length()>0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Applies downloader results. isCurrent is true when the download was tagged with the current
	 * cache file; otherwise a result still reaches the live map if the map already has the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = false;
			String filename = intent.getStringExtra("com.cyrevik.bestadhan.extra.AUDIO_CACHE_FILENAME");
			if(filename!=null && filename.equals(currentFilename)) isCurrent = true;
			if ("com.cyrevik.bestadhan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if (isCurrent || cache.hasItem(key)) {
						String path = intent.getStringExtra("com.cyrevik.bestadhan.extra.TO_PATH");
						cache.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Adding the key here as well lets a DOWNLOADING for a key not started by
						// this instance still count as pending.
						addPendingDownload(key);
						Intent i = new Intent();
						i.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.cyrevik.bestadhan.extra.FROM_URI", key);
						i.putExtra("com.cyrevik.bestadhan.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.cyrevik.bestadhan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					boolean broadcast = false;
					if (isCurrent||cache.hasItem(key)) {
						String path = intent.getStringExtra("com.cyrevik.bestadhan.extra.TO_PATH");
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);
						// The success intent is sent only when AUTOPLAY was set; a cancelled
						// PendingIntent is ignored.
						if(intent.getBooleanExtra("com.cyrevik.bestadhan.extra.AUTOPLAY",false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.bestadhan.extra.AUTOPLAY_INTENT");
							if(pendingIntent!=null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) { }
							}
						}
						// The flag is taken before the key leaves pendingDownloads, since
						// isPending would be false afterwards; it only gates the count, while
						// DOWNLOADED is broadcast either way.
						if (isCurrent || isPending(key)) broadcast = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						if (broadcast) {
							activeDownloads--;
							// At zero the map is saved if changed and stopForeground(true) also
							// removes the download notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is forwarded to AudioCacheUpdater,
					// whose SAVED, CANCELLED and ERROR come back to AudioCacheUpdaterReceiver for
					// the pending and count bookkeeping.
					if (!isCurrent) {
                        String path = intent.getStringExtra("com.cyrevik.bestadhan.extra.TO_PATH");
					    if(filename!=null && !filename.isEmpty() && key!=null && !key.isEmpty() && path!=null && !path.isEmpty()) {
                            // the download belongs to another cache file, so update that file instead
                            Intent i = new Intent("com.cyrevik.bestadhan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying all extras passes AUTOPLAY and AUTOPLAY_INTENT on to the
                            // updater along with the key and path.
                            if (intent != null) i.putExtras(intent.getExtras());
                            i.putExtra("com.cyrevik.bestadhan.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.cyrevik.bestadhan.extra.KEY", key);
                            i.putExtra("com.cyrevik.bestadhan.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
				}
			} else if ("com.cyrevik.bestadhan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if (isCurrent||cache.hasItem(key)) {
						long bytesReceived = intent.getLongExtra("com.cyrevik.bestadhan.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.cyrevik.bestadhan.extra.TOTAL_BYTES", 0);
						// The notification shows only the last path segment, cutting at '/' or
						// else '\': "/sdcard/audio/a1.mp3" gives "a1.mp3". A missing path shows an
						// empty text.
						String name = "";
						String path = intent.getStringExtra("com.cyrevik.bestadhan.extra.TO_PATH");
						if (path != null) {
							name = path;
							int position = name.lastIndexOf('/');
							if (position < 0) position = name.lastIndexOf('\\');
							if (position >= 0) name = name.substring(position + 1);
						}
						// Byte counts are cast to int for setProgress; a missing TOTAL_BYTES gives
						// a maximum of 0.
						Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) bytesReceived, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.cyrevik.bestadhan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI");
				// The status becomes CANCELLED in either case; only a current or pending download
				// leaves the pending set and counts down.
				if((key != null && key.length() > 0) && (isCurrent||cache.hasItem(key))) {
					if (isCurrent || isPending(key)) {
						cache.setStatus(key, CacheItem.Status.CANCELLED);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						cache.setStatus(key, CacheItem.Status.CANCELLED);
					}
				}
			} else if ("com.cyrevik.bestadhan.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI");
				if ((key != null && key.length() > 0) && (isCurrent||cache.hasItem(key))) {
					cache.setStatus(key, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.cyrevik.bestadhan.extra.ERROR_MESSAGE");
					// A non-empty message is relayed without a FILE extra; otherwise the generic
					// error with an empty FILE is sent.
					if(errorMessage!=null && errorMessage.length()>0) {
						Intent i = new Intent();
						i.setAction("com.cyrevik.bestadhan.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.cyrevik.bestadhan.extra.ERROR_MESSAGE", errorMessage);
						localBroadcastManager.sendBroadcast(i);
					} else {
						broadcastError();
					}
					// As with cancels, only a current or pending download counts down and may end
					// the foreground state.
					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles updater results for downloads tagged with another cache file. The live map is never
	 * touched; SAVED mirrors DOWNLOADED by sending any autoplay intent and a DOWNLOADED broadcast,
	 * and all three outcomes count down pending downloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.KEY");
				if(key != null && key.length() > 0) {
					boolean broadcast = false;
					String path = intent.getStringExtra("com.cyrevik.bestadhan.extra.PATH");
					if(intent.getBooleanExtra("com.cyrevik.bestadhan.extra.AUTOPLAY",false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.bestadhan.extra.AUTOPLAY_INTENT");
						if(pendingIntent!=null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) { }
						}
					}
					// Taken before removal from pendingDownloads, for the same reason as in
					// FileDownloaderReceiver.
					if (isPending(key)) broadcast = true;
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					if (broadcast) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.KEY");
				if(key != null && key.length() > 0) {
					// A cancel or error only counts down a download still pending here; nothing is
					// broadcast for it.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.cyrevik.bestadhan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cyrevik.bestadhan.extra.KEY");
				if(key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
