package com.cyrevik.bestadhan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, album, artist and year from the tags of an asset file, then closes the file.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
	private final Listener listener;

	public AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch(RuntimeException e) {
			// A file the retriever cannot read shows without tags.
			e.printStackTrace();
			return noTags();
		} finally {
			release(retriever);
			try {
				file.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
