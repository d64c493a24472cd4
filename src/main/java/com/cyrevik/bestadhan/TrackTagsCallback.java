package com.cyrevik.bestadhan;

public interface TrackTagsCallback {
	/** Tags are null when none could be read. */
	void onTagsLoaded(TrackTags tags);
}
