package com.cyrevik.bestadhan;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is an http(s) URL for remote tracks, or a file name relative
 * to the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		AUDIO,
		LIVE_STREAM,
		/** A .m3u or .pls file at a URL; Playlist.Builder.addTracks replaces it by its streams. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String shoutcast;
	public TrackType trackType = TrackType.AUDIO;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * An item without a uri, so it is the same as no real item.
	 */
	public static AudioItem none() {
		return new AudioItem(null, null, null, TrackType.AUDIO);
	}

	public boolean isRemote() {
		String lower = uri != null ? uri.toLowerCase() : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * A file in the playlist's asset folder: any uri without a scheme or absolute path.
	 */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
	}

	/**
	 * Only remote files can be downloaded; streams and playlist files cannot.
	 */
	public boolean isDownloadable() {
		return isRemote() && trackType == TrackType.AUDIO;
	}

	/**
	 * Trimmed and with %-escapes decoded, so "a%20b.mp3" and "a b.mp3" compare equal.
	 */
	public static String normalizeUri(String uri) {
		return Uri.decode(uri.trim());
	}

	/**
	 * True when both items have a uri and the uris are equal once normalized, ignoring case.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof AudioItem)) return false;
		AudioItem item = (AudioItem)o;
		return Objects.equals(uri, item.uri) && Objects.equals(title, item.title)
				&& Objects.equals(description, item.description) && Objects.equals(album, item.album)
				&& Objects.equals(artist, item.artist) && Objects.equals(shoutcast, item.shoutcast)
				&& trackType == item.trackType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, album, artist, shoutcast, trackType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(shoutcast);
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.shoutcast = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
