package com.cyrevik.bestadhan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A list of tracks with a current index, a shuffle order over all items and the shuffle and
 * repeat modes. Built from resource arrays by Builder, stored as JSON by Serializer.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum UpdateMode { AUTOMATIC }

	/** MANUAL is the user's next or previous; COMPLETED a track that played to its end. */
	public enum ChangeReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	public String title;
	public String description;
	public String subtitle;
	public String category;
	public String className;
	/** Asset folder of the tracks: folder "f" and uri "a.mp3" open "f/a.mp3". */
	public String folder;
	public String type;
	public String tag;
	public List<AudioItem> items = new ArrayList<>();
	/** A permutation of the item indexes, followed by next and previous when shuffling. */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * Rebuilds the playlist the serializer has read. The byte only tells this constructor apart.
	 */
	public Playlist(Serializer serializer, Context context, byte unused) {
		JSONObject json = serializer.json.optJSONObject("playlist");
		id = getString(json, "id");
		name = getString(json, "name");
		title = getString(json, "title");
		description = getString(json, "description");
		subtitle = getString(json, "subtitle");
		category = getString(json, "category");
		className = getString(json, "className");
		folder = getString(json, "folder");
		type = getString(json, "type");
		tag = getString(json, "tag");
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		currentIndex = json.optInt("currentIndex", -1);
		JSONArray array = json.optJSONArray("items");
		for(int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			AudioItem item = new AudioItem(getString(o, "uri"), getString(o, "title"), getString(o, "description"),
					AudioItem.TrackType.valueOf(o.optString("trackType", AudioItem.TrackType.AUDIO.name())));
			item.album = getString(o, "album");
			item.artist = getString(o, "artist");
			item.shoutcast = getString(o, "shoutcast");
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		for(int i = 0; array != null && i < array.length(); i++) {
			shuffleOrder.add(array.optInt(i));
		}
	}

	private static String getString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * True when the calling screen's "<Class>_track_types" array holds a PLAYLIST track, which
	 * must be fetched and expanded before the list can be shown.
	 */
	public static boolean isExpandable(Context context) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
		if(id == 0) return false;
		for(String type : resources.getStringArray(id)) {
			if(AudioItem.TrackType.PLAYLIST.name().equals(type)) return true;
		}
		return false;
	}

	/**
	 * AudioItem.equals compares the fields directly, so the comparison needs nothing prepared.
	 */
	public static void prepareCompare() {
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	/**
	 * The same playlist: same id, shown by the same activity class.
	 */
	public boolean matches(Playlist other) {
		return other != null && Objects.equals(id, other.id) && Objects.equals(className, other.className);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * A new random order over all items.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for(int i = 0; i < size(); i++) order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track and returns it. A MANUAL change always moves, wrapping after the
	 * last. Otherwise the repeat mode decides: ONE_TRACK stays on the same track, ALL_TRACKS wraps,
	 * OFF gives null after the last track and leaves the index on it.
	 */
	public AudioItem next(ChangeReason reason) {
		int count = size();
		if(count == 0) return null;
		if(reason != ChangeReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return getCurrentItem();
		int position = getPosition() + 1;
		if(position >= count) {
			if(reason != ChangeReason.MANUAL && repeatMode == RepeatMode.OFF) return null;
			position = 0;
		}
		currentIndex = getIndexAt(position);
		return getCurrentItem();
	}

	/**
	 * Moves to the previous track, wrapping before the first, and returns it.
	 */
	public AudioItem previous() {
		int count = size();
		if(count == 0) return null;
		int position = getPosition();
		currentIndex = getIndexAt((position <= 0 ? count : position) - 1);
		return getCurrentItem();
	}

	private boolean isShuffling() {
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
	}

	/** Place of the current index in the play order, -1 when there is none. */
	private int getPosition() {
		return isShuffling() ? shuffleOrder.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
	}

	private int getIndexAt(int position) {
		return isShuffling() ? shuffleOrder.get(position) : position;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("name", name).put("title", title).put("description", description)
				.put("subtitle", subtitle).put("category", category).put("className", className)
				.put("folder", folder).put("type", type).put("tag", tag)
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("currentIndex", currentIndex).put("shuffleOrder", new JSONArray(shuffleOrder));
		JSONArray array = new JSONArray();
		for(AudioItem item : items) {
			array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("album", item.album).put("artist", item.artist)
					.put("shoutcast", item.shoutcast).put("trackType", item.trackType.name()));
		}
		return json.put("items", array);
	}

	/**
	 * Builder(Context) builds a screen's playlist from its resource arrays (setTracks);
	 * Builder(id, name) expands them with addTracks, fetching playlist tracks over HTTP.
	 */
	public static class Builder {
		public enum Source { RESOURCES }

		public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public String path;
		public Source source;
		public UpdateMode updateMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String title;
		public String description;
		public String subtitle;
		public String category;
		public volatile State state = State.PENDING;
		private String id;
		private String name;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
			activityClassName = context.getClass().getName();
		}

		public Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one item per entry of the parallel arrays; track types are TrackType names.
		 */
		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			for(int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], get(titles, i), get(descriptions, i), getType(trackTypes, i)));
			}
			return this;
		}

		/**
		 * Like setTracks, but a PLAYLIST track is fetched and replaced by the streams it lists. A
		 * playlist that cannot be fetched is left out. cancel() stops it between tracks.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if(state == State.CANCELLED) return this;
			state = State.RUNNING;
			for(int i = 0; i < files.length; i++) {
				if(state == State.CANCELLED) return this;
				AudioItem item = new AudioItem(files[i], get(titles, i), get(descriptions, i), getType(trackTypes, i));
				if(item.trackType != AudioItem.TrackType.PLAYLIST) {
					items.add(item);
					continue;
				}
				try {
					items.addAll(fetchStreams(item));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(state == State.RUNNING) state = State.FINISHED;
			return this;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			// Built from a screen's arrays, the id is that screen's class and folder, so a later
			// build of the same screen matches this one.
			playlist.id = id != null ? id : activityClassName + ":" + path;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.category = category;
			playlist.className = activityClassName;
			playlist.folder = path;
			playlist.type = source != null ? source.name() : null;
			playlist.items = new ArrayList<>(items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffle();
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		private static String get(String[] array, int index) {
			return array != null && index < array.length ? array[index] : null;
		}

		private static AudioItem.TrackType getType(String[] types, int index) {
			String type = get(types, index);
			return type != null ? AudioItem.TrackType.valueOf(type) : AudioItem.TrackType.AUDIO;
		}

		/**
		 * Reads a .pls ("[playlist]", FileN=, TitleN=) or .m3u (#EXTINF:length,title and URL lines)
		 * file. Streams without a title of their own take the playlist track's title.
		 */
		private static List<AudioItem> fetchStreams(AudioItem track) throws IOException {
			List<AudioItem> streams = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection)new URL(track.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + track.uri);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				Map<String,String> plsTitles = new HashMap<>();
				List<String> plsKeys = new ArrayList<>();
				boolean pls = false;
				String extinfTitle = null;
				String line;
				while((line = reader.readLine()) != null) {
					line = line.trim();
					if(line.isEmpty()) continue;
					if(line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if(pls) {
						int equals = line.indexOf('=');
						String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
						if(key.matches("file\\d+")) {
							streams.add(new AudioItem(line.substring(equals + 1).trim(), track.title, track.description, AudioItem.TrackType.LIVE_STREAM));
							plsKeys.add(key.substring(4));
						} else if(key.matches("title\\d+")) {
							plsTitles.put(key.substring(5), line.substring(equals + 1).trim());
						}
					} else if(line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						extinfTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
					} else if(!line.startsWith("#")) {
						String streamTitle = extinfTitle != null && !extinfTitle.isEmpty() ? extinfTitle : track.title;
						streams.add(new AudioItem(line, streamTitle, track.description, AudioItem.TrackType.LIVE_STREAM));
						extinfTitle = null;
					}
				}
				for(int i = 0; i < plsKeys.size(); i++) {
					String streamTitle = plsTitles.get(plsKeys.get(i));
					if(streamTitle != null && !streamTitle.isEmpty()) streams.get(i).title = streamTitle;
				}
			} finally {
				connection.disconnect();
			}
			return streams;
		}
	}

	/**
	 * Reads and writes a playlist as JSON: {"timestamp": ms, "playlist": {...}}.
	 */
	public static class Serializer {
		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		/** When the playlist was written, in ms since the epoch. */
		public long timestamp;
		JSONObject json;
		private Playlist playlist;

		public Serializer() {
		}

		public Serializer(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = System.currentTimeMillis();
		}

		/**
		 * Reads the file from the app's files. Unreadable JSON ends in FAILED; a cancel while
		 * reading leaves CANCELLED.
		 */
		public void read(Context context, String filename) throws FileNotFoundException, IOException {
			if(isCancelled()) return;
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			if(isCancelled()) return;
			try {
				JSONObject read = new JSONObject(bytes.toString("UTF-8"));
				read.getJSONObject("playlist");
				timestamp = read.getLong("timestamp");
				json = read;
				state = State.FINISHED;
			} catch (JSONException e) {
				e.printStackTrace();
				state = State.FAILED;
			}
		}

		public void write(DataOutputStream stream) throws IOException {
			try {
				JSONObject out = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
				stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
