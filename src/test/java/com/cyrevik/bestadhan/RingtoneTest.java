/*
 * Exercises setting a track as the ringtone, notification or alarm sound from the row context
 * menu, including the storage and write-settings prompts, refusals, and a remote download. select
 * passes onContextItemSelected an item whose group picks the kind (1 ringtone, 2 notification, 3
 * alarm) and whose id picks the row. assertSet then checks three results together: the copy in the
 * public folder for that RingtoneManager type, the last insert the shadow content resolver
 * recorded with its DATA path and kind flags, and a default sound URI inside the external media
 * table.
 */
package com.cyrevik.bestadhan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Indexed by RingtoneManager type: 1 ringtone, 2 notification, 4 alarm; indexes 0 and 3 are
	 * unused.
	 */
	static final String[] DIRS = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
			null, Environment.DIRECTORY_ALARMS};
	Host h;

	@Before
	public void setUp() {
		// Storage starts mounted; the refusal test removes it and mounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app targets API 28, whose media store takes the file path (DATA); Robolectric's
		// fake store refuses it, so the resolver's own record of inserts stands in.
		ShadowContentResolver.registerProviderInternal("media", null);
		h = Host.launch();
	}

	void writeSettings(boolean allowed) {
		// The app-op mode for WRITE_SETTINGS is what grants or refuses that access; MODE_ERRORED
		// refuses it.
		shadowOf(h.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), h.activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	void select(int group, int index) {
		// The item id is the row index, and the group id selects the kind of sound.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		assertTrue(h.activity.onContextItemSelected(item));
		h.settle();
	}

	Playlist playlist() {
		// The tests change tracks in this playlist, the one the adapter shows, before selecting
		// them.
		return ((PlaylistAdapter)((RecyclerView)h.activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	String track(int index) {
		return playlist().getItem(index).uri;
	}

	Uri defaultSound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(h.activity, type);
	}

	/** The track's copy is in the type's folder, in the media store as that kind, and its default. */
	void assertSet(int type, int index) throws Exception {
		// The copy takes the track's uri as its file name, and the source asset is read from the
		// playlist's folder.
		File copy = new File(Environment.getExternalStoragePublicDirectory(DIRS[type]), track(index));
		try(InputStream in = h.activity.getAssets().open(playlist().folder + "/" + track(index))) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(h.activity.getContentResolver()).getInsertStatements();
		// Only the most recent insert is checked, so each assertSet looks at the latest set.
		ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
		assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(type == 1, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(type == 2, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(type == 4, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertTrue(defaultSound(type).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	void assertNothingSet(int type) {
		assertNull(defaultSound(type));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(DIRS[type]), track(0)).exists());
	}

	@Test
	public void eachEntrySetsItsSoundFromAnAssetTrack() throws Exception {
		shadowOf(h.activity.getApplication()).grantPermissions(STORAGE);
		select(1, 0);
		assertSet(1, 0);
		select(2, 1);
		assertSet(2, 1);
		select(3, 2);
		// Group 3 sets the alarm, whose RingtoneManager type is 4.
		assertSet(4, 2);
	}

	@Test
	public void withoutWriteSettingsAccessTheScreenAsksFirst() throws Exception {
		shadowOf(h.activity.getApplication()).grantPermissions(STORAGE);
		writeSettings(false);
		ShadowActivity screen = shadowOf(h.activity);
		// In the first pass access stays refused, so nothing is set and the prompt returns; only
		// the second pass, with access granted, sets the sound.
		for(boolean granted : new boolean[] {false, true}) {
			select(2, 0);
			assertNull(defaultSound(2));
			AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			h.settle();
			ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
			// The positive button opens the system write-settings screen with request code 50, and
			// the result for that code makes the screen check again.
			assertEquals(50, started.requestCode);
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.intent.getAction());
			writeSettings(granted);
			screen.receiveResult(started.intent, Activity.RESULT_OK, null);
			h.settle();
			if(!granted)
				assertNothingSet(2);
		}
		assertSet(2, 0);
	}

	@Test
	public void withoutStoragePermissionItIsAskedFor() throws Exception {
		ShadowActivity screen = shadowOf(h.activity);
		select(3, 0);
		// The permission request code equals the selected group, 3 here.
		assertEquals(3, screen.getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] {STORAGE}, screen.getLastRequestedPermission().requestedPermissions);
		assertNothingSet(4);
		shadowOf(h.activity.getApplication()).grantPermissions(STORAGE);
		h.activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		h.settle();
		assertSet(4, 0);
	}

	@Test
	public void denialsAndRefusalsSetNothing() throws Exception {
		select(1, 0);
		// A denied result for request 1 must leave no copy and no default.
		h.activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		h.settle();
		assertNothingSet(1);

		shadowOf(h.activity.getApplication()).grantPermissions(STORAGE);
		// A live stream is refused with a toast; the type is set back afterwards so later steps
		// use an audio track.
		playlist().getItem(0).trackType = AudioItem.TrackType.LIVE_STREAM;
		select(1, 0);
		assertEquals(h.activity.getString(R.string.unable_to_set_live_stream, h.activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		playlist().getItem(0).trackType = AudioItem.TrackType.AUDIO;

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 0);
		assertEquals(h.activity.getString(R.string.unable_to_set_no_external_storage,
				h.activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertNothingSet(1);
		assertNothingSet(2);

		// Without telephony a ringtone is refused, a notification sound is not.
		shadowOf(h.activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(h.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNothingSet(1);
		select(2, 0);
		assertSet(2, 0);
	}

	@Test
	public void aRemoteTrackIsFetchedAndAFailedCopyIsReported() throws Exception {
		shadowOf(h.activity.getApplication()).grantPermissions(STORAGE);
		List<String> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.cyrevik.bestadhan.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(h.activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.cyrevik.bestadhan.SetRingtoneService.ERROR_MESSAGE"));
			}
		}, filter);
		byte[] body = "remote sound".getBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The server is stopped in the finally block, so the download must finish within
			// select, and the copy must hold the served bytes.
			playlist().getItem(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
			select(3, 1);
		} finally {
			server.stop(0);
		}
		// The copy is named after the URL's last path segment.
		assertArrayEquals(body, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(DIRS[4]), "remote.mp3").toPath()));
		assertNotNull(defaultSound(4));
		assertTrue(errors.isEmpty());

		// An asset that does not exist fails the copy, which is reported as a local ERROR
		// broadcast carrying the message, and no default is set.
		playlist().getItem(0).uri = "missing.mp3";
		select(2, 0);
		assertEquals(Arrays.asList(h.activity.getString(R.string.unable_to_copy_sound, h.activity.getString(R.string.notification_sound))), errors);
		assertNull(defaultSound(2));
	}
}
