package com.cyrevik.bestadhan;

/**
 * The tags of a track shown in its info dialog.
 */
public class TrackTags {
	public String artist;
	public String album;
	public String year;
}
