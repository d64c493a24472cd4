/*
 * Drives the Audio25806 screen under Robolectric through a Host that launches it, settles pending
 * work, recreates it and looks up its services. Each test starts a fresh screen and acts on it
 * through small helpers that click views, pick toolbar menu items, tap list rows or advance the
 * main looper. Every helper settles before it returns, so the asserts that follow see the result.
 * The shuffle and repeat tests read the indicator tint, the latest toast and the checked menu
 * item, and recreate the screen partway through to show that the mode carries over.
 */
package com.cyrevik.bestadhan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	// The toolbar theme (dark overlay): primary text is the accent, secondary text the tint.
	static final int ACCENT = 0xFFFFFFFF, TINT = 0xB3FFFFFF;

	@Test
	public void screenOpensWithToolbarTitleAndIdleControlsInToolbarColours() {
		Host h = Host.launch();
		Audio25806 a = h.activity;
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		assertEquals(a.getString(R.string.Audio25806_activity_title), toolbar.getTitle().toString());
		assertNull(toolbar.getNavigationIcon());
		// No track is chosen at launch, so the title falls back to no_track and both times read
		// 0:00.
		assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
		assertEquals("0:00", text(a, R.id.time_current));
		assertEquals("0:00", text(a, R.id.time_total));
		// The control bar background must be a plain ColorDrawable, or the cast fails before the
		// colour is compared.
		assertEquals(ContextCompat.getColor(a, R.color.colorPrimary),
				((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(ACCENT, tint(a, R.id.play));
		assertEquals(ACCENT, tint(a, R.id.next));
		assertEquals(TINT, tint(a, R.id.indicator_shuffle));
		assertEquals(TINT, tint(a, R.id.indicator_repeat));
		assertEquals(ACCENT, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
		// Launching the screen alone is enough for the host to find an AudioCacheService.
		assertNotNull(h.service(AudioCacheService.class));
	}

	@Test
	public void shuffleFollowsButtonAndMenuAndSurvivesRecreate() {
		Host h = Host.launch();
		click(h, R.id.indicator_shuffle);
		// The button turns shuffle on and shows a toast, and the toolbar menu item agrees with the
		// new state.
		assertEquals(h.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(ACCENT, tint(h.activity, R.id.indicator_shuffle));
		assertTrue(checked(h, R.id.shuffle_mode_on));
		// The screen is recreated while shuffle is on, and the new screen must restore both the
		// tint and the checked item.
		h.recreate();
		assertEquals(ACCENT, tint(h.activity, R.id.indicator_shuffle));
		assertTrue(checked(h, R.id.shuffle_mode_on));
		menu(h, R.id.shuffle_mode_off);
		assertEquals(TINT, tint(h.activity, R.id.indicator_shuffle));
		assertTrue(checked(h, R.id.shuffle_mode_off));
		// The first click turns shuffle on and the second turns it off, so only the second toast
		// remains as the latest.
		click(h, R.id.indicator_shuffle);
		click(h, R.id.indicator_shuffle);
		assertEquals(h.activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(TINT, tint(h.activity, R.id.indicator_shuffle));
	}

	@Test
	public void repeatCyclesOffOneAllOffAndSurvivesRecreate() {
		Host h = Host.launch();
		// Repeat starts off, and each button click moves it one step: off, single, all, then off
		// again.
		assertTrue(checked(h, R.id.repeat_mode_off));
		click(h, R.id.indicator_repeat);
		assertEquals(h.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(ACCENT, tint(h.activity, R.id.indicator_repeat));
		assertTrue(checked(h, R.id.repeat_mode_single));
		click(h, R.id.indicator_repeat);
		assertEquals(h.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		// The screen is recreated in repeat-all, between the toast and the tint check.
		h.recreate();
		assertEquals(ACCENT, tint(h.activity, R.id.indicator_repeat));
		assertTrue(checked(h, R.id.repeat_mode_all));
		click(h, R.id.indicator_repeat);
		assertEquals(h.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(TINT, tint(h.activity, R.id.indicator_repeat));
		assertTrue(checked(h, R.id.repeat_mode_off));
		// The menu sets a mode directly instead of stepping through the cycle.
		menu(h, R.id.repeat_mode_single);
		assertEquals(ACCENT, tint(h.activity, R.id.indicator_repeat));
		assertTrue(checked(h, R.id.repeat_mode_single));
	}

	@Test
	public void shareSendsWhatPlaysElseCurrentItemElseTitleAndGotoShowsToast() {
		Host h = Host.launch();
		Audio25806 a = h.activity;
		String[] titles = a.getResources().getStringArray(R.array.Audio25806_track_titles);
		// Nothing plays yet, so the shared text is built from the first track title.
		assertEquals(a.getString(R.string.listening_to, titles[0]), share(h));
		row(h, 1);
		AudioService service = h.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(a.getString(R.string.listening_to, service.getNowPlayingText()), share(h));
		menu(h, R.id.stop);
		// Once playback is stopped and the current index cleared, sharing has only the screen
		// title left to use.
		service.getPlaylist().setCurrentIndex(-1);
		assertEquals(a.getString(R.string.listening_to, a.getString(R.string.Audio25806_activity_title)), share(h));
		menu(h, R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pausedTimeBlinksUntilPlayOrStop() {
		Host h = Host.launch();
		row(h, 0);
		View time = h.activity.findViewById(R.id.time_current);
		click(h, R.id.pause);
		// While paused, the current time blinks and must vanish within two ticks (1 s); 500 ms
		// later it shows again.
		assertTrue(hides(h, time, 2));
		tick(h, 500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(h, R.id.play);
		// Play and stop both end the blinking, so the time must stay visible for three ticks (1.5
		// s).
		assertFalse(hides(h, time, 3));
		click(h, R.id.pause);
		assertTrue(hides(h, time, 2));
		menu(h, R.id.stop);
		assertFalse(hides(h, time, 3));
	}

	/** Whether the view is hidden now or within the given number of half-second ticks. */
	static boolean hides(Host h, View view, int ticks) {
		// Trace with ticks = 2: at i = 0 and i = 1 a visible view is followed by a 500 ms tick. At
		// i = 2 a still visible view returns false, so at most 1 s passes.
		for (int i = 0; view.getVisibility() == View.VISIBLE; i++, tick(h, 500)) {
			if (i == ticks) return false;
		}
		return true;
	}

	@Test
	public void timeFormatShowsHoursOnlyFromOneHour() {
		assertEquals("0:00", TimeFormat.format(0));
		// 59999 ms is cut down to 59 s, not rounded up to 1:00.
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("59:59", TimeFormat.format(3599000));
		// The hours part appears at exactly 3600000 ms. For 36123000 ms = 10 h 2 min 3 s, the
		// minutes and seconds are padded to two digits.
		assertEquals("1:00:00", TimeFormat.format(3600000));
		assertEquals("10:02:03", TimeFormat.format(36123000));
	}

	/**
	 * A bare activity that exists only to be given a manifest entry naming a parent.
	 */
	public static class Child extends Activity {
	}

	@Test
	public void parentIsReachableOnlyWhenTheManifestNamesOne() {
		AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
		// The launched screen's manifest entry names no parent, so the checker reports it
		// unreachable.
		assertFalse(checker.isReachable(Host.launch().activity, "material"));
		ActivityInfo info = new ActivityInfo();
		info.name = Child.class.getName();
		info.packageName = "com.cyrevik.bestadhan";
		info.parentActivityName = Audio25806.class.getName();
		Child child = Robolectric.buildActivity(Child.class).get();
		// Registers Child with Audio25806 as its parent in the shadow package manager, so the
		// checker finds the parent.
		shadowOf(child.getPackageManager()).addOrUpdateActivity(info);
		assertTrue(checker.isReachable(child, "material"));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int tint(Activity a, int id) {
		// Expects each indicator icon to carry a PorterDuffColorFilter; any other filter, or none,
		// makes the cast fail.
		return ((PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter()).getColor();
	}

	static void click(Host h, int id) {
		h.activity.findViewById(id).performClick();
		h.settle();
	}

	static void tick(Host h, long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		h.settle();
	}

	static void row(Host h, int index) {
		RecyclerView list = h.activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
		h.settle();
	}

	static Toolbar toolbar(Host h) {
		return h.activity.findViewById(R.id.toolbar);
	}

	static void menu(Host h, int id) {
		// Runs the item's action as if the user had chosen it from the toolbar menu.
		toolbar(h).getMenu().performIdentifierAction(id, 0);
		h.settle();
	}

	static boolean checked(Host h, int id) {
		// Rebuilds the options menu first, so the check state reflects the current mode rather
		// than a stale menu.
		h.activity.invalidateOptionsMenu();
		h.settle();
		return toolbar(h).getMenu().findItem(id).isChecked();
	}

	static String share(Host h) {
		menu(h, R.id.share);
		// The screen must start the send intent itself and not wrap it in a chooser, or the action
		// check fails.
		Intent sent = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
