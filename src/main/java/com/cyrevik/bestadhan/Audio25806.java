/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * controls a bound AudioService by sending it start-service intents, while a bound
 * AudioCacheService tracks which tracks are stored on disk. onStart binds both services and
 * registers three local broadcast receivers. onStop saves the playlist, cancels the CacheSyncTask,
 * and unbinds and unregisters everything, so the service fields are only live between those two
 * calls. Playback changes come back through AudioServiceReceiver, which updates the seek bar, time
 * labels, title and play/pause buttons only while the service is playing this screen's playlist.
 * Expandable playlists are loaded or expanded by Audio25806_PlaylistManager, whose results arrive
 * in PlaylistManagerReceiver; shuffle and repeat modes live in shared preferences and are
 * reapplied to each new list.
 */
package com.cyrevik.bestadhan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio25806 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.ContextMenuProvider
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with this activity and the "material" tag.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;
	private Audio25806.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio25806.SetRingtoneReceiver ringtoneReceiver;
	private Audio25806.AudioServiceReceiver audioServiceReceiver;
    /**
     * Read by isNewUrl: a live-stream item whose uri equals this value skips the Shoutcast lookup
     * and gets empty metadata instead. It is saved to and restored from the instance state bundle,
     * so the check survives recreation.
     */
    volatile String lastBadUrl;
    private Audio25806.CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * The info lookup in flight, if any. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and set back to null as soon as a result arrives.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It goes into the saved state as a parcelable, so a
     * recreated activity knows a lookup was pending; onPrepareDialog for dialog 3 reads it to
     * start the lookup.
     */
    private AudioItem pendingItem;
    private View trackInfoView;
    /**
     * True while the info dialog (dialog 2) is meant to be on screen. The dialog's OK and cancel
     * listeners clear it; onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These trackInfo fields are the content of dialog 2. They are written by showTrackInfo or by
     * the TrackInfoTask listener before showDialog( 2 ), saved in onSaveInstanceState and read
     * back in onCreate, so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
	/**
	 * Selects the playlist source: when true the list is loaded or expanded through
	 * Audio25806_PlaylistManager, and onStop and onRestart save or reload it. When false it is
	 * built directly from the resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, track 0 plays once both the service and the playlist
	 * are available; each consumer resets it so it fires at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Records that a refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later. stopRefreshAnimation clears it.
	 */
	private boolean refreshInProgress;
	private boolean configChanging;
	/**
	 * The last text passed to setTrackTitle. Several paths compare it with R.string.no_track to
	 * decide whether a new title or a blank may overwrite what is shown.
	 */
	private String statusText;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once,
	 * either by the player connection callback or by refreshPlaylistView, whichever sees both
	 * playlist and service first.
	 */
	private int autoPlayTrack;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection callback arrives. onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested;
	/**
	 * Phase of the paused-state blink: the timer shows the current-time label when true and hides
	 * it when false, then flips this value.
	 */
	private boolean blinkVisible;
	private DelayedRunnable blinkTimer;
	/**
	 * Position poller: it reposts itself every 1000 ms only while the service reports playing, so
	 * the loop stops by itself on pause or stop and bindPlayerControls starts it again.
	 */
	private Runnable progressUpdater;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheControl cacheStatus;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean refreshMenuEnabled;
	/**
	 * pendingRequestCode and pendingTrackIndex remember which sound type (1 ringtone, 2
	 * notification, 3 alarm) and which track are waiting for a permission or settings grant. -1 in
	 * either means nothing is pending, and every path that finishes or abandons a request resets
	 * both.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	/**
	 * The refresh menu item. It is null until the menu is created, or when refresh is removed from
	 * the menu; the refresh animation methods depend on it.
	 */
	private MenuItem refreshItem;
	private final Handler handler;
	private PlayerType playerType;

	/**
	 * accentColor colours the transport buttons, time labels, title and active mode icons;
	 * tintColor colours inactive shuffle and repeat icons. Both start from the same constant until
	 * applyChromeAndAccentColors derives them from the toolbar theme.
	 */
	private int accentColor;
	private int tintColor;

	/**
	 * One Toast is reused by showToast, so rapid mode changes replace the visible message instead
	 * of queueing several.
	 */
	private Toast toast;
	private int displayRotation;
	/**
	 * Position of this class in R.array.activity_000_classes, found in onCreate; -1 means not
	 * found. ActivityTitles.getTitle uses it for the fallback share text.
	 */
	int activityIndex;

	/**
	 * Only sets defaults and builds the service connections and runnables. No view or service
	 * exists yet, so any work that touches them waits for onCreate, onStart or a connection
	 * callback.
	 */
	public Audio25806()
	{
		super();
		this.activityIndex = -1;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.accentColor = 0xDFFFFFFF;
		this.tintColor = 0xDFFFFFFF;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.refreshMenuEnabled = true;
		this.blinkVisible = false;

		// A no-argument Handler binds to the Looper of the thread that constructs the activity, so
		// runnables posted to it later run on that thread.
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;

		this.playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected( ComponentName name, IBinder service )
			{
				// The binder only holds a reference to the service, and get() may return null. For
				// that reason the code below checks audioService for null before using it.
				LocalBinder binder = (LocalBinder)service;
				Audio25806.this.audioService = (AudioService)binder.serviceRef.get();
				Audio25806.this.serviceBound = true;

				// The controls are redrawn first so they reflect the service straight away. A
				// paused service playing this playlist also starts the blinking time label.
				Audio25806.this.bindPlayerControls();
				if( Audio25806.this.audioService != null )
				{
					if( Audio25806.this.isServicePlayingPlaylist() )
					{
						if( Audio25806.this.audioService.getState() == AudioService.State.Paused )
						{
							Audio25806.this.startBlinking();
						}
					}
				}

				// Reconciles the two playlists. If the service holds a non-empty list that matches
				// this one, the activity adopts the service's instance so both share the current
				// index and state. If the service list is empty or missing, the service takes the
				// activity's list. A non-empty list that does not match is left alone.
				if( Audio25806.this.playlist != null && Audio25806.this.audioService != null )
				{
					Playlist servicePlaylist = Audio25806.this.audioService.getPlaylist();
					if( servicePlaylist != null && servicePlaylist.size() != 0 )
					{
						if( Audio25806.this.playlist.matches( servicePlaylist ) )
						{
							Audio25806.this.playlist = servicePlaylist;

							Audio25806.this.audioService.resumePosition = 0;
							Audio25806.this.audioService.setResume( false );

							PlaylistAdapter adapter = (PlaylistAdapter)Audio25806.this.playlistView.getAdapter();
							if( adapter != null )
							{
								adapter.setPlaylist( servicePlaylist );
							}
						}
					}
					else
					{
						Audio25806.this.audioService.setPlaylist( Audio25806.this.playlist );
						Audio25806.this.audioService.resumePosition = 0;
						Audio25806.this.audioService.setResume( false );
					}

					// A requested track wins over the generic auto-play flag, and both are cleared
					// so a later reconnection does not restart playback.
					if( Audio25806.this.autoPlayTrack >= 0 )
					{
						Audio25806.this.playTrack( Audio25806.this.autoPlayTrack );
						Audio25806.this.autoPlayTrack = -1;
						Audio25806.this.autoPlayPending = false;
					}
					else if( Audio25806.this.autoPlayPending )
					{
						Audio25806.this.playTrack( 0 );
						Audio25806.this.autoPlayPending = false;
					}
				}

				// Icons are taken from the saved preferences, not from either playlist, so they
				// match what the menus and buttons will toggle from.
				Audio25806.this.updateShuffleIcon( Audio25806.this.getSavedShuffleMode() );
				Audio25806.this.updateRepeatIcon( Audio25806.this.getSavedRepeatMode() );
			}

			@Override
			public void onServiceDisconnected( ComponentName name )
			{
				// Only the flag is cleared; the audioService reference is kept until onDestroy.
				Audio25806.this.serviceBound = false;
			}
		};

		this.cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected( ComponentName name, IBinder service )
			{
				LocalBinder binder = (LocalBinder)service;
				// Same binder pattern as the player connection; cacheService may be null if the
				// reference has been cleared.
				Audio25806.this.cacheService = (AudioCacheService)binder.serviceRef.get();
				Audio25806.this.cacheBound = true;

				// Points the cache service at the shared cache file "audio_cache.dat". If another
				// non-empty file is current, its map is registered and saved before switching. If
				// the cache exists but no file name is current, the switch passes true. If no
				// cache is loaded, it passes false.
				AudioCacheService cacheService = Audio25806.this.cacheService;
				String filename = "audio_cache.dat";
				if( filename.length() > 0 )
				{
					if( cacheService.cache != null )
					{
						if( !filename.equals( cacheService.currentFilename ) )
						{
							if( cacheService.currentFilename != null && cacheService.currentFilename.length() > 0 )
							{
								AudioCacheService.registerCacheMap( cacheService.currentFilename, cacheService.cache );
								cacheService.saveCache( cacheService.currentFilename );
								cacheService.setCurrentFile( filename, false );
							}
							else
							{
								cacheService.setCurrentFile( filename, true );
							}
						}
					}
					else
					{
						cacheService.setCurrentFile( filename, false );
					}
				}

				// A per-activity cache file is handed to AudioCacheLoader with MERGE_AND_DELETE
				// set, unless the service has marked it not found or it is already the current
				// file.
				filename = "Audio25806_cache.dat";
				if( filename.length() > 0 )
				{
					if( !AudioCacheService.isMarkedNotFound( cacheService, filename ) )
					{
						if( !filename.equals( cacheService.currentFilename ) )
						{
							Intent cacheIntent = new Intent( cacheService, AudioCacheLoader.class );
							cacheIntent.putExtra( "com.cyrevik.bestadhan.extra.FILENAME", filename );
							cacheIntent.putExtra( "com.cyrevik.bestadhan.extra.MERGE_AND_DELETE", true );
							cacheService.startService( cacheIntent );
						}
					}
				}

				// The items' cache flags are checked against the files once the cache is known.
				Audio25806.this.cacheSyncTask = new CacheSyncTask();
				// The task reads this activity's playlist and service fields directly from its
				// background thread, so it needs this reference. onStop cancels it.
				Audio25806.this.cacheSyncTask.activity = Audio25806.this;
				Audio25806.this.cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected( ComponentName name )
			{
				Audio25806.this.cacheBound = false;
				Audio25806.this.cacheStatus = null;
			}
		};

		this.blinkTimer = new DelayedRunnable( new Runnable() {
			@Override
			public void run()
			{
				// Each run shows or hides the label according to blinkVisible and then flips the
				// flag, so successive runs alternate. startBlinking does the scheduling through
				// the timer's handler.
				if( Audio25806.this.currentTimeView != null )
				{
					if( Audio25806.this.blinkVisible )
					{
						Audio25806.this.currentTimeView.setVisibility( View.VISIBLE );
					}
					else
					{
						Audio25806.this.currentTimeView.setVisibility( View.INVISIBLE );
					}

					Audio25806.this.blinkVisible = !Audio25806.this.blinkVisible;
				}
			}
		} );

		this.progressUpdater = new Runnable() {
			@Override
			public void run()
			{
				// Does nothing until both the service and the seek bar exist. onStop nulls
				// seekBar, which also quietly ends the polling loop.
				if( Audio25806.this.audioService != null )
				{
					if( Audio25806.this.seekBar != null )
					{
						int seekPosition = Audio25806.this.audioService.getPosition();
						// getPosition returns -1 when no position is known; the bar then receives
						// -1 and the label shows "0:00".
						if( seekPosition != -1 )
						{
							Audio25806.this.seekBar.setProgress( seekPosition );

							String text = TimeFormat.format( seekPosition );
							Audio25806.this.setCurrentTime( text );
						}
						else
						{
							Audio25806.this.seekBar.setProgress( seekPosition );
							Audio25806.this.setCurrentTime( "0:00" );
						}

						// Reposting only while playing is what ends the loop; nothing else removes
						// this runnable.
						if( Audio25806.this.audioService.isPlaying() )
							Audio25806.this.seekBar.postDelayed( Audio25806.this.progressUpdater, 1000 );
					}
				}
			}
		};
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Broadcasts about any playlist other than this one are ignored, so this screen only
			// follows its own playback.
			if( !Audio25806.this.isServicePlayingPlaylist() )
				return;

			if( "com.cyrevik.bestadhan.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "com.cyrevik.bestadhan.extra.STATE" );
				intent.getIntExtra( "com.cyrevik.bestadhan.extra.PLAYER_TYPE", 0 );

				// The state extra must name an AudioService.State constant; Enum.valueOf throws
				// for a null or unknown name.
				switch( AudioService.State.valueOf( stateName ) )
				{
					case Preparing:
					{
						// A new track is starting: the title switches to the service's now-playing
						// text, the pause button shows, and position and label reset to zero.
						if (Audio25806.this.audioService != null)
						{
							Audio25806.this.setTrackTitle( Audio25806.this.audioService.getNowPlayingText() );
						}
						Audio25806.this.updatePlayPauseButtons( true );
						Audio25806.this.stopBlinking();

						if( Audio25806.this.seekBar != null )
							Audio25806.this.seekBar.setProgress( 0 );
						Audio25806.this.setCurrentTime( "0:00" );
						break;
					}

					case Stopped:
					{
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if( Audio25806.this.seekBar == null )
							Audio25806.this.seekBar = (SeekBar)Audio25806.this.findViewById(
								R.id.seekbar );
						if( Audio25806.this.seekBar != null )
							Audio25806.this.seekBar.setProgress( 0 );
						Audio25806.this.setCurrentTime( "0:00" );
						Audio25806.this.updatePlayPauseButtons( false );
						Audio25806.this.stopBlinking();

						// Any title except the "no track" text is blanked on stop. For example, a
						// track name or an error message becomes "", while R.string.no_track
						// stays.
						if( Audio25806.this.statusText != null )
						{
							if( !Audio25806.this.statusText.equals( getString(
								R.string.no_track ) ) )
							{
								Audio25806.this.setTrackTitle( "" );
							}
						}
						break;
					}

					case Playing:
					{
						// bindPlayerControls rereads duration and position and restarts the
						// progress poller, which the Preparing state does not do.
						Audio25806.this.bindPlayerControls();
						Audio25806.this.updatePlayPauseButtons( true );
						Audio25806.this.stopBlinking();
						break;
					}

					case Paused:
					{
						// A pause shows the play button and starts the time label blinking until
						// the next Preparing, Playing or Stopped state.
						Audio25806.this.updatePlayPauseButtons( false );
						Audio25806.this.startBlinking();
						break;
					}

					default:
						break;
				}

				// Rows are redrawn after every state change so the list can show the new state of
				// the current item; playlistView is set in onCreate and assumed present.
				RecyclerView.Adapter adapter = Audio25806.this.playlistView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if( "com.cyrevik.bestadhan.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if( Audio25806.this.seekBar != null )
				{
					// The position extra defaults to 0 and is also written to the label through
					// TimeFormat.
					int seekPosition = intent.getIntExtra( "com.cyrevik.bestadhan.extra.SEEK_POSITION", 0 );
					Audio25806.this.seekBar.setProgress( seekPosition );
					String text = TimeFormat.format( seekPosition );
					Audio25806.this.setCurrentTime( text );
				}
			}
			else if( "com.cyrevik.bestadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.cyrevik.bestadhan.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text becomes the "no track" string. A real text is replaced
				// by "" while the service is stopped and the title is not already "no track", so a
				// stopped player keeps a blank title.
				if( text != null && text.length() != 0 )
				{
					if( Audio25806.this.audioService != null )
					{
						if( Audio25806.this.audioService.getState() == AudioService.State.Stopped )
						{
							if( Audio25806.this.statusText != null )
							{
								if( !Audio25806.this.statusText.equals( getString(
									R.string.no_track ) ) )
								{
									text = "";
								}
							}
						}
					}
				}
				else
					text = getString( R.string.no_track );
				Audio25806.this.setTrackTitle( text );
			}
			else if( "com.cyrevik.bestadhan.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if( "com.cyrevik.bestadhan.broadcast.ERROR".equals( action ) )
			{
				// A null message leaves the current title unchanged.
				String text = intent.getStringExtra( "com.cyrevik.bestadhan.extra.ERROR_MESSAGE" );
				if( text != null )
					Audio25806.this.setTrackTitle( text );
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.cyrevik.bestadhan.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if( "com.cyrevik.bestadhan.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before this.playlist is replaced, so it compares the service's list
				// with the old list. It is also true when the service has no playlist at all, and
				// false when no service is bound.
				boolean isPlaylistMatch = Audio25806.this.audioService != null
					&& ( Audio25806.this.audioService.getPlaylist() == null
						|| Audio25806.this.audioService.getPlaylist().matches( Audio25806.this.playlist ) );
				Playlist.RepeatMode repeatMode = Audio25806.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio25806.this.getSavedShuffleMode();

				// The manager hands the result over through a static slot; null means nothing was
				// loaded and nothing changes. The saved repeat and shuffle modes override whatever
				// the loaded list carried.
				Playlist newList = Audio25806_PlaylistManager.getLoadedPlaylist();
				if( newList != null )
				{
					Audio25806.this.playlist = newList;
					Audio25806.this.playlist.repeatMode = repeatMode;
					Audio25806.this.playlist.shuffleMode = shuffleMode;
					Audio25806.this.updateServicePlaylist( Audio25806.this.playlist );
					Audio25806.this.refreshPlaylistView();
					Audio25806.this.updateShuffleIcon( Audio25806.this.getSavedShuffleMode() );
					Audio25806.this.updateRepeatIcon( Audio25806.this.getSavedRepeatMode() );
					// Written back at once after a load; the expanded case skips this because the
					// expand request already asks the manager to save after expanding.
					Audio25806.this.savePlaylist();

					if( isPlaylistMatch )
					{
						Audio25806.this.audioService.setPlaylist( Audio25806.this.playlist );
						Audio25806.this.audioService.resumePosition = 0;
					}

					Audio25806.this.bindPlayerControls();

					if( Audio25806.this.audioService != null )
					{
						if( Audio25806.this.isServicePlayingPlaylist() )
						{
							if( Audio25806.this.audioService.getState() == AudioService.State.Paused )
							{
								Audio25806.this.startBlinking();
							}
						}
					}
				}
			}
			else if( "com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No saved list could be loaded, so one is expanded from the resource arrays; its
				// result comes back as PLAYLIST_EXPANDED.
				Audio25806.this.expandAndLoadPlaylist();
			}
			else if( "com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same adoption as PLAYLIST_LOADED, without the immediate save and without
				// redrawing the player controls.
				boolean isPlaylistMatch = Audio25806.this.audioService != null
					&& ( Audio25806.this.audioService.getPlaylist() == null
						|| Audio25806.this.audioService.getPlaylist().matches( Audio25806.this.playlist ) );
				Playlist.RepeatMode repeatMode = Audio25806.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio25806.this.getSavedShuffleMode();

				Playlist newList = Audio25806_PlaylistManager.getLoadedPlaylist();
				if( newList != null )
				{
					Audio25806.this.playlist = newList;
					Audio25806.this.playlist.repeatMode = repeatMode;
					Audio25806.this.playlist.shuffleMode = shuffleMode;
					Audio25806.this.updateServicePlaylist( Audio25806.this.playlist );
					Audio25806.this.refreshPlaylistView();
					Audio25806.this.updateShuffleIcon( Audio25806.this.getSavedShuffleMode() );
					Audio25806.this.updateRepeatIcon( Audio25806.this.getSavedRepeatMode() );

					if( isPlaylistMatch )
					{
						Audio25806.this.audioService.setPlaylist( Audio25806.this.playlist );
						Audio25806.this.audioService.resumePosition = 0;
					}
				}

				// The refresh animation stops whether or not a list arrived.
				Audio25806.this.stopRefreshAnimation();
			}
			else if( "com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if( "com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusText = intent.getStringExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.STATUS" );
				if( statusText != null )
				{
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes the UI, by stopping the refresh animation that expandAndLoadPlaylist
					// started.
					PlaylistStatus status = PlaylistStatus.valueOf( statusText );
					switch( status )
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							Audio25806.this.stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Called with a live-stream item and its Shoutcast result. The lookup fields are cleared at
	 * once, and the dialog work is posted to the handler, so it runs on the handler's thread
	 * whichever thread calls this method.
	 */
	void showTrackInfo( final AudioItem item,
		final ShoutcastMetadata result )
	{
		this.trackInfoTask = null;
		this.pendingItem = null;

		if( this.handler != null )
			this.handler.post( new Runnable() {
				@Override
				public void run()
				{
					removeDialog( 3 );

					final String nl = System.getProperty( "line.separator" );

					String trackInfoTitle = item.title;
					String trackInfoShoutcast = "";
					// The empty metadata instance is compared by identity and stands for "no
					// station data": then only the item title and description are shown, with no
					// Shoutcast section.
					if( result != null && result != ShoutcastMetadata.empty() )
					{
						if( result.getSongTitle().length() > 0 )
							trackInfoTitle = trackInfoTitle + nl + nl + result.getSongTitle();

						// Builds one line each for status, current and unique listeners, peak,
						// maximum and bitrate. status 0 selects the offline text and any other
						// value the online text. A song title is appended under the item title
						// after a blank line, as title, separator, separator, song.
						trackInfoShoutcast = getString( result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline )
							+ nl + getString( R.string.metadata_current_listeners,
									result.currentListeners, result.uniqueListeners ) + nl
							+ getString( R.string.metadata_peak_listeners, result.peakListeners ) + nl
							+ getString( R.string.metadata_max_listeners, result.maxListeners ) + nl
							+ getString( R.string.metadata_bitrate, result.bitrate );
					}

					Audio25806.this.trackInfoTitle = trackInfoTitle;
					Audio25806.this.trackInfoShoutcast = trackInfoShoutcast;
					Audio25806.this.trackInfoArtist = "";
					Audio25806.this.trackInfoAlbum = "";
					Audio25806.this.trackInfoYear = "";
					Audio25806.this.trackInfoDescription = item.description;
					Audio25806.this.trackInfoScrollY = 0;
					Audio25806.this.showingTrackInfo = true;
					// The fields must be set before showDialog( 2 ), because onPrepareDialog fills
					// the dialog view from them.
					Audio25806.this.showDialog( 2 );

					Audio25806.this.isNewUrl( item.uri );
				}
			} );
	}

	/**
	 * Ends a lookup without showing anything, for callers that give up on the result.
	 */
	void finishTrackInfoLookup()
	{
		this.trackInfoTask = null;
		this.pendingItem = null;
	}

	/**
	 * onPrepareDialog fills the view from the trackInfo fields when dialog 2 shows; a new result
	 * starts at the top.
	 */
	void refreshTrackInfoFields()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * Drops the last info dialog, so showDialog( 2 ) inflates its view afresh.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog( 2 );
	}

	/**
	 * Lower-cases the type and appends the suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex" in
	 * the activity's own preferences, where refreshPlaylistView reads it. Player state and current
	 * index are added only when a playlist exists. commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if( this.layoutManager != null )
		{
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if( index == RecyclerView.NO_POSITION )
				index = 0;

			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putInt( "listIndex", index );
					if( this.playlist != null )
					{
						editor.putString( "playerState", this.playlist.playerState.name() );
						editor.putInt( "currentTrack", this.playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Rebinds the seek bar, labels, title and buttons to the service. It looks the seek bar up
	 * again on every call because onStop nulls it. Without a service playing this playlist,
	 * everything resets to a disabled "no track" state.
	 */
	private void bindPlayerControls()
	{
		this.seekBar = (SeekBar)findViewById( R.id.seekbar );
		if( this.seekBar != null )
		{
			// The adapter is refreshed too, so rows stop showing a playing item.
			if( this.audioService == null || !this.isServicePlayingPlaylist() )
			{
				this.seekBar.setEnabled( false );
				this.seekBar.setProgress( 0 );
				this.updatePlayPauseButtons( false );

				this.setCurrentTime( "0:00" );
				this.setTotalTime( "0:00" );
				this.setTrackTitle( getString( R.string.no_track ) );

				this.stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
			{
				this.seekBar.setEnabled( true );

				if( this.audioService.isPrepared() )
				{
					this.seekBar.setMax( this.audioService.getDuration() );

					// The title is replaced only when nothing meaningful is shown: no view, no
					// text, or the "no track" text. This keeps an error message or text set by a
					// broadcast.
					if( this.titleView == null || this.statusText == null ||
						this.statusText.equals( getString( R.string.no_track ) ) )
					{
						this.setTrackTitle( this.audioService.getNowPlayingText() );
					}

					int seekPosition = this.audioService.getPosition();
					if( seekPosition != -1 )
					{
						this.seekBar.setProgress( seekPosition );
						String text = TimeFormat.format( seekPosition );
						this.setCurrentTime( text );
					}
					else
					{
						this.seekBar.setProgress( 0 );
						this.setCurrentTime( "0:00" );
					}

					// A duration of -1 means unknown and shows as "0:00"; the same value already
					// set the seek bar's maximum above.
					int totalDuration = this.audioService.getDuration();
					String text = ( totalDuration != -1 ) ? TimeFormat.format(
							totalDuration ) : "0:00";
					this.setTotalTime( text );

					if( this.audioService.isPlaying() )
						this.seekBar.postDelayed( this.progressUpdater, 1000 );
				}
				else
				{
					this.seekBar.setProgress( 0 );
				}

				// Only touches from the user seek. The service is moved only if it is playing this
				// playlist; otherwise just the label follows the thumb.
				this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress,
						boolean fromUser )
					{
						if( fromUser )
						{
							if( Audio25806.this.audioService != null )
							{
								if( Audio25806.this.isServicePlayingPlaylist() )
									Audio25806.this.audioService.seekTo( progress );
								String text = TimeFormat.format( progress );
								Audio25806.this.setCurrentTime( text );
							}
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				} );

				this.updatePlayPauseButtons( this.audioService.isPlaying() );
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself passes through the manager's
	 * static slot, so the slot must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.SAVE", null,
			this, Audio25806_PlaylistManager.class );
		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", "Audio25806_playlist.json" );
		Audio25806_PlaylistManager.setLoadedPlaylist( this.playlist );

		this.startService( intent );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio25806_activity_title );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = this.getResources();
		return res.getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share) and
	 * the item id is the track index; onContextItemSelected decodes both. When the item is null
	 * the header is generic and the info entry is left out. The ringtone entry also needs a phone
	 * service.
	 */
	@Override
	public void populateContextMenu( ContextMenu menu, int index )
	{
		if( this.playlist != null )
		{
			if( this.playlist.isValidIndex( index ) )
			{
				AudioItem item = this.playlist.getItem( index );
				if( item != null )
				{
					menu.setHeaderTitle( item.title );
					menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
				}
				else
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				if( this.ringtoneMenuEnabled )
				{
					if( this.hasPhoneService() )
						menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
				}
				if( this.notificationMenuEnabled )
					menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
				if( this.alarmMenuEnabled )
					menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
				if( this.shareMenuEnabled )
					menu.add( 4, index, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Negative indexes are ignored; otherwise the tapped row plays through playTrack.
	 */
	@Override
	public void onItemClick( int index )
	{
		if( index >= 0 )
		{
			this.playTrack( index );
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * If the menu item exists its action view is expanded now; otherwise the request is remembered
	 * in refreshInProgress and onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if( this.refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( this.refreshItem );
			this.refreshInProgress = false;
		}
		else
		{
			// The menu item is not available yet; start once the menu is created.
			this.refreshInProgress = true;
		}
	}

	/**
	 * Clears the deferred flag in every case, so a stop that arrives before the menu exists
	 * cancels a pending start.
	 */
	private void stopRefreshAnimation()
	{
		if( this.refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( this.refreshItem );
		}
		this.refreshInProgress = false;
	}

	/**
	 * All transport commands reach the service as start-service intents built from the action
	 * strings the service itself provides, aimed at the service's own class.
	 */
	@Override
	public void onClick( View view )
	{
		if( view == null )
			return;

		int id = view.getId();
		if( id == R.id.play )
		{
			if( this.audioService != null )
			{
				// Play always hands the service this playlist first, then asks it to play the
				// playlist's current index, or 0 when there is no playlist.
				this.audioService.setPlaylist( this.playlist );
				this.audioService.resumePosition = 0;

				String action = this.audioService.getPlayAction();
				Class targetClass = this.audioService.getClass();
				Intent startIntent = new Intent( action, null, this, targetClass );
				int index = ( this.playlist != null ) ? this.playlist.getCurrentIndex() : 0;
				startIntent.putExtra( "com.cyrevik.bestadhan.extra.TRACK_INDEX", index );
				startIntent.putExtra( "com.cyrevik.bestadhan.extra.PLAYER_TYPE", 0 );
				startService( startIntent );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if( id == R.id.pause )
		{
			if( this.audioService != null )
			{
				String action = this.audioService.getPauseAction();
				Class targetClass = this.audioService.getClass();
				Intent startIntent = new Intent( action, null, this, targetClass );
				startService( startIntent );
			}
		}
		else if( id == R.id.stop )
		{
			if( this.audioService != null )
			{
				String action = this.audioService.getStopAction();
				Class targetClass = this.audioService.getClass();
				Intent startIntent = new Intent( action, null, this, targetClass );
				startService( startIntent );
			}
		}
		else if( id == R.id.prev )
		{
			// With the service playing this playlist, it moves to the previous track. Otherwise
			// only the local playlist's current index moves and the list redraws; nothing starts
			// playing.
			if( this.isServicePlayingPlaylist() == true )
			{
				String action = this.audioService.getPreviousAction();
				Class targetClass = this.audioService.getClass();
				Intent startIntent = new Intent( action, null, this, targetClass );
				startService( startIntent );
			}
			else if( this.playlist != null )
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist,
					Toast.LENGTH_LONG ).show();
		}
		else if( id == R.id.next )
		{
			if( this.isServicePlayingPlaylist() == true )
			{
				String action = this.audioService.getNextAction();
				Class targetClass = this.audioService.getClass();
				Intent startIntent = new Intent( action, null, this, targetClass );
				startService( startIntent );
			}
			else if( this.playlist != null )
			{
				this.playlist.next( Playlist.ChangeReason.MANUAL );
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist,
					Toast.LENGTH_LONG ).show();
		}
		else if( id == R.id.indicator_shuffle )
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE according to the saved mode, not the
			// playlist's field.
			if( this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
					getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
					getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if( id == R.id.indicator_repeat )
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
			// its own toast.
			Playlist.RepeatMode mode = this.getSavedRepeatMode();
			switch( mode )
			{
				case OFF:
					this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
						this.getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
						this.getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					this.setRepeatMode( Playlist.RepeatMode.OFF,
						this.getString( R.string.repeat_is_off ) );
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The common gate for receivers, buttons and controls: true only when a service is bound, a
	 * playlist exists, and Playlist.matches accepts the service's playlist.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return this.audioService != null && this.playlist != null &&
			this.playlist.matches( this.audioService.getPlaylist() );
	}

	/**
	 * statusText is updated even when the view is missing, so later comparisons see the latest
	 * text. The view is looked up lazily because onStop and playTrack null it.
	 */
	private void setTrackTitle( String text )
	{
		this.statusText = text;
		if( this.titleView == null )
			this.titleView = (TextView)this.findViewById( R.id.track_title );
		if( this.titleView != null )
			this.titleView.setText( text );
	}

	private void setCurrentTime( String text )
	{
		if( this.currentTimeView == null )
			this.currentTimeView = (TextView)this.findViewById( R.id.time_current );
		if( this.currentTimeView != null )
			this.currentTimeView.setText( text );
	}

	private void setTotalTime( String text )
	{
		if( this.totalTimeView == null )
			this.totalTimeView = (TextView)this.findViewById( R.id.time_total );
		if( this.totalTimeView != null )
			this.totalTimeView.setText( text );
	}

	/**
	 * The running flag keeps a second call from posting the runnable twice while a blink is
	 * already scheduled.
	 */
	private void startBlinking()
	{
		if( this.blinkTimer != null )
		{
			DelayedRunnable timer = this.blinkTimer;
			if( !timer.running )
			{
				timer.handler.postDelayed( timer.runnable, timer.delayMillis );
				timer.running = true;
			}
		}
	}

	/**
	 * Does nothing until the time label has been looked up. It forces the label visible so a pause
	 * that ended on the hidden phase does not leave it hidden.
	 */
	private void stopBlinking()
	{
		if( this.blinkTimer != null )
		{
			if( this.currentTimeView != null )
			{
				DelayedRunnable timer = this.blinkTimer;
				timer.handler.removeCallbacks( timer.runnable );
				timer.running = false;
				this.currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. "Playing" only counts when the service is playing
	 * this playlist; for example, while the service plays another screen's list, the play button
	 * shows.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		playing = playing && this.isServicePlayingPlaylist();

        if( this.playButton == null )
			this.playButton = (ImageButton)this.findViewById( R.id.play );
		if( this.playButton != null )
		{
			if( playing )
				this.playButton.setVisibility( View.GONE );
			else
				this.playButton.setVisibility( View.VISIBLE );
		}

		if( this.pauseButton == null )
			this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
		if( this.pauseButton != null )
		{
			if( playing )
				this.pauseButton.setVisibility( View.VISIBLE );
			else
				this.pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Builds the controls, wires click handlers, restores saved state and then sets up the
	 * playlist. A non-expandable list is built synchronously; an expandable one is requested from
	 * the manager and arrives later by broadcast.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		this.broadcastManager = LocalBroadcastManager.getInstance( this );

		this.setToolbarTitle( R.string.Audio25806_activity_title );

		ViewStub stub = (ViewStub)this.findViewById( R.id.music_controls );
		if( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// An inflated id of View.NO_ID lets the inflated controls keep their own layout
			// id. onToolbarSwatchReady looks them up by R.id.music_controls.
			stub.setInflatedId( View.NO_ID );
			if( stub.inflate() == null )
				stub.setVisibility( View.GONE );
		}

		if( this.playButton == null )
			this.playButton = (ImageButton)this.findViewById( R.id.play );
		if( this.playButton != null )
			this.playButton.setOnClickListener( this );
		if( this.pauseButton == null )
			this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
		if( this.pauseButton != null )
			this.pauseButton.setOnClickListener( this );
		ImageButton button =
			(ImageButton)this.findViewById( R.id.prev );
		if( button != null )
			button.setOnClickListener( this );
		button =
			(ImageButton)this.findViewById( R.id.next );
		if( button != null )
			button.setOnClickListener( this );
		button =
			(ImageButton)this.findViewById( R.id.indicator_shuffle );
		if( button != null )
			button.setOnClickListener( this );
		button =
			(ImageButton)this.findViewById( R.id.indicator_repeat );
		if( button != null )
			button.setOnClickListener( this );

		// The layout must contain R.id.recycler: it is used without a null check, and later
		// methods read its adapter directly.
		this.playlistView = (RecyclerView)findViewById( R.id.recycler );
		this.playlistView.setHasFixedSize( true );
		this.layoutManager = new LinearLayoutManager( this );
		this.playlistView.setLayoutManager( this.layoutManager );

		// Looked up only once per instance; -1 marks "not yet found".
		if( this.activityIndex == -1 )
		{
			Resources res = this.getResources();
			String[] pageClassNames = res.getStringArray( R.array.activity_000_classes );
			int count = pageClassNames.length;
			String thisClassName = this.getClass().getName();
			String pkgPrefix = this.getPackageName() + ".";
			int foundIndex = -1;
			for( int x = 0; x < count; x++ )
			{
				// Entries are class names relative to the package. Example: "Audio25806" becomes
				// "com.cyrevik.bestadhan.Audio25806". If no entry matches, activityIndex stays -1.
				String pageClassName = pkgPrefix + pageClassNames[x];
				if( thisClassName.equals( pageClassName ) )
				{
					foundIndex = x;
					break;
				}
			}
			this.activityIndex = foundIndex;
		}

		// Restore saved instance state

		boolean needUpdateTrackInfo = false;

		// Restores the info dialog content, the pending lookup item, the title and the menu flags
		// written by onSaveInstanceState. A pending item or a showing dialog also turns off the
		// one-day age limit for loading the playlist below.
		if( savedInstanceState != null )
		{
			this.showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			needUpdateTrackInfo = this.showingTrackInfo;
			this.lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			this.pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( this.pendingItem != null )
			{
				needUpdateTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			this.statusText = savedInstanceState.getString( "StatusText" );
			if( this.statusText != null )
			{
				this.setTrackTitle( this.statusText );
			}

			// The bundle keys differ from the field names; they must stay the same as the ones
			// used in onSaveInstanceState.
			this.refreshInProgress = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady" );

			this.needRefresh =
				savedInstanceState.getBoolean( "NeedRefreshAction" );
			this.playlistExpandable =
				savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = this.getIntent();
		if( intent != null )
		{
			// -1 means no track was requested; a non-negative value starts that track once service
			// and playlist are both ready.
			this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		this.autoPlayPending = false;

		// Build and populate the playlist

		boolean playlistIsBusy = Audio25806_PlaylistManager.isBusy( this );

		// Only when the manager is idle is the playlist requested or built here; when it is busy
		// its result will arrive through the receiver.
		if( playlistIsBusy == false )
		{
			this.playlistExpandable = Playlist.isExpandable( this );

			if( this.playlistExpandable )
			{
				this.needRefresh = true;
				// While track info is shown or being fetched, a maximum age of 0 is passed;
				// otherwise one day.
				long maxAgeMilliSecs = ( !this.showingTrackInfo && !needUpdateTrackInfo ) ?
					DateUtils.DAY_IN_MILLIS : 0L;
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
				// makes the receiver start an expansion from resources.
				setPlaylistFilename( maxAgeMilliSecs );
			}
			else
			{
				// The four resource arrays are passed in matching order to setTracks, and the
				// saved shuffle and repeat modes are applied before build, so the list is shown at
				// once through refreshPlaylistView.
				Playlist.Builder builder = new Playlist.Builder( this );

				builder.path = "Audio25806/playlist_248578_62321_25806";

				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources res = this.getResources();
				String[] files = res.getStringArray( R.array.Audio25806_track_files ),
					titles = res.getStringArray( R.array.Audio25806_track_titles ),
					descriptions = res.getStringArray( R.array.Audio25806_track_descriptions ),
					trackTypes = res.getStringArray( R.array.Audio25806_track_types );
				builder.setTracks( files, titles, descriptions, trackTypes );

				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = this.getSavedShuffleMode();
				builder.repeatMode = this.getSavedRepeatMode();
				builder.activityClassName = this.getClass().getName();
				this.playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A fresh start recomputes the flags while the manager is working; after recreation
			// the restored values are kept. An expansion in progress resumes the refresh
			// animation, deferred until the menu exists.
			if( savedInstanceState == null )
			{
				this.playlistExpandable = Playlist.isExpandable( this );
				this.needRefresh = this.playlistExpandable;
			}

			if( Audio25806_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager)this.getSystemService(
			Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if( display != null )
			this.displayRotation = display.getRotation();

		// -1 asks applyChromeAndAccentColors to derive the accent from the toolbar theme.
		applyChromeAndAccentColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is guarded so that a
	 * repeated onStart without onStop does not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType( this );

		// bindRequested blocks a second bind while the first connection is still pending; onStop
		// clears both flags after unbinding.
		if( this.serviceBound == false && this.bindRequested == false )
		{
			this.bindRequested = true;
			Intent intent = new Intent( "com.cyrevik.bestadhan.audio.action.START", null,
				this, AudioService.class );
			intent.putExtra( "com.cyrevik.bestadhan.extra.PLAYER_TYPE", 0 );

			this.bindService( intent, this.playerConnection, Context.BIND_AUTO_CREATE );
		}

		// The cache service is bound whenever no connection is live; cacheConnection then switches
		// its cache file and starts the sync task.
		if( !this.cacheBound )
			this.bindService( new Intent( "com.cyrevik.bestadhan.AudioCache.action.START", null, this,
				AudioCacheService.class ), this.cacheConnection, Context.BIND_AUTO_CREATE );

		// Each receiver is created only when its field is null, which onStop restores after
		// unregistering. The first action goes into the IntentFilter constructor and the rest are
		// added, together with the default category.
		if( this.audioServiceReceiver == null )
		{
			final String[] BROADCAST_TYPES =
				{
					"com.cyrevik.bestadhan.broadcast.STATE_CHANGED",
					"com.cyrevik.bestadhan.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.cyrevik.bestadhan.broadcast.POSITION_CHANGED",
					"com.cyrevik.bestadhan.broadcast.TRACK_CHANGED",
					"com.cyrevik.bestadhan.broadcast.ERROR"
				};

			IntentFilter filter = new IntentFilter( BROADCAST_TYPES[0] );
			for( int x = 1; x < BROADCAST_TYPES.length; x++ )
				filter.addAction( BROADCAST_TYPES[x] );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.audioServiceReceiver = new Audio25806.AudioServiceReceiver();
			if( this.audioServiceReceiver != null )
				this.broadcastManager.registerReceiver( this.audioServiceReceiver, filter );
		}

		if( this.ringtoneReceiver == null )
		{
			final String[] BROADCAST_TYPES =
				{
					"com.cyrevik.bestadhan.SetRingtoneService.RINGTONE_SET",
					"com.cyrevik.bestadhan.SetRingtoneService.ERROR"
				};

			IntentFilter filter = new IntentFilter( BROADCAST_TYPES[0] );
			for( int x = 1; x < BROADCAST_TYPES.length; x++ )
				filter.addAction( BROADCAST_TYPES[x] );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.ringtoneReceiver = new Audio25806.SetRingtoneReceiver();
			if( this.ringtoneReceiver != null )
				this.broadcastManager.registerReceiver( this.ringtoneReceiver, filter );
		}

		if( this.playlistManagerReceiver == null )
		{
			final String[] BROADCAST_TYPES =
					{
						"com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_LOADED",
						"com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
						"com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_SAVED",
						"com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
						"com.cyrevik.bestadhan.Audio25806.PlaylistManager.broadcast.ERROR"
					};

			IntentFilter filter = new IntentFilter( BROADCAST_TYPES[0] );
			for( int x = 1; x < BROADCAST_TYPES.length; x++ )
				filter.addAction( BROADCAST_TYPES[x] );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.playlistManagerReceiver = new Audio25806.PlaylistManagerReceiver();
			if( this.playlistManagerReceiver != null )
				this.broadcastManager.registerReceiver( this.playlistManagerReceiver, filter );
		}

		// Runs before the player connection completes, so the controls first appear in their
		// disabled "no track" state and are refreshed on connection.
		this.bindPlayerControls();
	}

	/**
	 * With -1, the accent becomes the primary text colour of the toolbar theme; if the theme
	 * attribute is not found, the current accent is kept. Any other value is used as the accent as
	 * it stands.
	 */
	private void applyChromeAndAccentColors(int accentColor)
	{
		if (accentColor == -1) {
			int attr = ThemeUtils.resolveThemeResource( this, R.attr.toolbar_theme );
			if( attr != 0 )
			{
				accentColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.createTheme( this, attr ) );
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}

		// The tint falls back to the accent, and otherwise becomes the theme's secondary text
		// colour derived with the accent as reference. The shuffle and repeat icons start tinted;
		// their update methods recolour active modes with the accent.
		this.tintColor = this.accentColor;
		int attr = ThemeUtils.resolveThemeResource( this, R.attr.toolbar_theme );
		if( attr != 0 )
		{
			this.tintColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createTheme( this, attr ),
				this.accentColor );
		}

		ImageView icon = (ImageView)findViewById( R.id.play );
		if( icon != null )
			icon.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
		icon = (ImageView)findViewById( R.id.pause );
		if( icon != null )
			icon.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );

		TextView textView =
			(TextView)findViewById( R.id.track_title );
		if( textView != null )
			textView.setTextColor( this.accentColor );
		textView =
			(TextView)findViewById( R.id.time_current );
		if( textView != null )
			textView.setTextColor( this.accentColor );
		icon = (ImageView)findViewById( R.id.prev );
		if( icon != null )
			icon.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
		icon = (ImageView)findViewById( R.id.next );
		if( icon != null )
			icon.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
		icon = (ImageView)findViewById( R.id.indicator_shuffle );
		if( icon != null )
			icon.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
		icon = (ImageView)findViewById( R.id.indicator_repeat );
		if( icon != null )
			icon.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
		textView = (TextView)findViewById( R.id.time_total );
		if( textView != null )
			textView.setTextColor( this.accentColor );
	}

	/**
	 * -1 means no toolbar colour; otherwise the colour becomes the background of the inflated
	 * controls frame.
	 */
	@Override
	protected void onToolbarSwatchReady( int color, int attrResId )
	{
		if( color != -1 )
		{
			this.toolbarColor = color;
			LinearLayout controlsFrame =
				(LinearLayout)this.findViewById( R.id.music_controls );
			if( controlsFrame != null )
				controlsFrame.setBackgroundColor( this.toolbarColor );
		}

		applyChromeAndAccentColors( attrResId );
	}

	/**
	 * Mirrors the keys read in onCreate. The pending lookup item is written only when present, so
	 * a missing key restores as null.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if( this.pendingItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", this.pendingItem );
		}
		outState.putString( "LastBad7Html", this.lastBadUrl );
		outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );
		// The dialog's scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the key is not written and onCreate reads the default 0.
		if( this.showingTrackInfo )
		{
			if( this.trackInfoView != null )
			{
				View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
				if( scrollView != null )
				{
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
				}
			}
		}
		outState.putString( "TrackInfoTitle", this.trackInfoTitle );
		outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
		outState.putString( "TrackInfoArtist", this.trackInfoArtist );
		outState.putString( "TrackInfoYear", this.trackInfoYear );
		outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", this.trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady",
			this.refreshInProgress );
		outState.putBoolean( "NeedRefreshAction", this.needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );
		outState.putString( "StatusText", this.statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Only expandable playlists react here. An EXPANDED status starts a new expansion; a SAVED
	 * status reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if( this.playlistExpandable )
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio25806_PlaylistManager.getStatus( this );
			if( status == PlaylistStatus.EXPANDED )
			{
				this.expandAndLoadPlaylist();
				return;
			}
			if( status == PlaylistStatus.SAVED )
			{
				this.setPlaylistFilename( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	/**
	 * The inflated menu is trimmed: the share item is pinned with its icon or removed according to
	 * refreshMenuEnabled, and the refresh item is kept only while needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if( this.refreshMenuEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// refreshItem must be assigned before startRefreshAnimation runs, because the animation
		// expands that item; a deferred request from before the menu existed starts here.
		if( this.needRefresh )
		{
			this.refreshItem = menu.findItem( R.id.refresh );
			if( this.refreshInProgress )
				startRefreshAnimation();
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Runs each time the menu opens, so the radio checks always follow the saved preferences
	 * rather than the playlist fields.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
		if( menuItem != null )
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if( subMenu != null )
			{
				int checkId = ( this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem( checkId );
				if( menuItem != null )
					menuItem.setChecked( true );
			}
		}

		menuItem = menu.findItem( R.id.repeat_mode );
		if( menuItem != null )
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if( subMenu != null )
			{
				int checkId = R.id.repeat_mode_off;

				Playlist.RepeatMode mode = this.getSavedRepeatMode();
				switch( mode )
				{
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				menuItem = subMenu.findItem( checkId );
				if( menuItem != null )
					menuItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Items handled here return true; anything else, including items left unhandled, is passed to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch( item.getItemId() )
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track,
					Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			case R.id.stop:
				if( this.audioService != null )
				{
					String action = this.audioService.getStopAction();
					Class targetClass = this.audioService.getClass();
					Intent startIntent = new Intent( action, null, this, targetClass );
					startService( startIntent );
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode( shuffleMode, null );
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode( shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				if( this.playlist != null )
				{
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode( repeatMode, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if( this.playlist != null )
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode( repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if( this.playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode( repeatMode, null);
					handled = true;
				}
				break;

			case R.id.refresh:
			{
				this.savePlaybackState();
				this.expandAndLoadPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// With a prepared service, the shared text is the now-playing title (unless it is the
			// "no track" text), and a remote current item adds a space and its uri. Without one,
			// the local playlist's current item is formatted by formatNowPlaying.
			case R.id.share:
			{
				String text = "";
				if( this.audioService != null && this.audioService.isPrepared() )
				{
					String title = this.audioService.getNowPlayingText();
					if( title != null && title.length() > 0 &&
						!title.equals( getString( R.string.no_track ) ) )
					{
						text = getString( R.string.listening_to,
							title );
					}

					// For remote items the URL is appended to the shared text.

					AudioItem currentItem = this.audioService.getCurrentItem();
					if( currentItem != null && currentItem.isRemote() )
					{
						if( text.length() > 0 )
							text += " ";
						text += currentItem.uri;
					}
				}
				else if( this.playlist != null )
				{
					if( this.playlist.getCurrentIndex() != -1 )
					{
						text = this.formatNowPlaying( this.playlist.getCurrentItem() );
					}
				}

				// If nothing was found, the text names the screen's title from ActivityTitles,
				// looked up with activityIndex.
				if( text.length() == 0 )
				{
					String appTitle =
						ActivityTitles.getTitle( this, this.activityIndex );
					text = getString( R.string.listening_to, appTitle );
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( sendIntent );

				handled = true;
				break;
			}

			default:
				break;
		}

		if( handled )
			return true;

		if( super.onOptionsItemSelected( item ) )
			return true;

		return false;
	}

	/**
	 * The item id is the track index and the group id selects the action; an index of -1 goes
	 * straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int index = item.getItemId();
		if( index != -1 )
		{
			AudioItem audioItem = null;

			int group = item.getGroupId();
			switch( group )
			{
				// Groups 1 to 3 take two permission steps. If system settings can already be
				// written, the storage permission is requested next; otherwise the write-settings
				// screen comes first and onActivityResult continues from there.
				case 1:
					if( this.ringtoneMenuEnabled )
					{
						if( canWriteSystemSettings() )
							this.requestPermissionThenSet( 1, index );
						else
							this.requestWriteSettingsThenSet( 1, index );
						return true;
					}
					break;

				case 2:
					if( this.notificationMenuEnabled )
					{
						if( canWriteSystemSettings() )
							this.requestPermissionThenSet( 2, index );
						else
							this.requestWriteSettingsThenSet( 2, index );
						return true;
					}
					break;

				case 3:
					if( this.alarmMenuEnabled )
					{
						if( canWriteSystemSettings() )
							this.requestPermissionThenSet( 3, index );
						else
							this.requestWriteSettingsThenSet( 3, index );
						return true;
					}
					break;

				// The chosen track is shared as plain text through ACTION_SEND; a missing item or
				// playlist shows a toast instead.
				case 4:
					if( this.shareMenuEnabled )
					{
						String text = null;

						Intent shareIntent = null;
						if( this.playlist != null )
						{
							audioItem = this.playlist.getItem( index );
							if( audioItem != null )
							{
								text = this.formatNowPlaying( audioItem );
								if( text.length() == 0 )
								{
									String appTitle = ActivityTitles.getTitle( this, this.activityIndex );
									text = getString( R.string.listening_to, appTitle );
								}
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, text );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).
								show();
						}

						if( shareIntent != null )
						{
							startActivity( shareIntent );
							return true;
						}
					}
					break;

				// Both branches only store the item and show the progress dialog; onPrepareDialog
				// for dialog 3 decides between a Shoutcast lookup and a tag lookup.
				case 6:
					if( this.playlist != null )
					{
						AudioItem infoItem = this.playlist.getItem( index );
						if( infoItem != null )
						{
							if( infoItem.trackType.isLiveStream() )
							{
								this.pendingItem = infoItem;
								this.showDialog( 3 );
							}
							else
							{
								this.pendingItem = infoItem;
								this.showDialog( 3 );
							}
						}
					}
					break;

				// Only downloadable, non-live items are handled. The download is given a
				// PendingIntent that starts AudioService playing this index once the download
				// finishes.
				case 11:
					if( this.playlist != null )
					{
						audioItem = this.playlist.getItem( index );
						if( audioItem != null )
						{
							if( audioItem.isDownloadable() && !( audioItem.trackType.isLiveStream() ) )
							{
								// Play after download completed

								int requestCode = RequestCodes.next();
								int flags = 0;
								String mediaTitle = audioItem.title;

								Intent audioIntent = new Intent( "com.cyrevik.bestadhan.audio.action.PLAY",
									null, this, AudioService.class );
								audioIntent.putExtra( "com.cyrevik.bestadhan.extra.TRACK_INDEX", index );
								audioIntent.putExtra( "com.cyrevik.bestadhan.extra.PLAYER_TYPE", 0 );

								if( this.playlist != null )
									audioIntent.putExtra( "com.cyrevik.bestadhan.extra.PLAYLIST_ID",
										this.playlist.id );

								audioIntent.putExtra( "com.cyrevik.bestadhan.extra.PLAYLIST_MANAGER_PREFIX",
									Audio25806_PlaylistManager.getActionPrefix() );
								if( mediaTitle != null && !( mediaTitle.isEmpty() ) )
									audioIntent.putExtra( "com.cyrevik.bestadhan.extra.TITLE", mediaTitle );

								// A second PendingIntent lets the service reload the saved
								// playlist file. RequestCodes.next gives it a different request
								// code from the play intent, so the system does not treat the two
								// as the same PendingIntent.
								Intent loadIntent = Audio25806_PlaylistManager.createLoadIntent(
									this, "Audio25806_playlist.json" );
								audioIntent.putExtra( "com.cyrevik.bestadhan.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService( this, RequestCodes.next(),
										loadIntent, flags ) );

								PendingIntent playIntent =
									PendingIntent.getService( this, requestCode, audioIntent, flags );
								if( playIntent != null )
								{
									// A bound cache service is called directly; otherwise the same
									// request goes out as a DOWNLOAD intent carrying the uri, the
									// autoplay flag and the play intent.
									if( this.cacheService != null )
									{
										this.cacheService.startDownload( audioItem.uri, false,
											true, playIntent );
									}
									else
									{
										Intent cacheIntent = new Intent(
											"com.cyrevik.bestadhan.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class );
										cacheIntent.putExtra( "com.cyrevik.bestadhan.extra.FROM_URI",
											audioItem.uri );
										cacheIntent.putExtra( "com.cyrevik.bestadhan.extra.AUTOPLAY",
											true );
										cacheIntent.putExtra( "com.cyrevik.bestadhan.extra.AUTOPLAY_INTENT",
											playIntent );
										this.startService( cacheIntent );
									}
								}
								else
								{
									Toast.makeText( this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG ).show();
									return true;
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
						}
					}
					break;

				// Same checks as group 11, but the download does not trigger playback.
				case 12:
					if( this.playlist != null )
					{
						audioItem = this.playlist.getItem( index );
						if( audioItem != null )
						{
							if( audioItem.isDownloadable() && !( audioItem.trackType.isLiveStream() ) )
							{
								// Download item

								if( this.cacheService != null )
								{
									this.cacheService.downloadDefault( audioItem.uri );
									return true;
								}
								else
								{
									Intent cacheIntent = new Intent(
										"com.cyrevik.bestadhan.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class );
									cacheIntent.putExtra( "com.cyrevik.bestadhan.extra.FROM_URI",
										audioItem.uri );
									cacheIntent.putExtra( "com.cyrevik.bestadhan.extra.AUTOPLAY",
										false );
									this.startService( cacheIntent );
									return true;
								}
							}
						}
					}
					break;

				// A cancel is sent only when the cache reports the uri as QUEUED or DOWNLOADING.
				// It goes to FileDownloader with the current time and the cache file name.
				case 13:
					if( this.playlist != null )
					{
						if( this.cacheService != null )
						{
							audioItem = this.playlist.getItem( index );
							if( audioItem != null )
							{
								// Cancel a queued or running download
								AudioCacheService service = this.cacheService;
								String uri = audioItem.uri;
								if( service.cache != null && uri != null && uri.length() > 0 )
								{
									CacheItem.Status status = service.cache.getStatus( uri );
									if( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
									{
										Intent cancelIntent = new Intent(
											"com.cyrevik.bestadhan.FileDownloader.action.CANCEL", null,
											service.getApplicationContext(), FileDownloader.class );
										cancelIntent.putExtra( "com.cyrevik.bestadhan.extra.FROM_URI", uri );
										cancelIntent.putExtra( "com.cyrevik.bestadhan.extra.TIMESTAMP",
											System.currentTimeMillis() );
										cancelIntent.putExtra( "com.cyrevik.bestadhan.extra.AUDIO_CACHE_FILENAME",
											service.currentFilename );
										service.startService( cancelIntent );
										return true;
									}
								}
							}
						}
					}
					break;

				// Groups 14 and 15 both play the selected track.
				case 14:
				case 15:
					this.playTrack( index );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop (groups 16 and 17) act only on the service's current track of
				// this same playlist, and clear its resume position first.
				case 16:
					if( this.audioService != null && this.playlist != null )
					{
						if( this.playlist.matches( this.audioService.getPlaylist() ) )
						{
							if( this.playlist.isCurrentIndex( index ) )
							{
								this.audioService.resumePosition = 0;
								this.audioService.setResume( false );

								String action = this.audioService.getPauseAction();
								Class clazz = this.audioService.getClass();
								Intent startIntent = new Intent( action, null, this, clazz );
								startService( startIntent );
								return true;
							}
						}
					}
					break;

				case 17:
					if( this.audioService != null && this.playlist != null )
					{
						if( this.playlist.matches( this.audioService.getPlaylist() ) )
						{
							if( this.playlist.isCurrentIndex( index ) )
							{
								this.audioService.resumePosition = 0;
								this.audioService.setResume( false );

								String action = this.audioService.getStopAction();
								Class clazz = this.audioService.getClass();
								Intent startIntent = new Intent( action, null, this, clazz );
								startService( startIntent );
								return true;
							}
						}
					}
					break;

				// Resets a track's saved position. The track playing in this playlist also seeks
				// to 0; any other track only has the cache's saved position set to 0. The list
				// redraws when something changed.
				case 18:
					if( this.audioService != null && this.playlist != null )
					{
						boolean seekChanged = false;
						if( this.playlist.matches( this.audioService.getPlaylist() ) )
						{
							if( this.playlist.isCurrentIndex( index ) )
							{
								this.audioService.resumePosition = 0;
								this.audioService.setResume( false );

								this.audioService.seekTo( 0 );
								seekChanged = true;

								if( this.cacheService != null )
								{
									this.cacheService.setSavedPosition( this.playlist.getItemUri( index ), 0 );
								}
							}
							else if( this.cacheService != null )
							{
								this.cacheService.setSavedPosition( this.playlist.getItemUri( index ), 0 );
								seekChanged = true;
							}
						}
						else if( this.cacheService != null )
						{
							this.cacheService.setSavedPosition( this.playlist.getItemUri( index ), 0 );
							seekChanged = true;
						}

						if( seekChanged )
						{
							RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if( adapter != null )
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				// Deletes the cached file, directly through a bound cache service or otherwise by
				// a DELETE intent.
				case 19:
					if( this.playlist != null )
					{
						audioItem = this.playlist.getItem( index );
						if( audioItem != null )
						{
							if( this.cacheService != null )
							{
								this.cacheService.deleteItem( audioItem.uri );
								return true;
							}
							else
							{
								Intent cacheIntent = new Intent(
									"com.cyrevik.bestadhan.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.cyrevik.bestadhan.extra.FROM_URI",
									audioItem.uri );
								this.startService( cacheIntent );
								return true;
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected( item );
			}

			// Every known group ends here with true, even when its checks failed; only unknown
			// groups reach the superclass.
			return true;
		}

		return super.onContextItemSelected( item );
	}

	/**
	 * Builds the share text for one item: the title plus a parenthesised list of album, artist and
	 * Shoutcast text (each only when non-empty), then the uri for remote items. Without a title,
	 * only the uri is used.
	 */
	private String formatNowPlaying( AudioItem audioItem )
	{
		String playingTitle = "";
		if( audioItem != null )
		{
			String itemTitle = audioItem.title;
			if( itemTitle != null && itemTitle.length() > 0 )
			{
				boolean hasAlbum, hasArtist, hasShoutCast;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String shoutCast = audioItem.shoutcast;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasShoutCast = shoutCast != null && shoutCast.length() > 0;

				// Did the developer supply additional metadata?

				if( hasAlbum || hasArtist || hasShoutCast )
				{
					// For example, title "Dawn", album "A", artist "B" and no Shoutcast text give
					// "Dawn (A, B)"; with only an artist "B" the result is "Dawn (B)".
					playingTitle = itemTitle + " (";

					if( hasAlbum )
					{
						playingTitle += album;
						if( hasArtist )
							playingTitle += ", " + artist;
						if( hasShoutCast )
							playingTitle += ", " + shoutCast;
					}
					else if( hasArtist )
					{
						playingTitle += artist;
						if( hasShoutCast )
							playingTitle += ", " + shoutCast;
					}
					else if( hasShoutCast )
					{
						playingTitle += shoutCast;
					}

					playingTitle += ")";
				}
				else
				{
					playingTitle = itemTitle;
				}

				// If the item is remote, its URL is added to the playing title

				if( audioItem.isRemote() )
				{
					if( playingTitle.length() > 0 )
						playingTitle += " ";
					playingTitle += audioItem.uri;
				}
			}
			else
			{
				String url = audioItem.uri;
				if( url != null && url.length() > 0 )
				{
					playingTitle = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in R.string.listening_to; a null item, or one with no title
		// and no uri, passes "".
		return getString( R.string.listening_to, playingTitle );
	}

	/**
	 * Creates dialog 2, the track-info dialog, and dialog 3, the lookup progress dialog. Filling
	 * and starting happen in onPrepareDialog, which runs on every showDialog call.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch( id )
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from( this );
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				this.trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				DialogInterface.OnClickListener doneClickListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							Audio25806.this.showingTrackInfo = false;
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog )
						{
							Audio25806.this.showingTrackInfo = false;
						}
					};

				Dialog dialog =
					new android.support.v7.app.AlertDialog.Builder( this ).
						setTitle( R.string.track_info_dialog_title ).
						setView( this.trackInfoView ).
						setPositiveButton( android.R.string.ok, doneClickListener ).
						setOnCancelListener( cancelListener ).
						create();
				return dialog;

			case 3:
				// Cancelling stops the running lookup and removes the dialog, so the next
				// showDialog( 3 ) creates a fresh one and starts a new lookup.
				ProgressDialog progress = new ProgressDialog( this );
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );

				progress.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialogInterface )
						{
							if( Audio25806.this.trackInfoTask != null )
							{
								Audio25806.this.trackInfoTask.cancel( true );
								Audio25806.this.trackInfoTask = null;
								Audio25806.this.pendingItem = null;

								Audio25806.this.removeDialog( 3 );
							}
						}
					} );

				return progress;
		}

		return super.onCreateDialog( id );
	}

	/**
	 * For dialog 2, copies the trackInfo fields into the view. For dialog 3, starts the lookup for
	 * pendingItem; since this runs on every show of dialog 3, each show starts a new lookup.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch( id )
		{
			case 2:
				// The title always shows, falling back to the "no title" string. Each of the other
				// five sections hides its heading, divider and text together when its field is
				// null or empty.
				if( this.showingTrackInfo && this.trackInfoView != null )
				{
					// 1. Title
					TextView text =
						(TextView)this.trackInfoView.findViewById( R.id.title_text );
					if( text != null )
					{
						if( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 )
						{
							text.setText( this.trackInfoTitle );
						}
						else
						{
							String noTitle = getString( R.string.track_has_no_title );
							text.setText( noTitle );
						}
					}

					// 2. Artist
					View textHeading =
						this.trackInfoView.findViewById( R.id.artist_heading );
					View textLine =
						this.trackInfoView.findViewById( R.id.artist_line );
					text =
						(TextView)this.trackInfoView.findViewById( R.id.artist_text );
					if( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 )
					{
						if( textHeading != null )
							textHeading.setVisibility( View.VISIBLE );
						if( textLine != null )
							textLine.setVisibility( View.VISIBLE );
						if( text != null )
						{
							text.setText( this.trackInfoArtist );
							text.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( textHeading != null )
							textHeading.setVisibility( View.GONE );
						if( textLine != null )
							textLine.setVisibility( View.GONE );
						if( text != null )
							text.setVisibility( View.GONE );
					}

					// 3. Album
					textHeading =
						this.trackInfoView.findViewById( R.id.album_heading );
					textLine =
						this.trackInfoView.findViewById( R.id.album_line );
					text =
						(TextView)this.trackInfoView.findViewById( R.id.album_text );
					if( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 )
					{
						if( textHeading != null )
							textHeading.setVisibility( View.VISIBLE );
						if( textLine != null )
							textLine.setVisibility( View.VISIBLE );
						if( text != null )
						{
							text.setText( this.trackInfoAlbum );
							text.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( textHeading != null )
							textHeading.setVisibility( View.GONE );
						if( textLine != null )
							textLine.setVisibility( View.GONE );
						if( text != null )
							text.setVisibility( View.GONE );
					}

					// 4. Year
					textHeading =
						this.trackInfoView.findViewById( R.id.year_heading );
					textLine =
						this.trackInfoView.findViewById( R.id.year_line );
					text =
						(TextView)this.trackInfoView.findViewById( R.id.year_text );
					if( this.trackInfoYear != null && this.trackInfoYear.length() > 0 )
					{
						if( textHeading != null )
							textHeading.setVisibility( View.VISIBLE );
						if( textLine != null )
							textLine.setVisibility( View.VISIBLE );
						if( text != null )
						{
							text.setText( this.trackInfoYear );
							text.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( textHeading != null )
							textHeading.setVisibility( View.GONE );
						if( textLine != null )
							textLine.setVisibility( View.GONE );
						if( text != null )
							text.setVisibility( View.GONE );
					}

					// 5. Shoutcast status
					textHeading =
						this.trackInfoView.findViewById( R.id.shoutcast_heading );
					textLine =
						this.trackInfoView.findViewById( R.id.shoutcast_line );
					text =
						(TextView)this.trackInfoView.findViewById( R.id.shoutcast_text );
					if( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 )
					{
						if( textHeading != null )
							textHeading.setVisibility( View.VISIBLE );
						if( textLine != null )
							textLine.setVisibility( View.VISIBLE );
						if( text != null )
						{
							text.setText( this.trackInfoShoutcast );
							text.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( textHeading != null )
							textHeading.setVisibility( View.GONE );
						if( textLine != null )
							textLine.setVisibility( View.GONE );
						if( text != null )
							text.setVisibility( View.GONE );
					}

					// 6. Description
					textHeading =
						this.trackInfoView.findViewById( R.id.description_heading );
					textLine =
						this.trackInfoView.findViewById( R.id.description_line );
					text =
						(TextView)this.trackInfoView.findViewById( R.id.description_text );
					if( this.trackInfoDescription != null &&
						this.trackInfoDescription.length() > 0 )
					{
						if( textHeading != null )
							textHeading.setVisibility( View.VISIBLE );
						if( textLine != null )
							textLine.setVisibility( View.VISIBLE );
						if( text != null )
						{
							text.setText( this.trackInfoDescription );
							text.setVisibility( View.VISIBLE );
							// The scroll offset is restored in a posted runnable so it is applied
							// after layout, when the content height is known; it is only restored
							// when a description is shown.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(
								R.id.scrollview );
							if( scrollView != null )
							{
								scrollView.post(
									new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo( 0, Audio25806.this.trackInfoScrollY );
										}
									} );
							}
						}
					}
					else
					{
						if( textHeading != null )
							textHeading.setVisibility( View.GONE );
						if( textLine != null )
							textLine.setVisibility( View.GONE );
						if( text != null )
							text.setVisibility( View.GONE );
					}
				}
				break;

			case 3:
				// The item is read once into a final local, so the callbacks below keep it even
				// after pendingItem is cleared.
				final AudioItem item = this.pendingItem;
				if( item != null )
				{
					if( item.trackType.isLiveStream() )
					{
						if( this.isNewUrl( item.uri ) )
						{
							this.pendingItem = item;

							// A live stream with a URL that has not failed before is queried
							// through ShoutcastInfoTask; the listener class handles the result.
							ShoutcastInfoTask.Listener callback = new Audio25806_ShoutcastListener( this, item );

							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask( callback );
							this.trackInfoTask = shoutcastTask;
							shoutcastTask.execute( item.uri );
						}
						else
						{
							// The last shoutcast operation failed. Don't try to process a bad URL
							// again for this request.

							this.showTrackInfo( item, ShoutcastMetadata.empty() );
						}
					}
					else
					{
						this.pendingItem = item;

						// The listener can be called off the main thread, so it clears the lookup
						// state and posts the dialog update to the handler. An empty tag title
						// falls back to the item's own title.
						TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded( final String title, final String album,
								final String artist, final String year )
							{
								Audio25806.this.trackInfoTask = null;
								Audio25806.this.pendingItem = null;
								if( Audio25806.this.handler != null )
									Audio25806.this.handler.post( new Runnable() {
										@Override
										public void run()
										{
											Audio25806.this.removeDialog( 3 );

											Audio25806.this.trackInfoTitle =
												( title != null && title.length() > 0 ) ? title : item.title;
											Audio25806.this.trackInfoAlbum = album;
											Audio25806.this.trackInfoArtist = artist;
											Audio25806.this.trackInfoYear = year;
											Audio25806.this.trackInfoShoutcast = "";
											Audio25806.this.trackInfoDescription = item.description;
											Audio25806.this.trackInfoScrollY = 0;
											Audio25806.this.showingTrackInfo = true;
											Audio25806.this.showDialog( 2 );
										}
									} );
							}
						};

						// An asset path is prefixed with the playlist folder when one is set; for
						// example, folder "music" and uri "a.mp3" open "music/a.mp3".
						if( item.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask( infoCallback );
							this.trackInfoTask = task;

							try
							{
								String absolutePath = item.uri;
								String path = this.playlist.folder;
								if( path != null && !"".equals( path ) )
								{
									absolutePath = path + "/" + absolutePath;
								}
								AssetFileDescriptor assetFileDesc = this.getAssets().openFd(
									absolutePath );
								task.execute( assetFileDesc );
							}
							catch( IOException e )
							{
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingItem = null;

								if( this.handler != null )
									this.handler.post( new Audio25806_ShowItemInfo( this, item ) );
							}
						}
						else
						{
							// Items that are neither live streams nor assets are read remotely
							// from their uri.
							RemoteInfoTask task = new RemoteInfoTask( infoCallback );
							this.trackInfoTask = task;
							task.execute( item.uri );
						}
					}
				}
				else
				{
					// Without a pending item, Audio25806_TrackInfoFailed is posted instead of a
					// lookup.
					if( this.handler != null )
						this.handler.post( new Audio25806_TrackInfoFailed( this ) );
				}

				break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Saves the scroll position and playback state on every pause, so refreshPlaylistView can
	 * restore them later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		this.savePlaybackState();
		this.configChanging = false;
	}

	/**
	 * Releases everything onStart acquired. The playlist is saved first, unless the manager
	 * reports that it is saving or expanding.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if( this.playlistExpandable )
		{
			if( !Audio25806_PlaylistManager.isSavingOrExpanding( this ) )
			{
				savePlaylist();
			}
		}

		if( this.cacheSyncTask != null )
		{
			this.cacheSyncTask.cancel( true );
			this.cacheSyncTask = null;
		}

		// Unbinding is needed even when only a bind was requested, because bindService was already
		// called. Both flags are cleared so onStart binds again.
		if( this.serviceBound || this.bindRequested )
		{
			this.unbindService( this.playerConnection );
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if( this.cacheBound )
		{
			this.unbindService( this.cacheConnection );
			this.cacheBound = false;
		}

		// Receivers are unregistered and nulled so onStart registers new ones; no broadcasts reach
		// this screen while it is stopped.
		if( this.audioServiceReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.audioServiceReceiver );
			this.audioServiceReceiver = null;
		}

		if( this.ringtoneReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.ringtoneReceiver );
			this.ringtoneReceiver = null;
		}

		if( this.playlistManagerReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.playlistManagerReceiver );
			this.playlistManagerReceiver = null;
		}

		// Nulling these forces fresh lookups in the next onStart and also ends the progress
		// poller, which needs seekBar.
		this.titleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * Cancels any info lookup and drops the service reference before the superclass tears the
	 * activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. It needs mounted
	 * external storage and a track that is not a live stream; a ringtone also needs telephony.
	 */
	private void setAsRingtoneOrSound( int index, int type )
	{
		// Mounted, writable external storage is required; a read-only mount is rejected here too,
		// with a toast naming the sound type.
		String externalStorageState = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals( externalStorageState ) )
		{
			if( this.playlist != null )
			{
				AudioItem item = null;
				if( this.playlist.isValidIndex( index ) )
					item = this.playlist.getItem( index );

				if( item != null )
				{
					if( !( item.trackType.isLiveStream() ) )
					{
						if( this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE )
						{
							// The work is done by SetRingtoneService, which receives the item, the
							// playlist folder and the RingtoneManager type. Its outcome comes back
							// as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.cyrevik.bestadhan.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.cyrevik.bestadhan.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder );
							intent.putExtra( "com.cyrevik.bestadhan.SetRingtoneService.RINGTONE_TYPE", type );
							this.startService( intent );
						}
						else
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, this.getString(
								R.string.unable_to_set_live_stream, getSoundTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, this.getString( R.string.unable_to_set_no_external_storage,
					getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private boolean canWriteSystemSettings()
	{
		boolean result = true;

		// The write settings permission has to be granted by the user from API level 23 on.

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			result = Settings.System.canWrite( this );
		}

		return result;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. The
	 * result code is ignored because canWrite is checked again; if access was granted, the
	 * remembered pair moves on to the storage-permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		switch( requestCode )
		{
			case 50:
				if( this.canWriteSystemSettings() )
				{
					if( this.pendingRequestCode != -1 && this.pendingTrackIndex != -1 )
						this.requestPermissionThenSet( this.pendingRequestCode,
							this.pendingTrackIndex );
				}
				else
				{
					this.pendingRequestCode = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult( requestCode, resultCode, intent );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions,
		int[] grantResults )
	{
		// Read before the pair is cleared at the end of this method.
		int trackIndex = this.pendingTrackIndex;
		switch( requestCode )
		{
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm. The pending pair is
			// cleared after every result.
			case 1:
				// An empty result array, as happens when the request is interrupted, does nothing
				// and only clears the pair.
				if( grantResults.length > 0 )
				{
					if( grantResults[0] == PackageManager.PERMISSION_GRANTED )
						this.setAsRingtoneOrSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case 2:
				if( grantResults.length > 0 )
				{
					if( grantResults[0] == PackageManager.PERMISSION_GRANTED )
						this.setAsRingtoneOrSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3:
				if( grantResults.length > 0 )
				{
					if( grantResults[0] == PackageManager.PERMISSION_GRANTED )
						this.setAsRingtoneOrSound( trackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Second permission step for the ringtone, notification and alarm actions. If storage access
	 * is already granted, the sound is set at once and the pair is cleared. Otherwise the pair
	 * stays stored until onRequestPermissionsResult or a dialog cancel clears it.
	 */
	private void requestPermissionThenSet( int requestCode, final int trackIndex )
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		int permission = ContextCompat
			.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if( permission != PackageManager.PERMISSION_GRANTED )
		{
			// When Android suggests explaining the request, a dialog asks first. Only OK goes on
			// to the system permission prompt; any other button or a cancel drops the pair.
			if( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				final String msg = getString( R.string.file_save_permission_request );
				final DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from the field when OK is tapped,
									// so it matches the action stored when the dialog was opened.
									ActivityCompat.requestPermissions(
										Audio25806.this, new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, Audio25806.this.pendingRequestCode );
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio25806.this.pendingRequestCode = -1;
									Audio25806.this.pendingTrackIndex = -1;
									break;
							}
						}
					};

				final DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog )
						{
							Audio25806.this.pendingRequestCode = -1;
							Audio25806.this.pendingTrackIndex = -1;
						}
					};

				this.showPermissionDialog( msg, clickListener, cancelListener );
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode );
			}
		}
		else
		{
			// Maps the request code to a RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm.
			switch( requestCode )
			{
				case 1:
					this.setAsRingtoneOrSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2:
					this.setAsRingtoneOrSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case 3:
					this.setAsRingtoneOrSound( trackIndex, RingtoneManager.TYPE_ALARM );
					break;

				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains and then opens the system write-settings screen for this package, with request code
	 * 50, which onActivityResult handles. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsThenSet( final int requestCode, final int trackIndex )
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		final String msg = getString( R.string.write_settings_permission_request );
		final DialogInterface.OnClickListener clickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.cyrevik.bestadhan" ) );
							Audio25806.this.startActivityForResult( intent, 50 );
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio25806.this.pendingRequestCode = -1;
							Audio25806.this.pendingTrackIndex = -1;
							break;
					}
				}
			};

		final DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog )
				{
					Audio25806.this.pendingRequestCode = -1;
					Audio25806.this.pendingTrackIndex = -1;
				}
			};

		this.showPermissionDialog(msg, clickListener, cancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant; back
	 * or an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog( String msg, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener )
	{
		android.support.v7.app.AlertDialog.Builder builder;

		builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage( msg ).setPositiveButton( android.R.string.ok, clickListener );
		builder.setNegativeButton( android.R.string.cancel, clickListener );

		builder.
			setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, then updates the
	 * icon, saves the preference and shows the toast. Switching to SHUFFLE reshuffles; switching
	 * to SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage )
	{
		if( this.playlist != null )
		{
			this.playlist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE )
				this.playlist.shuffle();
		}

		Playlist servicePlaylist;
		if( this.audioService != null )
			servicePlaylist = this.audioService.getPlaylist();
		else
			servicePlaylist = null;

		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Reuse the activity's shuffle order when it fits the service's playlist.
				boolean orderCopied = false;
				Playlist current = this.playlist;
				// For example, a local order of 5 indexes and a service list of 5 items: the order
				// is copied into a new list, so both follow the same sequence without sharing one
				// list. With 5 indexes against 6 items, the service shuffles on its own.
				if( current != null && current.shuffleOrder != null &&
					( servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| current.shuffleOrder.size() == servicePlaylist.items.size() ) )
				{
					servicePlaylist.shuffleOrder = new ArrayList<>( current.shuffleOrder );
					orderCopied = true;
				}
				if( !orderCopied )
					servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon( mode );

		SharedPreferences prefs = this.getPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				// Saved under "PLAYLIST_MODE", which getSavedShuffleMode reads; null toast
				// messages, as passed from the options menu, show nothing.
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if( toastMessage != null && toastMessage.length() > 0 )
			this.showToast( toastMessage );
	}

	/**
	 * The service receives the mode through its setter, while the local playlist's field is
	 * written directly; then the icon and the "REPEAT_MODE" preference follow.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage )
	{
		if( this.audioService != null )
			this.audioService.setRepeatMode( mode );
		if( this.playlist != null )
			this.playlist.repeatMode = mode;

		this.updateRepeatIcon( mode );

		SharedPreferences prefs = this.getPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if( toastMessage != null && toastMessage.length() > 0 )
			this.showToast( toastMessage );
	}

	/**
	 * SEQUENTIAL restores the shuffle drawable in the tint colour; SHUFFLE keeps the current
	 * drawable and recolours it with the accent.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode mode )
	{
		ImageButton modeIcon = (ImageButton)this.findViewById( R.id.indicator_shuffle );
		if( modeIcon != null )
		{
			int color;
			switch( mode )
			{
				case SEQUENTIAL:
					modeIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = this.tintColor;
					break;

				case SHUFFLE:
					color = this.accentColor;
					break;

				default:
					modeIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					modeIcon.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			modeIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * OFF shows the repeat drawable in the tint colour; ONE_TRACK shows the repeat-one drawable
	 * and ALL_TRACKS the repeat drawable, both in the accent colour.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		ImageView modeIcon = (ImageView)this.findViewById( R.id.indicator_repeat );
		if( modeIcon != null )
		{
			int color;
			switch( mode )
			{
				case OFF:
					modeIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = this.tintColor;
					break;

				case ONE_TRACK:
					modeIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = this.accentColor;
					break;

				case ALL_TRACKS:
					modeIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					modeIcon.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary ) );
					color = this.accentColor;
					break;

				default:
					modeIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					modeIcon.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			modeIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Preferences win, defaulting to SEQUENTIAL when nothing is stored. The playlist or service
	 * fallback is reached only if getPrefs returns null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = this.getPrefs();
		if( prefs != null )
		{
			String modeName = prefs.getString( "PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name() );
			// The stored name must be a ShuffleMode constant; Enum.valueOf throws for anything
			// else.
			mode = Playlist.ShuffleMode.valueOf( modeName );
		}

		if( mode == null )
		{
			mode = ( this.playlist != null ) ? this.playlist.shuffleMode : ( this.audioService != null ) ?
					this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Same pattern as getSavedShuffleMode, defaulting to OFF; the stored name must be a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = this.getPrefs();
		if( prefs != null )
		{
			String modeName = prefs.getString( "REPEAT_MODE",
					Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( modeName );
		}

		if( mode == null )
		{
			mode = ( this.playlist != null ) ? this.playlist.repeatMode : ( this.audioService != null ) ?
					this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * A named preferences file holds the modes, unlike savePlaybackState, which writes to the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences( "com.cyrevik.bestadhan.AudioActivity",
				Context.MODE_PRIVATE );
	}

	/**
	 * The local current index moves first. Playback starts only if the adapter's playlist has an
	 * item at that index and a service reference exists; otherwise only the index changes.
	 */
	private void playTrack( int index )
	{
		if( this.playlist != null )
		{
			this.playlist.setCurrentIndex( index );
		}

		// The item comes from the adapter's playlist, which refreshPlaylistView keeps pointing at
		// this.playlist.
		PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
		AudioItem item = ( adapter != null ) ?
			( adapter.playlist != null ? adapter.playlist.getItem( index ) : null ) : null;
		if( item != null && this.audioService != null )
		{
			this.audioService.setPlaylist( this.playlist );
			this.audioService.resumePosition = 0;
			this.audioService.setResume( false );

			String action = this.audioService.getPlayAction();
			Class targetClass = this.audioService.getClass();

			Intent startIntent = new Intent( action, null, this, targetClass );
			startIntent.putExtra( "com.cyrevik.bestadhan.extra.TRACK_INDEX", index );
			startService( startIntent );

			this.titleView = null;

			// If the connection has dropped, the same start intent is used to bind. Controls are
			// redrawn later by onServiceConnected instead of here.
			if( this.serviceBound == false )
			{
				this.bindRequested = true;
				this.bindService( startIntent, this.playerConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			this.bindPlayerControls();
		}
	}

	/**
	 * Empty or null text is ignored; otherwise the shared Toast's text is replaced and it is shown
	 * again.
	 */
	private void showToast( String text )
	{
		if( text != null && text.length() > 0 )
		{
			if( this.toast == null )
			{
				this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if( this.toast != null )
			{
				this.toast.setText( text );
				this.toast.show();
			}
		}
	}

	/**
	 * Asks the manager to expand the playlist from the four resource arrays and save the result to
	 * "Audio25806_playlist.json"; the finished list arrives as PLAYLIST_EXPANDED. The refresh
	 * animation runs until then.
	 */
	private void expandAndLoadPlaylist()
	{
		Intent intent = new Intent( "com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio25806_PlaylistManager.class );

		Playlist.Builder builder = new Playlist.Builder( this );
		builder.path = "Audio25806/playlist_248578_62321_25806";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = this.getSavedShuffleMode();
		builder.repeatMode = this.getSavedRepeatMode();
		builder.activityClassName = this.getClass().getName();
		// The skeleton playlist without tracks goes through the manager's static slot with the
		// path, modes and class name; the intent carries only resource ids.
		Audio25806_PlaylistManager.setLoadedPlaylist( builder.build() );

		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio25806_track_files );
		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio25806_track_titles );
		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio25806_track_descriptions );
		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio25806_track_types );
		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", "Audio25806_playlist.json" );
		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		this.startService( intent );

		this.startRefreshAnimation();
	}

	/**
	 * Requests a load of the saved file, passing the maximum age allowed for the file; the answer
	 * reaches PlaylistManagerReceiver as LOADED or NOT_LOADED.
	 */
	private void setPlaylistFilename( long maxAgeMilliSecs )
	{
		Intent intent = new Intent( "com.cyrevik.bestadhan.Audio25806.PlaylistManager.action.LOAD",
				null, this, Audio25806_PlaylistManager.class );
		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.FILENAME", "Audio25806_playlist.json" );
		intent.putExtra( "com.cyrevik.bestadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
		this.startService( intent );
	}

	/**
	 * Creates the adapter the first time, or gives the existing one the current playlist, then
	 * scrolls to the saved row and runs any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		final int itemIndex;

		if( this.playlistView == null )
			return;

		if( this.playlistView.getAdapter() == null )
		{
			PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, this.playlist );
			this.playlistView.setAdapter( adapter );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
			if( adapter != null )
				adapter.setPlaylist( this.playlist );
		}

		// If a saved list index was found, the list is immediately scrolled the
		// specified position.

		SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
		if( prefs != null )
		{
			// The saved "listIndex" defaults to 0, so a first launch starts at the top.
			itemIndex = prefs.getInt( "listIndex", 0 );
			if( this.layoutManager != null )
				this.layoutManager.scrollToPosition( itemIndex );
		}

		// Auto-play waits until both playlist and service exist; onServiceConnected handles the
		// other order.
		if( this.playlist == null || this.audioService == null )
			return;

		// The requested track plays only when the service is stopped, or paused on another
		// playlist, so current playback is not interrupted. For example, AutoPlayTrack 3 with a
		// stopped service calls playTrack( 3 ). The request is cleared either way.
		if( this.autoPlayTrack >= 0 )
		{
			boolean isPlaylistMatch = this.playlist.matches( this.audioService.getPlaylist() );
			if( this.audioService.isStopped() == true ||
				( this.audioService.isPaused() == true &&
				  isPlaylistMatch == false ) )
			{
				this.playTrack( this.autoPlayTrack );
			}

			this.autoPlayTrack = -1;
		}
		else
		{
			if( !this.autoPlayPending )
				return;

			boolean isPlaylistMatch = this.playlist.matches( this.audioService.getPlaylist() );
			if( this.audioService.isStopped() == true ||
				( this.audioService.isPaused() == true &&
				  isPlaylistMatch == false ) )
			{
				this.playTrack( 0 );
			}
		}

		this.autoPlayPending = false;
	}

	/**
	 * Hands a new playlist instance to the service while keeping the service on the item it is
	 * playing. When the lists differ and the service's list does not match the new one, it returns
	 * without changing the service.
	 */
	private void updateServicePlaylist( Playlist playlist )
	{
		if( this.audioService != null && playlist != null )
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if( servicePlaylist != null )
			{
				Playlist.prepareCompare();

				// Field-by-field comparison of the service's playlist with the current one
				Playlist current = this.playlist;
				boolean same = true;
				if( current != servicePlaylist )
				{
					if( current != null )
					{
						if( !EqualityUtils.areEqual( servicePlaylist.name, current.name )
							|| !EqualityUtils.areEqual( servicePlaylist.id, current.id )
							|| !EqualityUtils.areEqual( servicePlaylist.className, current.className )
							|| !EqualityUtils.areEqual( servicePlaylist.folder, current.folder )
							|| !EqualityUtils.areEqual( servicePlaylist.shuffleMode, current.shuffleMode )
							|| !EqualityUtils.areEqual( servicePlaylist.type, current.type )
							|| !EqualityUtils.areEqual( servicePlaylist.repeatMode, current.repeatMode )
							|| !EqualityUtils.areEqual( servicePlaylist.tag, current.tag )
							|| !EqualityUtils.areEqual( servicePlaylist.items, current.items )
							|| !EqualityUtils.areEqual( servicePlaylist.shuffleOrder, current.shuffleOrder ) )
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}

				// Reached when any compared field differs, or when there is no local playlist.
				if( !same )
				{
					if( !servicePlaylist.matches( playlist ) )
						return;

					// The service's index is kept when its item is the one being played. Otherwise
					// the playing item is searched in the new list, first with equals, then by
					// case-insensitive uri. For example, a playing "b.mp3" now at position 2 gives
					// index 2.
					int index = servicePlaylist.getCurrentIndex();
					if( index == -1 || !AudioItem.isSame( servicePlaylist.getItem( index ),
						this.audioService.getCurrentItem() ) )
					{
						// Locate the playing item in the new playlist, first by identity, then by URI.
						AudioItem playingItem = this.audioService.getCurrentItem();
						index = -1;
						if( playingItem != null )
						{
							if( playlist.items != null )
							{
								int size = playlist.items.size();
								for( int x = 0; x < size; x++ )
								{
									if( playingItem.equals( playlist.items.get( x ) ) )
									{
										index = x;
										break;
									}
								}
							}

							if( index == -1 )
							{
								String uri = playingItem.uri;
								if( playlist.items != null && uri != null )
								{
									int size = playlist.items.size();
									for( int x = 0; x < size; x++ )
									{
										if( uri.equalsIgnoreCase( playlist.items.get( x ).uri ) )
										{
											index = x;
											break;
										}
									}
								}
							}
						}
					}

					// An index that was not found (-1) or is out of range leaves the new list's
					// current index unchanged.
					if( playlist.isValidIndex( index ) )
						playlist.setCurrentIndex( index );
				}

				// The new list inherits the service's player state, so savePlaybackState later
				// records the right state.
				playlist.playerState = this.audioService.getState();
			}

			// Reached also when the service had no playlist, which then simply receives this one.
			this.audioService.setPlaylist( playlist );
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name; the path comes from the service and is
	 * checked on disk, so CacheSyncTask calls it off the main thread.
	 */
	private boolean cachedFileExists( String filename )
	{
		return this.cacheService != null && filename != null && filename.length() > 0 &&
			new File( this.cacheService.getItemPath( filename ) ).exists();
	}

	/**
	 * A null url never counts as new; any other url is new unless it equals lastBadUrl.
	 */
	private boolean isNewUrl( String url )
	{
		return url != null && !url.equals( lastBadUrl );
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE blocks
	 * the ringtone option.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)this.getSystemService( Context.TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName( int type )
	{
		switch( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString( R.string.ringtone );

			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString( R.string.notification_sound );

			case RingtoneManager.TYPE_ALARM:
				return this.getString( R.string.alarm_sound );

			default:
				// Only these three types have names; any other type throws.
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
	}

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * what the player is doing. doInBackground runs off the main thread and returns whether
     * anything changed; onPostExecute then redraws the list. onStop cancels it.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; every field read in the background goes through
         * it.
         */
        Audio25806 activity;

        @Override
        protected Boolean doInBackground( Object... params )
        {
            boolean result = false;

            Playlist playlist = this.activity.playlist;
            if( playlist != null && this.activity.cacheService != null )
            {
                // Cached files are readable only when storage is mounted read-write or read-only;
                // otherwise every cached flag is treated as stale.
                boolean mediaReadable = false;
                String mediaState = Environment.getExternalStorageState();
                if( Environment.MEDIA_MOUNTED.equals( mediaState ) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals( mediaState ) )
                {
                    mediaReadable = true;
                }

                boolean connected = ConnectionUtils.isConnected();

                // With a service bound, play states are also reconciled; the branch without a
                // service only repairs the cached flags.
                if( this.activity.audioService != null )
                {
                    boolean isPlaylistMatch =
                            this.activity.playlist.matches( this.activity.audioService.getPlaylist() );

                    AudioItem playingItem;
                    // When the service plays another playlist, a placeholder item stands in, so no
                    // item of this list is treated as the playing one.
                    if( isPlaylistMatch )
                        playingItem = this.activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.none();

                    // Iterate through the items of the active playlist and update the media cache
                    // status of each item.

                    int itemCount = this.activity.playlist.size();
                    result = false;
                    for( int x = 0; x < itemCount && !this.isCancelled(); x++ )
                    {
                        AudioItem audioItem = this.activity.playlist.getItem( x );
                        if( audioItem != null )
                        {
                            String audioUrl = audioItem.uri;

                            boolean isSameFileUrl;
                            // Both uris are normalised and compared case-insensitively, so two
                            // spellings of the same address still match.
                            if( playingItem != null && audioItem.uri != null && playingItem.uri != null )
                                isSameFileUrl = AudioItem.normalizeUri( audioItem.uri ).equalsIgnoreCase(
                                        AudioItem.normalizeUri( playingItem.uri ) );
                            else
                                isSameFileUrl = false;

                            if( this.activity.cacheService.hasItem( audioUrl ) )
                            {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getItem( audioUrl );

                                // A flagged item whose file is unreadable or missing loses its
                                // flag. An unflagged DOWNLOADED item gains the flag if its file
                                // exists, and otherwise falls back to status NONE. For example,
                                // with storage unmounted every cached item is unflagged.
                                if( cacheItem.cached )
                                {
                                    if( !( mediaReadable && this.activity.cachedFileExists( cacheItem.filename ) ) )
                                    {
                                        this.activity.cacheService.setItemFlag( audioUrl, false );
                                        result = true;
                                    }
                                }
                                else if( cacheItem.status == CacheItem.Status.DOWNLOADED )
                                {
                                    if( mediaReadable && this.activity.cachedFileExists( cacheItem.filename ) )
                                    {
                                        this.activity.cacheService.setItemFlag( audioUrl, true );
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(
                                                audioUrl, CacheItem.Status.NONE );
                                    }
                                    result = true;
                                }

                                // A QUEUED item is sent to the default download again while
                                // connected, for downloadable non-live tracks. A PLAYING or
                                // STREAMING item that the service is not playing for this list is
                                // reset to STOPPED.
                                CacheItem.Status mediaStatus = cacheItem.status;
                                if( connected && mediaStatus == CacheItem.Status.QUEUED )
                                {
                                    if( audioItem.isDownloadable() && !( audioItem.trackType.isLiveStream() ) )
                                    {
                                        this.activity.cacheService.downloadDefault( audioItem.uri );
                                    }
                                }
                                else if( ( mediaStatus == CacheItem.Status.PLAYING ||
                                        mediaStatus == CacheItem.Status.STREAMING ) &&
                                        ( !isPlaylistMatch || !isSameFileUrl ) )
                                {
                                    this.activity.cacheService.setItemStatus( audioUrl, CacheItem.Status.STOPPED );
                                    result = true;
                                }
                            }

                            // The service's current item of this playlist gets STREAMING, PLAYING
                            // or PAUSED according to the service's state.
                            if( isPlaylistMatch && isSameFileUrl )
                            {
                                CacheItem.Status mediaStatus;
                                if( this.activity.audioService.isPlaying() )
                                {
                                    if( this.activity.audioService.isStreaming() )
                                        mediaStatus = CacheItem.Status.STREAMING;
                                    else
                                        mediaStatus = CacheItem.Status.PLAYING;
                                }
                                else
                                {
                                    // A stopped service leaves the item's status as it was.
                                    if( !this.activity.audioService.isPaused() )
                                        continue;
                                    mediaStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus( audioUrl, mediaStatus );
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same flag repair as above, without play states or downloads; each continue
                    // skips marking the result as changed.
                    int itemCount = this.activity.playlist.size();
                    result = false;
                    for( int x = 0; x < itemCount && !this.isCancelled(); x++ )
                    {
                        AudioItem audioItem = this.activity.playlist.getItem( x );
                        if( audioItem != null )
                        {
                            String audioUrl = audioItem.uri;

                            if( this.activity.cacheService.hasItem( audioUrl ) )
                            {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getItem( audioUrl );

                                if( cacheItem.cached )
                                {
                                    if( mediaReadable && this.activity.cachedFileExists( cacheItem.filename ) )
                                        continue;

                                    this.activity.cacheService.setItemFlag(
                                            audioUrl, false );
                                }
                                else
                                {
                                    if( cacheItem.status != CacheItem.Status.DOWNLOADED )
                                        continue;

                                    if( mediaReadable && this.activity.cachedFileExists( cacheItem.filename ) )
                                    {
                                        this.activity.cacheService.setItemFlag(
                                                audioUrl, true );
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(
                                                audioUrl, CacheItem.Status.NONE );
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute( Boolean result )
        {
            // Runs on the main thread; a cancelled or unchanged sync leaves the list as it is.
            if( !this.isCancelled() )
            {
                if( result )
                {
                    if( this.activity.playlistView != null )
                    {
                        RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
