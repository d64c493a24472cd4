package com.cyrevik.bestadhan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The screen keeps the running one in one field and cancels it;
 * a cancelled task hands no result.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	public interface Listener {
		void onTrackInfoLoaded(String title, String album, String artist, String year);
	}

	private static final int[] TAG_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE,
			MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_YEAR};

	/** Title, album, artist and year of the retriever's source, "" for each tag it lacks. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		String[] tags = new String[TAG_KEYS.length];
		for(int i = 0; i < TAG_KEYS.length; i++) {
			String tag = retriever.extractMetadata(TAG_KEYS[i]);
			tags[i] = tag != null ? tag : "";
		}
		return tags;
	}

	/** What a file without readable tags gives. */
	static String[] noTags() {
		return new String[] {"", "", "", ""};
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
