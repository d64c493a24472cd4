/*
 * Runs each download request on the service's single worker thread, streaming the HTTP body to a
 * file and announcing each stage through local broadcasts that carry the request's uri, path and
 * cache file name. Cancellation is the only state shared between threads: onStartCommand records a
 * cancel time per uri, and the worker checks it before starting, before each block and once more
 * at the end. A request counts as cancelled only when its own TIMESTAMP is no later than the
 * recorded time, so a request made after a cancel still runs. Each handled request that is not
 * itself a cancel ends with one of the CANCELLED, ERROR or DOWNLOADED broadcasts.
 */
package com.cyrevik.bestadhan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on the worker thread, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. CANCEL is acted on in onStartCommand, so it reaches a
 * download already running or queued: it stops downloads of FROM_URI started up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.cyrevik.bestadhan.FileDownloader.action.CANCEL";
	/**
	 * The time of the latest CANCEL for each uri.
	 */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * With a cancel recorded at 1000, a request stamped 900 is cancelled and one stamped 1100 is
	 * not; a request sent without TIMESTAMP reads 0 and is caught by any cancel of its uri.
	 */
	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = uri!=null ? cancelTimes.get(uri) : null;
		return cancelTime!=null && timestamp<=cancelTime;
	}

	/**
	 * An answer with the request's uri, path and cache file name.
	 */
	private Intent answer(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.bestadhan.extra.FROM_URI", request.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI"));
		intent.putExtra("com.cyrevik.bestadhan.extra.TO_PATH", request.getStringExtra("com.cyrevik.bestadhan.extra.TO_PATH"));
		intent.putExtra("com.cyrevik.bestadhan.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.cyrevik.bestadhan.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded here rather than in onHandleIntent, which would only reach the cancel after
		// every earlier queued intent had finished. Without a TIMESTAMP the current time is used,
		// which covers every request already sent.
		if(intent!=null && CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI");
			// A running download sees it before its next block is written.
			if(uri!=null) cancelTimes.put(uri, intent.getLongExtra("com.cyrevik.bestadhan.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent is queued like any other, and onHandleIntent then skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null || CANCEL.equals(intent.getAction())) return;
		String uri = intent.getStringExtra("com.cyrevik.bestadhan.extra.FROM_URI");
		String path = intent.getStringExtra("com.cyrevik.bestadhan.extra.TO_PATH");
		String accept = intent.getStringExtra("com.cyrevik.bestadhan.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyrevik.bestadhan.extra.UNACCEPTABLE_MIME_TYPES");
		long timestamp = intent.getLongExtra("com.cyrevik.bestadhan.extra.TIMESTAMP", 0);
		String error = null;
		// Set once the file is opened for writing; only then is a failed download's file removed.
		boolean written = false;
		if(!isCancelled(uri, timestamp)) {
			send(answer("com.cyrevik.bestadhan.FileDownloader.broadcast.DOWNLOADING", intent));
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				if(accept!=null) connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// A header such as "audio/mpeg; charset=x" becomes "audio/mpeg", lower-cased with
				// a fixed locale so the list lookup does not depend on the device language.
				if(type!=null) type = type.split(";")[0].trim().toLowerCase(Locale.US);
				if(code!=HttpURLConnection.HTTP_OK) {
					error = getString(R.string.download_http_error, code, connection.getResponseMessage());
				} else if(unacceptable!=null && type!=null && unacceptable.contains(type)) {
					error = getString(R.string.download_unacceptable_type, type);
				} else {
					// This is -1 when the server sends no length, so received==total never holds
					// and only the 250 ms rule sends reports.
					long total = connection.getContentLengthLong();
					written = true;
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
						byte[] buffer = new byte[8192];
						long received = 0;
						long lastReport = 0;
						int count;
						// The cancel test comes before the read, so a cancelled download stops
						// without fetching another block.
						while(!isCancelled(uri, timestamp) && (count = in.read(buffer))>=0) {
							out.write(buffer, 0, count);
							received += count;
							// At most four progress reports a second, and always the last one.
							long now = System.currentTimeMillis();
							if(now-lastReport>=250 || received==total) {
								lastReport = now;
								Intent progress = answer("com.cyrevik.bestadhan.FileDownloader.broadcast.PROGRESS", intent);
								progress.putExtra("com.cyrevik.bestadhan.extra.PROGRESS_BYTES", received);
								progress.putExtra("com.cyrevik.bestadhan.extra.TOTAL_BYTES", total);
								send(progress);
							}
						}
					}
				}
			} catch (IOException e) {
				error = getString(R.string.download_failed, e.getMessage()!=null ? e.getMessage() : e.toString());
			} finally {
				if(connection!=null) connection.disconnect();
			}
		}
		// Tested after the work, so a cancel that arrives mid-download, or after an error, still
		// decides the outcome. Removing the entry ends this cancel, so later requests for the uri
		// are not stopped by it.
		if(isCancelled(uri, timestamp)) {
			if(written) new File(path).delete();
			cancelTimes.remove(uri);
			send(answer("com.cyrevik.bestadhan.FileDownloader.broadcast.CANCELLED", intent));
		} else if(error!=null) {
			if(written) new File(path).delete();
			Intent answer = answer("com.cyrevik.bestadhan.FileDownloader.broadcast.ERROR", intent);
			answer.putExtra("com.cyrevik.bestadhan.extra.ERROR_MESSAGE", error);
			send(answer);
		} else {
			Intent answer = answer("com.cyrevik.bestadhan.FileDownloader.broadcast.DOWNLOADED", intent);
			answer.putExtra("com.cyrevik.bestadhan.extra.AUTOPLAY", intent.getBooleanExtra("com.cyrevik.bestadhan.extra.AUTOPLAY", false));
			Parcelable autoplayIntent = intent.getParcelableExtra("com.cyrevik.bestadhan.extra.AUTOPLAY_INTENT");
			if(autoplayIntent!=null) answer.putExtra("com.cyrevik.bestadhan.extra.AUTOPLAY_INTENT", autoplayIntent);
			send(answer);
		}
	}
}
