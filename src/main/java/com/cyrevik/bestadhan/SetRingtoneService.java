package com.cyrevik.bestadhan;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds the copy to the
 * media store as that kind of sound and makes it the default of its type. The result goes out as
 * a local RINGTONE_SET broadcast, or ERROR with a message naming the step that failed.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null) return;
		AudioItem item = intent.getParcelableExtra("com.cyrevik.bestadhan.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.cyrevik.bestadhan.SetRingtoneService.AUDIO_FOLDER");
		// 1 ringtone, 2 notification, 4 alarm, as RingtoneManager.TYPE_*
		int type = intent.getIntExtra("com.cyrevik.bestadhan.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		int typeName = R.string.ringtone;
		String directory = Environment.DIRECTORY_RINGTONES;
		if(type==RingtoneManager.TYPE_NOTIFICATION) {
			typeName = R.string.notification_sound;
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if(type==RingtoneManager.TYPE_ALARM) {
			typeName = R.string.alarm_sound;
			directory = Environment.DIRECTORY_ALARMS;
		}

		int failure = R.string.unable_to_copy_sound;
		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			String name = Uri.parse(item.uri).getLastPathSegment();
			File file = new File(dir, name);
			copy(openTrack(item, folder), file);

			failure = R.string.unable_to_add_sound;
			String path = file.getAbsolutePath();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title!=null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType!=null ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type==RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type==RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type==RingtoneManager.TYPE_ALARM);
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// An entry left by an earlier copy of the same file is updated; the store takes a
			// file only once.
			Uri uri = null;
			try(Cursor cursor = getContentResolver().query(contentUri, new String[] {MediaStore.MediaColumns._ID},
					MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null)) {
				if(cursor!=null && cursor.moveToFirst()) {
					uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
					getContentResolver().update(uri, values, null, null);
				}
			}
			if(uri==null)
				uri = getContentResolver().insert(contentUri, values);
			if(uri==null) throw new IOException("Not added: " + path);

			failure = R.string.unable_to_make_default_sound;
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(new Intent("com.cyrevik.bestadhan.SetRingtoneService.RINGTONE_SET"));
		} catch(Exception e) {
			Intent error = new Intent("com.cyrevik.bestadhan.SetRingtoneService.ERROR");
			error.putExtra("com.cyrevik.bestadhan.SetRingtoneService.ERROR_MESSAGE", getString(failure, getString(typeName)));
			broadcast(error);
		}
	}

	/**
	 * An asset opens as folder + "/" + uri; a downloaded track is read from the shared cache's
	 * file; anything else is fetched from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if(item.isAsset())
			return getAssets().open(folder + "/" + item.uri);
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if(map!=null && map.isDownloaded(item.uri) && new File(map.getPath(item.uri)).exists())
			return new FileInputStream(map.getPath(item.uri));
		HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
		return connection.getInputStream();
	}

	private static void copy(InputStream in, File file) throws IOException {
		try(InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while((count = input.read(buffer))!=-1)
				out.write(buffer, 0, count);
		}
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
