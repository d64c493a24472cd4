/*
 * Tests the screen's track info dialog and the status page lookup behind it for live streams. A
 * playlist reaches the screen through load, which stores it with Audio25806_PlaylistManager and
 * broadcasts that it is loaded. trackInfo then picks the row's context menu entry and returns the
 * dialog that is showing. Asset tracks get their tags from Robolectric's metadata retriever
 * shadow, keyed by the asset's start offset. Live streams query a loopback HttpServer: the tests
 * set its reply through page and count its hits through requests.
 */
package com.cyrevik.bestadhan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The asset folder holding the built-in track files, which load also sets as the playlist
	 * path.
	 */
	static final String FOLDER = "Audio25806/playlist_248578_62321_25806";
	static final String NL = System.lineSeparator();
	HttpServer server;
	/**
	 * Counts every hit on /7.html. The streams below use other paths, so a count of 1 shows that
	 * the lookup fetched /7.html on the stream's host.
	 */
	final AtomicInteger requests = new AtomicInteger();
	/**
	 * Written by the test thread and read by the server's handler thread; null makes the handler
	 * answer 404.
	 */
	volatile String page;

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
		// The loaded playlist is static state and would otherwise leak into the next test.
		Audio25806_PlaylistManager.setLoadedPlaylist(null);
	}

	/** A status page server on loopback; like the real ones it sends the page to browsers only. */
	String serve(String body) throws IOException {
		page = body;
		// Port 0 lets the system pick a free port, and the URL returned uses the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			requests.incrementAndGet();
			String agent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
			// A missing header becomes "null" and so does not match Mozilla. Any other agent, or
			// none, gets a bare "ICY 200 OK" body instead of the page.
			byte[] b = (agent.startsWith("Mozilla") ? String.valueOf(page) : "ICY 200 OK").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(page == null ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Hands the screen a playlist of items "Item i" / "About item i" through its PLAYLIST_LOADED receiver. */
	static void load(Host h, String[] uris, String... types) {
		String[] titles = new String[uris.length], descriptions = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			titles[i] = "Item " + i;
			descriptions[i] = "About item " + i;
		}
		// One type is taken per uri; every test here passes one uri with one type.
		Playlist.Builder builder = new Playlist.Builder("tracks", "Tracks").setTracks(uris, titles, descriptions, types);
		builder.path = FOLDER;
		Audio25806_PlaylistManager.setLoadedPlaylist(builder.build());
		LocalBroadcastManager.getInstance(h.activity).sendBroadcast(
				new Intent("com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_LOADED")
						.addCategory(Intent.CATEGORY_DEFAULT));
		h.settle();
	}

	/** The row's context menu entry "Track info"; returns the dialog then showing. */
	static Dialog trackInfo(Host h, int index) {
		// The row index travels as the menu item's id.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		// onContextItemSelected must report the item as handled, or the test fails here.
		assertTrue(h.activity.onContextItemSelected(item));
		h.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static void close(Host h, Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.settle();
	}

	/** A field's text, or null when the field is hidden. */
	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsItsTagsHidesEmptyOnesAndStaysClosed() throws IOException {
		Host h = Host.launch();
		// Each file descriptor the retriever is given becomes the key "asset@<offset>". The key
		// below is built from the same asset's start offset, so the metadata added here is what
		// the screen reads for row 1.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String file = h.activity.getResources().getStringArray(R.array.Audio25806_track_files)[1];
		DataSource source = DataSource.toDataSource("asset@" + h.activity.getAssets().openFd(FOLDER + "/" + file).getStartOffset());
		addMetadata(source, METADATA_KEY_TITLE, "Madinah, dawn");
		addMetadata(source, METADATA_KEY_ARTIST, "The muezzin");
		addMetadata(source, METADATA_KEY_YEAR, "1999");
		Dialog d = trackInfo(h, 1);
		assertEquals("Madinah, dawn", text(d, R.id.title_text));
		assertEquals("The muezzin", text(d, R.id.artist_text));
		assertEquals("1999", text(d, R.id.year_text));
		assertNull(text(d, R.id.album_text));
		// An empty tag hides its heading as well as its text.
		assertEquals(View.GONE, d.findViewById(R.id.album_heading).getVisibility());
		assertNull(text(d, R.id.shoutcast_text));
		assertEquals(h.activity.getResources().getStringArray(R.array.Audio25806_track_descriptions)[1],
				text(d, R.id.description_text));
		close(h, d);
		assertFalse(d.isShowing());
		h.recreate();
		// Closing the dialog clears showingTrackInfo, so recreating the screen does not reopen it.
		assertFalse(h.activity.showingTrackInfo);
		// Robolectric's removeDialog leaves the old screen's progress dialog up; the new screen counts.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.getOwnerActivity() == h.activity && shown.isShowing());
	}

	@Test
	public void liveStreamShowsSongTitleAndServerStatus() throws IOException {
		Host h = Host.launch();
		String base = serve("<html><body>12,1,30,100,9,128,Adhan, live, from Makkah</body></html>");
		load(h, new String[] {base + "/;stream.mp3"}, "LIVE_STREAM");
		Dialog d = trackInfo(h, 0);
		Audio25806 a = h.activity;
		// The item title comes first, then a blank line, then the song title. The song title keeps
		// every comma after the sixth field.
		assertEquals("Item 0" + NL + NL + "Adhan, live, from Makkah", text(d, R.id.title_text));
		// The fields are read in order as current 12, status 1, peak 30, max 100, unique 9 and
		// bitrate 128. The current listener line takes both current and unique; status 1 shows as
		// online.
		assertEquals(a.getString(R.string.metadata_status_online) + NL
				+ a.getString(R.string.metadata_current_listeners, 12, 9) + NL
				+ a.getString(R.string.metadata_peak_listeners, 30) + NL
				+ a.getString(R.string.metadata_max_listeners, 100) + NL
				+ a.getString(R.string.metadata_bitrate, 128), text(d, R.id.shoutcast_text));
		assertEquals("About item 0", text(d, R.id.description_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void failingServerShowsItemInfoAndIsNotAskedAgain() throws IOException {
		Host h = Host.launch();
		String base = serve("<html><body>Server is down</body></html>");
		load(h, new String[] {base + "/live"}, "LIVE_STREAM");
		// The dialog is opened twice but the page is fetched once, so the failed lookup is
		// remembered for the stream.
		for (int i = 0; i < 2; i++) {
			Dialog d = trackInfo(h, 0);
			assertEquals("Item 0", text(d, R.id.title_text));
			assertNull(text(d, R.id.shoutcast_text));
			assertEquals("About item 0", text(d, R.id.description_text));
			close(h, d);
		}
		assertEquals(1, requests.get());
	}

	@Test
	public void assetThatCannotBeOpenedShowsInfoWithoutTags() {
		Host h = Host.launch();
		// No asset exists under this name. The dialog still opens, with every tag field hidden.
		load(h, new String[] {"missing.mp3"}, "AUDIO");
		Dialog d = trackInfo(h, 0);
		assertEquals("Item 0", text(d, R.id.title_text));
		assertNull(text(d, R.id.artist_text));
		assertNull(text(d, R.id.album_text));
		assertNull(text(d, R.id.year_text));
		assertEquals("About item 0", text(d, R.id.description_text));
	}

	/** What the listener hears, in order: onError's url and code, then onInfo's metadata. */
	static List<Object> ask(String url) {
		List<Object> heard = new ArrayList<>();
		ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
			@Override
			public void onInfo(ShoutcastMetadata metadata) {
				heard.add(metadata);
			}

			@Override
			public void onError(String url, int code) {
				heard.add(url);
				heard.add(code);
			}
		});
		// Runs both task steps on the test thread, so every listener call has happened before ask
		// returns.
		task.onPostExecute(task.doInBackground(url));
		return heard;
	}

	@Test
	public void statusPageRules() throws IOException {
		String url = serve("<html><body>5,0,7,50,3,64,A, B,, C</body></html>") + "/;stream.mp3";
		List<Object> heard = ask(url);
		assertEquals(1, heard.size());
		ShoutcastMetadata m = (ShoutcastMetadata) heard.get(0);
		// The seven values come back in field order, and "A, B,, C" keeps everything after the
		// sixth comma, the empty part included.
		assertEquals(Arrays.asList(5, 0, 7, 50, 3, 64, "A, B,, C"), Arrays.asList(m.currentListeners, m.status,
				m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate, m.getSongTitle()));
		// A page it cannot parse, another HTTP status, no server: the code, then the shared empty().
		page = "<html><body>1,x,2,3,4,5,title</body></html>";
		// The non-numeric status field makes parsing fail with -3.
		assertEquals(Arrays.asList(url, -3, ShoutcastMetadata.empty()), ask(url));
		page = null;
		// A null page makes the server answer 404, which comes back as -2.
		assertEquals(Arrays.asList(url, -2, ShoutcastMetadata.empty()), ask(url));
		server.stop(0);
		server = null;
		// With the server stopped the connection fails, which comes back as -1.
		assertEquals(Arrays.asList(url, -1, ShoutcastMetadata.empty()), ask(url));
	}
}
