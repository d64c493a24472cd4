/*
 * Checks that the options menu, the row context menu and the track info dialog are built with
 * their expected entries and non-empty texts. assertTitled walks a menu recursively, so one call
 * covers every submenu.
 */
package com.cyrevik.bestadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	// Each entry and each submenu entry has its text; a submenu has exactly one entry checked.
	private static void assertTitled(Menu menu, boolean single) {
		// Counted per menu level; only a submenu must have exactly one checked entry, since the
		// top level is called with single false.
		int checked = 0;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			assertFalse("" + item.getItemId(), item.getTitle().toString().isEmpty());
			if (item.isChecked()) checked++;
			if (item.hasSubMenu()) assertTitled(item.getSubMenu(), true);
		}
		if (single) assertEquals(1, checked);
	}

	@Test
	public void menusAndTrackInfoShowTheirTexts() {
		Host h = Host.launch();
		Audio25806 a = h.activity;
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		// The texts are checked after both create and prepare, which are the calls a menu goes
		// through before it is shown.
		a.onPrepareOptionsMenu(menu);
		assertTitled(menu, false);
		for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode_on,
				R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all})
			assertNotNull(menu.findItem(id));
		// The refresh entry's action view is the progress spinner.
		menu = new MenuBuilder(a);
		// Inflated again on its own so the refresh item's action view can be read straight from
		// the menu resource.
		a.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);

		// A long press on the first row opens its context menu; its first entry opens the track info.
		RecyclerView list = a.findViewById(R.id.recycler);
		assertTrue(list.getChildAt(0).performLongClick());
		h.settle();
		AlertDialog context = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = context.getListView().getAdapter();
		// At least four entries are required, and each must have a text.
		assertTrue(entries.getCount() >= 4);
		for (int i = 0; i < entries.getCount(); i++)
			assertFalse(((MenuItem) entries.getItem(i)).getTitle().toString().isEmpty());
		assertEquals(a.getString(R.string.audio_context_menu_track_info),
				((MenuItem) entries.getItem(0)).getTitle().toString());
		// Clicking entry 0 must open the info dialog for row 0, titled with the first array title.
		shadowOf(context).clickOnItem(0);
		h.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		String title = a.getResources().getStringArray(R.array.Audio25806_track_titles)[0];
		assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		for (int id : new int[] {R.id.scrollview, R.id.artist_line, R.id.album_text, R.id.year_heading,
				R.id.shoutcast_text, R.id.description_text})
			assertNotNull(info.findViewById(id));
	}
}
