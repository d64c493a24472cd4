/*
 * Checks the playlist model and the playlist manager service: load, save, expand, cancel, and the
 * order next and previous follow. Tests that use the service first launch the screen through Host
 * and record every broadcast the manager sends into got, so each test compares the exact sequence
 * of actions and statuses. Files are written and read directly through Playlist.Serializer under
 * the single name FILE, with a chosen timestamp that decides whether a LOAD finds the file fresh
 * or stale. Manager is a subclass that a test starts itself when it needs to replace string arrays
 * or hold a read in progress; its static fields outlive a test, so the tests set them back to null
 * after use.
 */
package com.cyrevik.bestadhan;

import static com.cyrevik.bestadhan.Playlist.ChangeReason.COMPLETED;
import static com.cyrevik.bestadhan.Playlist.ChangeReason.MANUAL;
import static com.cyrevik.bestadhan.AudioItem.TrackType.*;
import static com.cyrevik.bestadhan.Playlist.RepeatMode.*;
import static com.cyrevik.bestadhan.Playlist.ShuffleMode.SHUFFLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.res.Resources;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * M is the prefix for actions ("action.") and broadcasts ("broadcast."), and X is the prefix
	 * for extras; note that only M includes Audio25806.
	 */
	static final String M = "com.cyrevik.bestadhan.Audio25806.PlaylistManager.", X = "com.cyrevik.bestadhan.PlaylistManager.extra.",
			FILE = "Audio25806_playlist.json";
	Host h;
	final List<String> got = new ArrayList<>();

	/** The manager with the screen's arrays swapped for test ones, and a read that can be held. */
	public static class Manager extends Audio25806_PlaylistManager {
		/**
		 * When set, maps an array resource id to its replacement; ids that are not in the map
		 * still come from the real resources.
		 */
		static Map<Integer,String[]> arrays;
		/**
		 * reading is counted down once a read reaches the file; release is what that read then
		 * waits for, at most 5 s, before it opens the file.
		 */
		static CountDownLatch reading, release;

		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			// Builds a new Resources over the same assets, metrics and configuration, so that
			// getStringArray is the only thing that changes.
			return arrays == null ? r : new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
				}
			};
		}

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// With no latch set, reads go straight through, so tests that do not block reads are
			// unaffected.
			if (reading == null) return super.openFileInput(name);
			reading.countDown();
			try {
				// The wait is bounded, so a test that never releases the latch only delays the
				// read by 5 s; an interrupt likewise falls through to the read.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			return super.openFileInput(name);
		}
	}

	/**
	 * Launches the screen; got records the playlist manager's broadcasts as "ACTION STATUS".
	 */
	void launch() throws Exception {
		h = Host.launch();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(M + "broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(h.activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(X + "STATUS");
				// Cuts off M and the 10 characters of "broadcast.", so a broadcast is recorded as
				// "PLAYLIST_LOADED", or as "PLAYLIST_NOT_LOADED STALE" when it carries a status.
				got.add(i.getAction().substring(M.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	static Playlist list(String... titles) {
		return new Playlist.Builder("t", "T").setTracks(titles, titles, null, null).build();
	}

	static List<String> titles(List<AudioItem> items) {
		return items.stream().map(i -> i.title).collect(java.util.stream.Collectors.toList());
	}

	RecyclerView laidOut() {
		RecyclerView list = h.activity.findViewById(R.id.recycler);
		// An unspecified measure with a 2000 px tall layout gives every row a child view, so
		// rows() and marked() see the whole list.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	List<String> rows() {
		RecyclerView list = laidOut();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		return rows;
	}

	int marked() {
		RecyclerView list = laidOut();
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).isActivated()) return i;
		return -1;
	}

	void click(int id) {
		h.activity.findViewById(id).performClick();
		h.settle();
	}

	void save(Playlist p, long timestamp) throws Exception {
		Playlist.Serializer s = new Playlist.Serializer(p);
		// The timestamp is set by the caller, so a test can make the file look 60 s or two days
		// old to the LOAD age check.
		s.timestamp = timestamp;
		try (DataOutputStream out = new DataOutputStream(h.activity.openFileOutput(FILE, 0))) {
			s.write(out);
		}
	}

	Playlist read() throws Exception {
		Playlist.Serializer s = new Playlist.Serializer();
		s.read(h.activity, FILE);
		return new Playlist(s, h.activity, (byte) 0);
	}

	Intent send(String action) {
		return new Intent(M + "action." + action, null, h.activity, Audio25806_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
	}

	/** The LOAD intent the screen sends, with its one-day maximum age. */
	Intent loadIntent() {
		// 86400000 ms is 24 hours, so files saved more than a day ago count as stale.
		return send("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
	}

	@Test
	public void screenListsTracksRowMenuAndLocalNextPrevious() throws Exception {
		launch();
		Audio25806 a = h.activity;
		String[] titles = a.getResources().getStringArray(R.array.Audio25806_track_titles);
		assertEquals(asList(titles), rows());
		// Long-presses row 1, whose index the chosen entry must carry through.
		assertTrue(laidOut().getChildAt(1).performLongClick());
		h.settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		List<String> names = new ArrayList<>(), want = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) names.add(((MenuItem) entries.getItem(i)).getTitle().toString());
		for (int id : new int[] {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share})
			want.add(a.getString(id));
		assertEquals(want, names);
		// The choice reaches the screen with the long-pressed row's index.
		shadowOf(menu).clickOnItem(4);
		h.settle();
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getString(R.string.listening_to, titles[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
		// The service holds another list, so next and previous only move the marked row.
		h.service(AudioService.class).setPlaylist(new Playlist.Builder("other", "Other").build());
		String marks = "" + marked();
		for (int id : new int[] {R.id.prev, R.id.next, R.id.next}) {
			click(id);
			marks += marked();
		}
		// Trace: marked starts at 0, prev wraps to 2, next wraps to 0, and next goes to 1, which
		// gives "0201".
		assertEquals("0201", marks);
		assertTrue(h.service(AudioService.class).isStopped());
	}

	@Test
	public void loadOfFreshFileReplacesRowsKeepingModes() throws Exception {
		launch();
		// One shuffle click and two repeat clicks leave the screen in SHUFFLE and ALL_TRACKS,
		// which the loaded list must keep.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		Playlist saved = list("One", "Two");
		// A file saved 60 s ago is within the one-day limit, so it loads rather than being
		// rebuilt.
		save(saved, System.currentTimeMillis() - 60000);
		h.activity.startService(loadIntent());
		h.settle();
		// The screen saves a loaded list straight away.
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
		Playlist loaded = Audio25806_PlaylistManager.getLoadedPlaylist();
		// Items and shuffle order come from the file, while the modes come from the screen.
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertEquals(SHUFFLE, loaded.shuffleMode);
		assertEquals(ALL_TRACKS, loaded.repeatMode);
		assertEquals(asList("One", "Two"), rows());
	}

	@Test
	public void staleOrMissingFileIsRebuiltFromArrays() throws Exception {
		launch();
		click(R.id.indicator_shuffle);
		List<String> titles = asList(h.activity.getResources().getStringArray(R.array.Audio25806_track_titles));
		// Two days old exceeds the one-day limit, so the load reports STALE and the list is
		// rebuilt from the arrays.
		save(list("Old"), System.currentTimeMillis() - 2 * 86400000L);
		h.activity.startService(loadIntent());
		h.settle();
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
		assertEquals(titles, rows());
		assertEquals(SHUFFLE, Audio25806_PlaylistManager.getLoadedPlaylist().shuffleMode);
		// The rebuilt list is written back, so reading the file returns the array titles.
		assertEquals(titles, titles(read().items));

		got.clear();
		// Without a file, the same rebuild happens, with the status NOT_FOUND.
		h.activity.deleteFile(FILE);
		h.activity.startService(loadIntent());
		h.settle();
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
	}

	@Test
	public void saveWritesWhatLoadReadsBack() throws Exception {
		launch();
		Playlist p = list("A", "B");
		p.className = "c";
		p.folder = "f";
		p.items.get(0).album = "Al";
		p.items.get(1).trackType = LIVE_STREAM;
		p.shuffleMode = SHUFFLE;
		p.repeatMode = ONE_TRACK;
		p.setCurrentIndex(1);
		Audio25806_PlaylistManager.setLoadedPlaylist(p);
		h.activity.startService(send("SAVE"));
		h.settle();
		assertEquals(asList("PLAYLIST_SAVED"), got);
		Playlist q = read();
		// Every saved field, including the current index 1, must come back unchanged.
		assertEquals(asList(p.id, p.className, p.folder, p.items, p.shuffleOrder, p.shuffleMode, p.repeatMode, 1),
				asList(q.id, q.className, q.folder, q.items, q.shuffleOrder, q.shuffleMode, q.repeatMode, q.getCurrentIndex()));
		h.activity.startService(Audio25806_PlaylistManager.createLoadIntent(h.activity, FILE));
		h.settle();
		// Index 1 because got already holds the PLAYLIST_SAVED broadcast from the save.
		assertEquals("PLAYLIST_LOADED", got.get(1));
		assertEquals(p.items, Audio25806_PlaylistManager.getLoadedPlaylist().items);
	}

	@Test
	public void cancelDuringLoadEndsInCancelledLoading() throws Exception {
		launch();
		save(list("A"), System.currentTimeMillis());
		Manager.reading = new CountDownLatch(1);
		Manager.release = new CountDownLatch(1);
		Manager m = Robolectric.buildService(Manager.class).create().get();
		// The load runs on its own thread because the overridden openFileInput blocks until
		// release.
		Thread load = new Thread(() -> m.onHandleIntent(loadIntent()));
		load.start();
		assertTrue(Manager.reading.await(5, TimeUnit.SECONDS));
		// Only once the load is inside the file read does CANCEL arrive through onStartCommand on
		// the test thread; releasing the read afterwards makes the load end with a
		// CANCELLED_LOADING error instead of PLAYLIST_LOADED.
		m.onStartCommand(send("CANCEL"), 0, 2);
		Manager.release.countDown();
		load.join(5000);
		// Cleared before settling, so no later read blocks.
		Manager.reading = null;
		h.settle();
		assertEquals(asList("ERROR CANCELLED_LOADING"), got);
	}

	@Test
	public void expandOfPlaylistTracksListsStreams() throws Exception {
		launch();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// The .pls lists two streams, and only the first has a title; the .m3u lists one
			// titled stream; any path containing "gone" gets a 404.
			byte[] body = (path.endsWith(".pls") ? "[playlist]\nNumberOfEntries=2\nFile1=http://s1/live\nTitle1=One\nFile2=http://s2/live\n"
					: "#EXTM3U\n#EXTINF:-1,Three\nhttp://s3/live\n").getBytes("UTF-8");
			ex.sendResponseHeaders(path.contains("gone") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Four files but only two titles: the test expects the untitled .pls entry to take the
			// array's title "Radio", the 404 entry to vanish, and missing titles to leave no gap.
			Manager.arrays = Map.of(R.array.Audio25806_track_files, new String[] {base + "/a.pls", "x.mp3", base + "/b.m3u", base + "/gone.m3u"},
					R.array.Audio25806_track_titles, new String[] {"Radio", "X"},
					R.array.Audio25806_track_types, new String[] {"PLAYLIST", "AUDIO", "PLAYLIST", "PLAYLIST"});
			Manager m = Robolectric.buildService(Manager.class).create().get();
			// What the screen's expandAndLoadPlaylist sends: a seed list, then EXPAND.
			Audio25806_PlaylistManager.setLoadedPlaylist(new Playlist.Builder(h.activity).build());
			// Called directly on the test thread, so the expansion, including the HTTP fetches, is
			// done before the finally block stops the server.
			m.onHandleIntent(send("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio25806_track_files)
					.putExtra(X + "TITLES_RES_ID", R.array.Audio25806_track_titles)
					.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio25806_track_descriptions)
					.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio25806_track_types));
		} finally {
			Manager.arrays = null;
			server.stop(0);
		}
		h.settle();
		assertEquals(asList("PLAYLIST_EXPANDED"), got);
		List<String> shown = new ArrayList<>();
		for (AudioItem i : Audio25806_PlaylistManager.getLoadedPlaylist().items) shown.add(i.uri + " " + i.title + " " + i.trackType);
		// Trace: a.pls becomes two streams (One, then Radio), x.mp3 stays as audio titled X, b.m3u
		// becomes Three, and gone.m3u adds nothing.
		assertEquals(asList("http://s1/live One LIVE_STREAM", "http://s2/live Radio LIVE_STREAM", "x.mp3 X AUDIO",
				"http://s3/live Three LIVE_STREAM"), shown);
	}

	@Test
	public void refreshEndingWhileScreenIsAwayGivesThePlayerTheExpandedList() throws Exception {
		launch();
		laidOut().findViewHolderForAdapterPosition(1).itemView.performClick();
		h.settle();
		shadowOf(h.activity).clickMenuItem(R.id.refresh);
		// The screen is paused and stopped before the refresh can finish, so the expanded list
		// must still reach the service, which keeps row 1 playing.
		h.controller.pause().stop();
		h.settle();
		AudioService s = h.service(AudioService.class);
		assertEquals(asList(h.activity.getResources().getStringArray(R.array.Audio25806_track_titles)), titles(s.getPlaylist().items));
		assertEquals(1, s.getPlaylist().getCurrentIndex());
		assertTrue(s.isPlaying());
	}

	/** Titles after each step: m a manual next, c a track ending, p previous; "-" for none. */
	static String walk(Playlist p, int current, String steps) {
		p.setCurrentIndex(current);
		StringBuilder titles = new StringBuilder();
		for (char c : steps.toCharArray()) {
			// 'p' calls previous; 'm' and 'c' both call next, with a manual or a completed reason.
			AudioItem item = c == 'p' ? p.previous() : p.next(c == 'm' ? MANUAL : COMPLETED);
			titles.append(item == null ? "-" : item.title);
		}
		return titles.toString();
	}

	@Test
	public void nextAndPreviousFollowOrderAndRepeatMode() {
		Playlist p = list("A", "B", "C");
		// Manual changes wrap both ways; with repeat off a finished last track gives none and stays.
		assertEquals("AC-", walk(p, 2, "mpc"));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = ONE_TRACK;
		// Trace: a finished C repeats as C twice, and a manual next ignores single repeat and
		// wraps to A.
		assertEquals("CCA", walk(p, 2, "ccm"));
		p.repeatMode = ALL_TRACKS;
		// Trace from B: previous gives A, two completions give B and C, and previous gives B.
		assertEquals("ABCB", walk(p, 1, "pccp"));
		// Shuffling follows the order C, A, B; without a current track next and previous start
		// from its ends.
		p.shuffleMode = SHUFFLE;
		p.shuffleOrder = asList(2, 0, 1);
		// Trace from C, the first in the order: manual next gives A, completions give B and then
		// wrap to C, and previous gives B.
		assertEquals("ABCB", walk(p, 2, "mccp"));
		p.repeatMode = OFF;
		// B is last in the shuffle order, so with repeat off a completion gives none, while a
		// manual next wraps to C.
		assertEquals("-C", walk(p, 1, "cm"));
		// With no current track, next gives the order's first (C) and previous gives its last (B).
		assertEquals("CB", walk(p, -1, "m") + walk(p, -1, "p"));
		p.shuffle();
		// Shuffling keeps the order a permutation of the indices 0 to 2.
		assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
		assertNull(list().next(MANUAL));
	}

	static AudioItem item(String uri, AudioItem.TrackType type) {
		return new AudioItem(uri, "T", null, type);
	}

	@Test
	public void itemKindsSamenessAndParcel() {
		AudioItem asset = item("a b.mp3", AUDIO), file = item("HTTPS://h/a%20b.mp3", AUDIO),
				stream = item("http://h/live", LIVE_STREAM);
		String kinds = "";
		for (AudioItem i : new AudioItem[] {asset, file, stream})
			kinds += (i.isAsset() ? "a" : "") + (i.isRemote() ? "r" : "") + (i.isDownloadable() ? "d" : "") + ",";
		// Trace: the bare name counts as an asset, the HTTPS file as remote and downloadable, and
		// the live stream as remote only.
		assertEquals("a,rd,r,", kinds);
		// Sameness ignores scheme case, a leading space, percent-encoding and the track type.
		assertTrue(AudioItem.isSame(file, item(" https://h/a b.mp3", PLAYLIST)));
		// Two none() items are not the same as each other.
		assertFalse(AudioItem.isSame(file, stream) || AudioItem.isSame(AudioItem.none(), AudioItem.none()));
		stream.album = "Al";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(stream, 0);
		parcel.setDataPosition(0);
		// The album, set after construction, must survive a parcel round trip.
		assertEquals(stream, parcel.readParcelable(AudioItem.class.getClassLoader()));
	}
}
