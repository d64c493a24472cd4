package com.cyrevik.bestadhan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, album, artist and year from the tags of a file at a URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String, String[]> {
	private final Listener listener;

	public RemoteInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch(RuntimeException e) {
			// An address the retriever cannot read shows without tags.
			e.printStackTrace();
			return noTags();
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
