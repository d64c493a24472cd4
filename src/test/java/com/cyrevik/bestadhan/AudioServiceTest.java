/*
 * Drives the audio player through the screen on Robolectric's paused main looper and checks that
 * the service and the screen agree after each step. Each action goes through a helper that clicks
 * a view, picks a menu item or sends an intent, and then calls h.settle(). Time passes only
 * through run, so playback positions move by exactly the milliseconds a test asks for. Each of the
 * three rows matches TITLES at the same index, and each track reports 10000 ms, which the timing
 * and repeat tests count against.
 */
package com.cyrevik.bestadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Indexed by row, so assertPlaying can compare both the service's current item and the
	 * on-screen title against TITLES[row].
	 */
	private static final String[] TITLES = {"Adhan from Makkah", "Adhan from Madinah", "Fajr Adhan"};
	private Host h;

	@Before
	public void setUp() {
		h = Host.launch();
	}

	private AudioService service() {
		return h.service(AudioService.class);
	}

	private void run(long ms) {
		// Advances the paused main looper's clock by ms and runs every task that comes due, so
		// run(3500) moves playback about 3.5 s before the host settles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		h.settle();
	}

	private RecyclerView laidOut() {
		RecyclerView list = h.activity.findViewById(R.id.recycler);
		// An exact 480 by 800 measure and layout make the list create view holders for its rows;
		// before that, findViewHolderForAdapterPosition can return null and tap would fail.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private void tap(int row) {
		laidOut().findViewHolderForAdapterPosition(row).itemView.performClick();
		h.settle();
	}

	/** The row the list marks as current, -1 for none. */
	private int marked() {
		RecyclerView list = laidOut();
		// Returns a child index, which equals the row index only while the list is unscrolled and
		// all three rows fit on screen, as they do here.
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).isActivated()) return i;
		return -1;
	}

	private void click(int id) {
		h.activity.findViewById(id).performClick();
		h.settle();
	}

	private void menu(int id) {
		shadowOf(h.activity).clickMenuItem(id);
		h.settle();
	}

	private String text(int id) {
		return ((TextView) h.activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return h.activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The player plays the row, on the screen and in the service; the screen follows a pause. */
	private void assertPlaying(int row, boolean playing) {
		AudioService s = service();
		// A paused player shows play and hides pause, and a playing one shows the reverse, so one
		// flag checks both buttons.
		assertEquals(playing ? AudioService.State.Playing : AudioService.State.Paused, s.getState());
		assertEquals(row, s.getPlaylist().getCurrentIndex());
		assertEquals(TITLES[row], s.getCurrentItem().title);
		assertEquals(TITLES[row], text(R.id.track_title));
		assertEquals(playing, shown(R.id.pause));
		assertEquals(!playing, shown(R.id.play));
	}

	private void assertStopped() {
		assertEquals(AudioService.State.Stopped, service().getState());
		// Both the service's state and its playlist's playerState must read Stopped.
		assertEquals(AudioService.State.Stopped, service().getPlaylist().playerState);
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void tapPlaysTheRowAndTheTimeMoves() {
		tap(1);
		assertPlaying(1, true);
		assertEquals(AudioService.State.Playing, service().getPlaylist().playerState);
		// The duration of 10000 ms shows as 0:10; after 3500 ms the clock shows 0:03 because whole
		// seconds are shown, while the position itself is checked to within 100 ms.
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(10000, service().getDuration());
		run(3500);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(3500, service().getPosition(), 100);
	}

	@Test
	public void pauseResumesAndStopResets() {
		tap(0);
		run(2000);
		click(R.id.pause);
		assertPlaying(0, false);
		int paused = service().getPosition();
		run(3000);
		// Three seconds of paused time must leave the position exactly where the pause put it.
		assertEquals(paused, service().getPosition());
		click(R.id.play);
		assertPlaying(0, true);
		run(1000);
		assertEquals(paused + 1000, service().getPosition(), 100);
		menu(R.id.stop);
		assertStopped();
		assertEquals("", text(R.id.track_title));
		// After a stop, position and duration both report -1 and the title is emptied.
		assertEquals(-1, service().getPosition());
		assertEquals(-1, service().getDuration());
		// Play after a stop starts the current row from its start.
		click(R.id.play);
		assertPlaying(0, true);
		assertEquals(0, service().getPosition(), 100);
		// The PAUSE and STOP intents act the same way.
		h.activity.startService(new Intent(service().getPauseAction(), null, h.activity, AudioService.class));
		h.settle();
		assertPlaying(0, false);
		h.activity.startService(new Intent(service().getStopAction(), null, h.activity, AudioService.class));
		h.settle();
		assertStopped();
	}

	@Test
	public void nextPreviousAndSeekMoveThePlayer() {
		// With nothing playing, next and previous move the marked row, wrapping, and play nothing.
		String marks = "" + marked();
		// Trace: the marked row starts at 0, next goes to 1, prev goes back to 0, and prev again
		// wraps to 2, which gives "0102".
		for (int id : new int[] {R.id.next, R.id.prev, R.id.prev}) {
			click(id);
			marks += marked();
		}
		assertEquals("0102", marks);
		assertEquals(h.activity.getString(R.string.no_track), text(R.id.track_title));
		assertStopped();
		click(R.id.play);
		// Play starts the marked row 2; next then wraps from the last row to row 0.
		assertPlaying(2, true);
		click(R.id.next);
		assertPlaying(0, true);
		click(R.id.next);
		assertPlaying(1, true);
		click(R.id.prev);
		assertPlaying(0, true);
		assertEquals(0, marked());
		SeekBar bar = h.activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag (fromUser true) to 6000 ms, and playback continues
		// from there: 2000 ms later it is near 8000.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
		h.settle();
		assertEquals(6000, service().getPosition(), 100);
		assertEquals("0:06", text(R.id.time_current));
		run(2000);
		assertEquals(8000, service().getPosition(), 100);
	}

	@Test
	public void aTrackThatEndsFollowsTheRepeatMode() {
		menu(R.id.repeat_mode_single);
		tap(1);
		// Trace: the 10000 ms track ends once, repeat-single restarts row 1, and 500 ms of the
		// restart have passed.
		run(10500);
		assertPlaying(1, true);
		assertEquals(500, service().getPosition(), 100);
		// A new mode counts from the track playing on.
		menu(R.id.repeat_mode_all);
		// Trace: row 1 at 500 ms ends 9500 ms later and repeat-all moves on to row 2, which is
		// again 500 ms in; 10000 ms later row 2 ends and playback wraps to row 0.
		run(10000);
		assertPlaying(2, true);
		run(10000);
		assertPlaying(0, true);
		menu(R.id.repeat_mode_off);
		tap(1);
		// With repeat off, row 1 ends and row 2 follows; 9500 ms into the next run row 2 ends, and
		// since it is the last row the player stops.
		run(10500);
		assertPlaying(2, true);
		run(10000);
		assertStopped();
	}

	@Test
	public void aSourceOrPlayerThatFailsShowsTheError() {
		String message = h.activity.getString(R.string.audio_service_unable_to_play);
		// Every source now reports 10000 ms with no preparation delay and an error scheduled 4000
		// ms into playback, so the player is still going at 3000 ms and stopped by 5000 ms.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
		info.scheduleErrorAtOffset(4000, 1, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> info);
		tap(0);
		run(3000);
		assertPlaying(0, true);
		run(2000);
		assertStopped();
		assertEquals(message, text(R.id.track_title));
		// A provider that throws makes opening the source itself fail, so the tap ends stopped
		// with the same message and never plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			throw new IllegalArgumentException("no such source");
		});
		tap(1);
		assertStopped();
		assertEquals(message, text(R.id.track_title));
	}

	@Test
	public void playOfAPlaylistNotHeldLoadsItThenPlays() {
		Playlist shown = service().getPlaylist();
		// Writes the shown playlist to the file through a SAVE request, so that a later load has
		// something to read.
		Audio25806_PlaylistManager.setLoadedPlaylist(shown);
		h.activity.startService(new Intent(Audio25806_PlaylistManager.getActionPrefix() + "action.SAVE", null,
				h.activity, Audio25806_PlaylistManager.class)
				.putExtra("com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", "Audio25806_playlist.json"));
		h.settle();
		// With the service's playlist cleared, the PLAY intent below names a playlist the service
		// does not hold.
		service().setPlaylist(null);
		Intent load = Audio25806_PlaylistManager.createLoadIntent(h.activity, "Audio25806_playlist.json");
		// The PLAY intent carries the wanted row, the playlist id and a pending LOAD intent; the
		// service must use that to load the list before it can play row 2.
		h.activity.startService(new Intent(service().getPlayAction(), null, h.activity, AudioService.class)
				.putExtra("com.cyrevik.bestadhan.extra.TRACK_INDEX", 2)
				.putExtra("com.cyrevik.bestadhan.extra.PLAYLIST_ID", shown.id)
				.putExtra("com.cyrevik.bestadhan.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(h.activity, 1, load, 0)));
		h.settle();
		assertPlaying(2, true);
		// The loaded playlist is a new object that matches the saved one.
		assertNotSame(shown, service().getPlaylist());
		assertTrue(shown.matches(service().getPlaylist()));
	}
}
