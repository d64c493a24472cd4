package com.cyrevik.bestadhan;

/**
 * What a Shoutcast server's status page tells of its stream. A status other than 0 means the
 * source is online.
 */
public class ShoutcastMetadata {
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** The one shared "nothing known" result; callers compare with it by identity. */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}
}
