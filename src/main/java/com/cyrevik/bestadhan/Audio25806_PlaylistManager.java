/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. Each step's status is stored in a private preferences file, so the static helpers can
 * check it from any context, and each outcome is sent as a local broadcast. LOAD reads a
 * serialized playlist from app-private storage with Playlist.Serializer and keeps the result in
 * the static loadedPlaylist. EXPAND rebuilds that playlist with tracks from four string-array
 * resources through Playlist.Builder and can then save it, while SAVE writes loadedPlaylist to a
 * named file. A CANCEL intent is handled in onStartCommand on the main thread: it flags the active
 * serializer and builder, and the worker checks those flags after each step.
 */
package com.cyrevik.bestadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25806_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives a single service instance. It is set after a successful LOAD or EXPAND
    * and by setLoadedPlaylist, and it is the only input read by EXPAND and SAVE.
    */
   private static Playlist loadedPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * In-memory copy of the last value passed to setStatus. broadcastError and the
    * PLAYLIST_NOT_LOADED broadcast report it, and onDestroy checks it for SAVING.
    */
   private volatile PlaylistStatus status;
   /**
    * These fields are volatile because onStartCommand and onDestroy write them on the main thread
    * while onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.Serializer playlistLoader;
   private volatile Playlist.Builder playlistExpander;
   /**
    * Nothing in this class clears this flag, so once a CANCEL arrives, every later LOAD or EXPAND
    * handled by this instance ends as cancelled.
    */
   private volatile boolean cancelled;

   public Audio25806_PlaylistManager() {
      super("Audio25806_PlaylistManager");
      // The field starts as UNKNOWN, but the persisted status read by getStatus may still hold a
      // value written by an earlier instance.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The maximum age is set to 0, which turns off the staleness check in loadPlaylist because only
    * positive values are checked. An intent that lacks this extra gets one day instead in
    * onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.LOAD", null, context, Audio25806_PlaylistManager.class);
      intent.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist, or null on any failure. Breaking out of notLoaded on a cancelled or
    * FAILED read leaves the status unchanged, so a plain failure stays LOADING. The exception
    * branches set NOT_FOUND or ERROR_LOADING and then return null.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.Serializer();
      done: {
         notLoaded: {
            if(this.playlistLoader != null) {
               PlaylistStatus result;
               try {
                  // The time is taken before reading, so the age is measured from when the request
                  // started, not from when the read finished.
                  long currentTimeMillis = System.currentTimeMillis();
                  this.playlistLoader.read(this, filename);
                  if(this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.Serializer.State.FAILED) {
                     break notLoaded;
                  }

                  // Example: timestamp 1,000 and now 86,402,000 give an age of 86,401,000. That
                  // exceeds a one-day maximum of 86,400,000, so the result is STALE and null is
                  // returned.
                  long age = currentTimeMillis - this.playlistLoader.timestamp;
                  // a positive maximum age rejects playlists that are too old or dated in the future
                  if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                     this.setStatus(PlaylistStatus.STALE);
                     break done;
                  }

                  playlist = new Playlist(this.playlistLoader, this, (byte)0);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the playlist here, before onHandleIntent stores it
                  // in loadedPlaylist and sends PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
                  break done;
               } catch (FileNotFoundException e) {
                  result = PlaylistStatus.NOT_FOUND;
               } catch (IOException e) {
                  e.printStackTrace();
                  result = PlaylistStatus.ERROR_LOADING;
               }

               this.setStatus(result);
            }
         }

         playlist = null;
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. Enum.valueOf would throw on a string that
    * is not a constant name, but setStatus only ever writes name().
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.cyrevik.bestadhan.Audio25806.PlaylistManager", Context.MODE_PRIVATE);
      return sharedPreferences != null && sharedPreferences.contains("STATUS")?PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())):PlaylistStatus.UNKNOWN;
   }

   public static String getActionPrefix() {
      return "com.cyrevik.bestadhan.Audio25806.PlaylistManager.";
   }

   /**
    * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
    * broadcast. An I/O failure while writing or closing also ends there, by way of the saveFailed
    * break.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new Playlist.Serializer(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         saveFailed: {
            DataOutputStream stream;
            try {
               // The serializer is marked RUNNING while the file is written. onDestroy leaves it
               // alone during this time because the status is SAVING.
               this.playlistLoader.state = Playlist.Serializer.State.RUNNING;
               stream = null;

               try {
                  // With MODE_PRIVATE, openFileOutput replaces any existing file of that name in
                  // the app's private files directory.
                  stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                  this.playlistLoader.write(stream);
                  this.playlistLoader.state = Playlist.Serializer.State.FINISHED;
               } catch (IOException e) {
                  this.playlistLoader.state = Playlist.Serializer.State.FAILED;
                  throw e;
               } finally {
                  if(stream != null) {
                     try {
                        stream.flush();
                        stream.close();
                     } catch (IOException closeError) {
                        throw closeError;
                     }
                  }

               }

               // SAVED and PLAYLIST_SAVED are reached only after the stream has closed without
               // error.
               this.setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction("com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
               e.printStackTrace();
               break saveFailed;
            }

            return;
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Updates the field and the preferences together. commit writes synchronously, so getStatus
    * calls from other components see the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyrevik.bestadhan.Audio25806.PlaylistManager", Context.MODE_PRIVATE);
      if(sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * The current status is always included. The filename and playlist id are added only when they
    * are non-null, so receivers must cope with both being absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * These helpers read the persisted status, not the field, so they reflect the last value
    * written by any instance, even after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isBusy(ContextWrapper wrapper) {
      PlaylistStatus result = getStatus(wrapper);
      return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus result = getStatus(wrapper);
      return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Cancels a pending or running serializer, but not during a save, so an interrupted write is
      // not marked CANCELLED. The builder is cancelled under the same pending-or-running rule.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.Serializer.State.PENDING || this.playlistLoader.state == Playlist.Serializer.State.RUNNING)) {
         this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.state == Playlist.Builder.State.PENDING || this.playlistExpander.state == Playlist.Builder.State.RUNNING)) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Playlist playlist;
         String filename;
         long maxAgeMillisecs;
         Intent broadcast;
         if("com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before validation, so isBusy reports true for the whole
            // request.
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age defaults to one day. A value of 0 or less
            // turns the staleness check off.
            maxAgeMillisecs = intent.getLongExtra("com.cyrevik.bestadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Results are broadcast only when nothing was cancelled. This check also sees a
            // builder left over from an earlier EXPAND in the same instance. On cancellation,
            // CANCELLED_LOADING overwrites whatever status loadPlaylist set.
            if(!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
               if(playlist != null) {
                  if(playlist != null) {
                     broadcast = new Intent();
                     broadcast.setAction("com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = playlist;
                     broadcast.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", filename);
                     broadcast.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  return;
               }

               // The STATUS extra explains the failure: NOT_FOUND, ERROR_LOADING, STALE, or
               // LOADING when the serializer ended in FAILED.
               broadcast = new Intent();
               broadcast.setAction("com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.STATUS", this.status.name());
               broadcast.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(broadcast);
               return;
            }

            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         // EXPAND needs a playlist already loaded. Without one, it ends in ERROR_EXPANDING with
         // neither a filename nor a playlist id.
         if("com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist loaded = loadedPlaylist;
            if(loaded != null) {
               String playlistId = loaded.id;
               // A missing resource id stays 0, which is not a valid resource id, so callers must
               // pass all four arrays.
               int filesResId = intent.getIntExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.cyrevik.bestadhan.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.cyrevik.bestadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.cyrevik.bestadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFilename = intent.getStringExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME");
               // Auto-saving needs both the flag and a filename that is not the empty string. A
               // null filename passes this check, and savePlaylist then turns it into
               // ERROR_SAVING.
               boolean automaticallySave = !"".equals(saveFilename) && intent.getBooleanExtra("com.cyrevik.bestadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, loaded.id);
                  playlist = null;
                  return;
               } else if(loaded != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder copies the metadata of the loaded playlist, and the new tracks
                     // are added from the four resource arrays.
                     this.playlistExpander = new Playlist.Builder(loaded.id, loaded.name);
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.title = loaded.title;
                        this.playlistExpander.description = loaded.description;
                        this.playlistExpander.subtitle = loaded.subtitle;
                        this.playlistExpander.category = loaded.category;
                        this.playlistExpander.path = loaded.folder;
                        this.playlistExpander.activityClassName = loaded.className;
                        playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        playlist = null;
                     }
                  } else {
                     playlist = null;
                  }
               } else {
                  playlist = null;
               }

               // Cancellation of the builder is checked after build, so a cancel that arrives
               // mid-build discards the result.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist; loadedPlaylist is replaced afterwards.
                  AudioService.onPlaylistExpanded(playlist);
                  if(playlist != null) {
                     broadcast = new Intent();
                     broadcast.setAction("com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = playlist;
                     broadcast.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  // The save runs in this same worker call, after the EXPANDED broadcast, so the
                  // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                  if(automaticallySave) {
                     this.savePlaylist(playlist, saveFilename);
                  }
                  return;
               }

               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again. When nothing has been loaded, the request ends in
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            playlist = loadedPlaylist;
            filename = intent.getStringExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
            return;
         }

         // cancelling is handled in onStartCommand
         if("com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.CANCEL".equals(action)) {
            return;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect at
      // once instead of waiting behind the queued work. super still queues the intent, and
      // onHandleIntent ignores it.
      if(intent != null && "com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         // After flagging the loader and builder, the service is asked to stop.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

}
