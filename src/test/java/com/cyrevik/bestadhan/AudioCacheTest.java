/*
 * Checks the audio cache service against a local HTTP server that serves a complete track, an HTML
 * page, a slow 100 KB stream and 404 for any other path. launchWith starts the screen through Host
 * and feeds it a playlist of those URLs the way the playlist manager's broadcast does. choose then
 * picks a context menu item by group and id, and Host.settle runs everything the choice sets off
 * before the assertions read the service's cache map, files, notifications and broadcasts.
 */
package com.cyrevik.bestadhan;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * SHARED is the file the service takes as current on start; SCREEN is the per-screen file that
	 * start merges into it, deletes and marks not found.
	 */
	static final String SHARED = "audio_cache.dat", SCREEN = "Audio25806_cache.dat";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Opened by the first chunk /slow.mp3 sends, so the cancel test knows the download is under
	 * way before it cancels.
	 */
	final CountDownLatch slowStarted = new CountDownLatch(1);
	HttpServer server;
	ExecutorService pool;

	@Before
	public void setUp() throws Exception {
		// The registry is static: drop what earlier tests left, or their maps would be taken up.
		for (String name : new String[]{SHARED, SCREEN, "copy.dat", "other.dat"}) AudioCacheService.registerCacheMap(name, null);
		// Server exchanges run on this pool; a cached pool gives the sleeping slow handler its own
		// thread, and shutdownNow in tearDown interrupts that sleep, ending the handler.
		pool = Executors.newCachedThreadPool();
		// Port 0 lets the system choose a free port; url reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		// 30000 zero bytes; the download test checks that the saved file has exactly this length.
		server.createContext("/a.mp3", x -> answer(x, "audio/mpeg", new byte[30000]));
		// An HTML answer the service must refuse; its error message names the type without the
		// charset parameter.
		server.createContext("/page.mp3", x -> answer(x, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// Sends 1 KB every 50 ms for at most 5 s, until the client goes away.
		server.createContext("/slow.mp3", x -> {
			x.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The declared length matches the 100 writes of 1024 bytes; a write fails once the
			// client closes, and the catch ends the handler quietly.
			x.sendResponseHeaders(200, 100 * 1024);
			try (OutputStream out = x.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(new byte[1024]);
					out.flush();
					slowStarted.countDown();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException ignored) {
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// stop(0) closes without waiting for exchanges in progress; shutdownNow interrupts any
		// handler still sleeping.
		server.stop(0);
		pool.shutdownNow();
	}

	static void answer(com.sun.net.httpserver.HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Launches the screen and hands it a playlist of these remote tracks, as the playlist manager does. */
	Host launchWith(String... names) {
		Host h = Host.launch();
		// Every track is of type AUDIO and passes its file name in both name arrays given to
		// addTracks.
		String[] uris = new String[names.length], types = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			uris[i] = url(names[i]);
			types[i] = "AUDIO";
		}
		Audio25806_PlaylistManager.setLoadedPlaylist(new Playlist.Builder("remote", "Remote").addTracks(uris, names, names, types).build());
		// The broadcast carries CATEGORY_DEFAULT like the app's own broadcasts; settle then lets
		// the screen take the playlist up before callers choose rows.
		LocalBroadcastManager.getInstance(h.activity).sendBroadcast(new Intent("com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		h.settle();
		return h;
	}

	static void choose(Host h, int group, int index) {
		// The index becomes the item's id beside the given group id; the assertion fails when the
		// screen does not handle the pair.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		assertTrue(h.activity.onContextItemSelected(item));
	}

	static AudioCacheMap downloaded(String key) {
		// The path lies under /gone, where no file exists: startup only needs the mark, while the
		// sync test relies on the file being missing.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(key, "/gone/" + key.hashCode());
		map.setDownloaded(key, true);
		return map;
	}

	@Test
	public void startTakesSharedCacheThenMergesAndDeletesScreenCache() throws IOException {
		// Both files exist before launch, so the service's start finds the shared file to take and
		// the screen file to merge.
		AudioCacheSaver.write(app, SHARED, downloaded("http://h/a.mp3"));
		AudioCacheSaver.write(app, SCREEN, downloaded("http://h/b.mp3"));
		Host h = Host.launch();
		AudioCacheService s = h.service(AudioCacheService.class);
		assertEquals(SHARED, s.currentFilename);
		assertSame(s.cache, AudioCacheService.getCacheMap(SHARED));
		assertTrue(s.isDownloaded("http://h/a.mp3"));
		assertTrue(s.isDownloaded("http://h/b.mp3"));
		assertFalse(app.getFileStreamPath(SCREEN).exists());
		assertTrue(AudioCacheService.isMarkedNotFound(app, SCREEN));
		assertNull(AudioCacheService.getCacheMap(SCREEN));
	}

	@Test
	public void downloadLandsInCacheAndIsSavedWhileHtmlIsRefused() throws IOException {
		// missing.mp3 has no context on the server, so the server answers it with 404 Not Found.
		Host h = launchWith("a.mp3", "page.mp3", "missing.mp3");
		// Without a screen cache file, the merge only marks it not found.
		assertTrue(AudioCacheService.isMarkedNotFound(app, SCREEN));
		AudioCacheService s = h.service(AudioCacheService.class);
		String[] error = new String[1];
		IntentFilter filter = new IntentFilter("com.cyrevik.bestadhan.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver keeps only the latest error message; the one-slot array lets the anonymous
		// class write it.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				error[0] = intent.getStringExtra("com.cyrevik.bestadhan.extra.ERROR_MESSAGE");
			}
		}, filter);
		choose(h, 12, 0);
		h.settle();
		String uri = url("a.mp3");
		File file = new File(s.getItemPath(uri));
		// The download lands in the cache map's own directory with all 30000 bytes.
		assertEquals(new File(s.cache.getDirectory()), file.getParentFile());
		assertEquals(30000, file.length());
		assertEquals(CacheItem.Status.DOWNLOADED, s.cache.getStatus(uri));
		assertTrue(s.getItem(uri).cached);
		// The service went to the foreground with the download notification, left it when done and
		// removed the notification.
		assertEquals(R.id.audio_download_notification, shadowOf(s).getLastForegroundNotificationId());
		assertTrue(shadowOf(s).isForegroundStopped());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
		// The loader reads a copy of the saved file back.
		Files.copy(app.getFileStreamPath(SHARED).toPath(), app.getFileStreamPath("copy.dat").toPath());
		h.activity.startService(new Intent(h.activity, AudioCacheLoader.class).putExtra("com.cyrevik.bestadhan.extra.FILENAME", "copy.dat"));
		h.settle();
		AudioCacheMap copy = AudioCacheService.getCacheMap("copy.dat");
		assertTrue(copy.isDownloaded(uri));
		assertEquals(file.getPath(), copy.getPath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, copy.getStatus(uri));
		// Asked again, the cached track is only reported: no download, no notification left.
		choose(h, 12, 0);
		h.settle();
		assertTrue(shadowOf(s).isForegroundStopped());

		choose(h, 12, 1);
		h.settle();
		uri = url("page.mp3");
		assertEquals(CacheItem.Status.ERROR, s.cache.getStatus(uri));
		assertFalse(s.isDownloaded(uri));
		assertFalse(new File(s.getItemPath(uri)).exists());
		assertEquals(app.getString(R.string.download_unacceptable_type, "text/html"), error[0]);

		choose(h, 12, 2);
		h.settle();
		assertEquals(CacheItem.Status.ERROR, s.cache.getStatus(url("missing.mp3")));
		assertEquals(app.getString(R.string.download_http_error, 404, "Not Found"), error[0]);
	}

	@Test
	public void downloadEndingAfterSwitchOfCacheFileIsRecordedInItsOwnFile() {
		Host h = launchWith("a.mp3");
		AudioCacheService s = h.service(AudioCacheService.class);
		String uri = url("a.mp3");
		choose(h, 12, 0);
		// The switch comes before settle, so the download begun for the shared file ends while
		// another file is current; the current map must not record it.
		s.setCurrentFile("other.dat", false);
		h.settle();
		assertFalse(s.isDownloaded(uri));
		assertTrue(shadowOf(s).isForegroundStopped());
		// The updater has written the shared file: the loader reads it back.
		AudioCacheService.registerCacheMap(SHARED, null);
		h.activity.startService(new Intent(h.activity, AudioCacheLoader.class).putExtra("com.cyrevik.bestadhan.extra.FILENAME", SHARED));
		h.settle();
		AudioCacheMap shared = AudioCacheService.getCacheMap(SHARED);
		assertTrue(shared.isDownloaded(uri));
		assertTrue(new File(shared.getPath(uri)).exists());
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() {
		Host h = launchWith("a.mp3");
		choose(h, 11, 0);
		h.settle();
		AudioService player = h.service(AudioService.class);
		// The chosen item must leave the track both downloaded and playing.
		assertTrue(h.service(AudioCacheService.class).isDownloaded(url("a.mp3")));
		assertTrue(player.isPlaying());
		assertEquals(url("a.mp3"), player.getCurrentItem().uri);
		// Played from the cache, not streamed.
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelStopsRunningDownloadAndLeavesNoFile() throws InterruptedException {
		Host h = launchWith("slow.mp3");
		AudioCacheService s = h.service(AudioCacheService.class);
		choose(h, 12, 0);
		// The host's part is played here by hand, so the cancel arrives while the download runs.
		Intent download = shadowOf(h.activity.getApplication()).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(download, 0, 1);
		// Waits, for at most 10 s, until bytes are flowing.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		choose(h, 13, 0);
		downloader.onStartCommand(shadowOf(h.activity.getApplication()).getNextStartedService(), 0, 2);
		h.settle();
		String uri = url("slow.mp3");
		// A cancel mid-download leaves status CANCELLED, no downloaded mark and no partial file.
		assertEquals(CacheItem.Status.CANCELLED, s.cache.getStatus(uri));
		assertFalse(s.isDownloaded(uri));
		assertFalse(new File(s.getItemPath(uri)).exists());
	}

	@Test
	public void deleteRemovesDownloadedFileAndMakesItemReady() {
		Host h = launchWith("a.mp3");
		AudioCacheService s = h.service(AudioCacheService.class);
		String uri = url("a.mp3");
		choose(h, 12, 0);
		h.settle();
		File file = new File(s.getItemPath(uri));
		assertTrue(file.exists());
		// This item must remove the file and return the entry to READY.
		choose(h, 19, 0);
		h.settle();
		assertFalse(file.exists());
		assertFalse(s.isDownloaded(uri));
		assertEquals(CacheItem.Status.READY, s.cache.getStatus(uri));
	}

	@Test
	public void syncDropsCachedMarkOfMissingFileAndRedrawsRows() throws Exception {
		Host h = Host.launch();
		AudioCacheService s = h.service(AudioCacheService.class);
		// Uses the first row of the playlist the screen shows at launch.
		PlaylistAdapter adapter = (PlaylistAdapter) h.activity.playlistView.getAdapter();
		String uri = adapter.playlist.getItemUri(0);
		// Marks that track downloaded at a path with no file behind it.
		s.cache.mergeFrom(downloaded(uri));
		boolean[] redrawn = new boolean[1];
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				redrawn[0] = true;
			}
		});
		// The service connects again, as after the system restarted it.
		Field field = Audio25806.class.getDeclaredField("cacheConnection");
		field.setAccessible(true);
		((ServiceConnection) field.get(h.activity)).onServiceConnected(null, new LocalBinder<>(s));
		h.settle();
		// The reconnect made the service drop the mark of the missing file and the screen redraw
		// its whole list, seen through onChanged.
		assertFalse(s.isDownloaded(uri));
		assertTrue(redrawn[0]);
	}
}
