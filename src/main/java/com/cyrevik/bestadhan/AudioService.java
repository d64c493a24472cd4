package com.cyrevik.bestadhan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the items of a playlist on a MediaPlayer. Screens bind to it with the START action and
 * drive it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; each change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * The names travel in STATE_CHANGED broadcasts and are read back with valueOf.
	 */
	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.cyrevik.bestadhan.audio.action.";
	private static final String BROADCAST = "com.cyrevik.bestadhan.broadcast.";
	private static final String EXTRA = "com.cyrevik.bestadhan.extra.";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * The running instance, so the playlist manager's static calls can reach it.
	 */
	private static AudioService instance;

	/**
	 * Where the next start begins when resume is set; used once, then resume is cleared.
	 */
	int resumePosition;
	private boolean resume;
	private State state = State.Stopped;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean streaming;
	private int playerType;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;

	public static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist, true);
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist, false);
	}

	/**
	 * The playlist manager calls from its worker thread, so the playlist is handed over on the
	 * main thread.
	 */
	private static void deliver(final Playlist loaded, final boolean playPending) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null) service.playlistArrived(loaded, playPending);
			}
		});
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) playlist.playerState = state;
	}

	/**
	 * The playlist is asked for the next item only when a track ends, so a new mode counts from
	 * the current track on.
	 */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setResume(boolean resume) {
		this.resume = resume;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	private void play(int index) {
		if (playlist == null) return;
		// With no track chosen yet the first one plays.
		if (!playlist.isValidIndex(index)) index = 0;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		if (state == State.Paused && AudioItem.isSame(item, currentItem)) {
			player.start();
			setState(State.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		start(item);
	}

	private void start(AudioItem item) {
		release();
		currentItem = item;
		nowPlayingText = item.title;
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				// A downloaded copy plays from the shared cache; anything else streams.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getPath(item.uri)).exists()) {
					player.setDataSource(cache.getPath(item.uri));
				} else {
					streaming = item.isRemote();
					player.setDataSource(item.uri);
				}
			}
		} catch (Exception e) {
			fail();
			return;
		}
		// Preparing goes out first: the screen blanks a title that arrives while stopped.
		setState(State.Preparing);
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		player.prepareAsync();
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		release();
		setState(State.Stopped);
		stopSelf();
	}

	/**
	 * Previous and next play the new item unless the player is stopped; no item stops it.
	 * While stopped, Stopped is announced again so that the screen redraws its list.
	 */
	private void skipTo(AudioItem item) {
		if (item == null) stop();
		else if (state == State.Stopped) {
			send(new Intent(BROADCAST + "TRACK_CHANGED"));
			setState(State.Stopped);
		} else start(item);
	}

	/**
	 * Stopped goes out before the error, since the screen clears its title on Stopped.
	 */
	private void fail() {
		release();
		setState(State.Stopped);
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play)));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State state) {
		this.state = state;
		if (playlist != null) playlist.playerState = state;
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
		if (state == State.Playing) {
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_player")
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(nowPlayingText)
					.setOngoing(true)
					.setShowWhen(false)
					.build());
		} else if (state == State.Stopped) {
			stopForeground(true);
		}
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A loaded playlist that PLAY waits for is played; one matching the held playlist replaces it,
	 * with the playing item kept current.
	 */
	private void playlistArrived(Playlist loaded, boolean playPending) {
		if (playPending && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrackIndex);
		} else if (playlist != null && playlist.matches(loaded)) {
			int index = loaded.items != null ? loaded.items.indexOf(currentItem) : -1;
			if (state != State.Stopped && index != -1) loaded.setCurrentIndex(index);
			setPlaylist(loaded);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (resume && resumePosition > 0) mp.seekTo(resumePosition);
		resume = false;
		mp.start();
		setState(State.Playing);
	}

	/**
	 * The playlist's repeat mode picks what follows; no item ends playback.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		AudioItem next = playlist != null ? playlist.next(Playlist.ChangeReason.COMPLETED) : null;
		if (next != null) start(next);
		else stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				// Another playlist: it is loaded and played once onPlaylistLoaded brings it.
				pendingPlaylistId = id;
				pendingTrackIndex = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException ignored) { }
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action) && playlist != null) {
			skipTo(playlist.previous());
		} else if (getNextAction().equals(action) && playlist != null) {
			skipTo(playlist.next(Playlist.ChangeReason.MANUAL));
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_player",
					getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		release();
		if (state != State.Stopped) setState(State.Stopped);
		if (instance == this) instance = null;
		super.onDestroy();
	}
}
