/*
 * Runs an audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and sends play, pause, stop and skip commands as Intents to a bound AudioService, then mirrors
 * that service's state from local broadcasts. A playlist comes from resource arrays in one of two
 * ways. Either it is built directly, or, when expandable, it goes through
 * Audio616649_PlaylistManager, which loads, expands and saves a JSON file and reports back by
 * broadcast to PlaylistManagerReceiver. A bound AudioCacheService handles downloads, and
 * CacheSyncTask reconciles its entries with files on disk and with the playing track. Services are
 * bound and receivers registered in onStart and released in onStop, and the
 * set-as-ringtone/notification/alarm path passes through write-settings and storage permission
 * steps that share pendingType and pendingTrack.
 */
package com.brilenor.lawasklasikoffline.dangdut;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Audio player activity.
 * <p>
 * Shows the playlist with playback controls and keeps the display in sync
 * with the audio service.
 */
public class Audio616649 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism.
	 * GETTING_TRACK_INFO_DIALOG_ID (3) shows a spinner while a task fetches metadata, then
	 * TRACK_INFO_DIALOG_ID (2) displays the result.
	 */
	private final static int TRACK_INFO_DIALOG_ID = 2;
	private final static int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Request code for startActivityForResult on the system write-settings screen;
	 * onActivityResult matches it to resume the pending sound request.
	 */
	private final static int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * 86400000 ms is 24 hours. It is passed to the playlist manager as the maximum age of a saved
	 * playlist on ordinary loads.
	 */
	private final static long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Static and shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Text shown by the track info dialog. showTrackInfo fills these fields, and they are saved
	 * and restored with the instance state so onPrepareDialog can refill the dialog after the
	 * activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's ScrollView: read in onSaveInstanceState, restored in
	 * onCreate, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 when new info is
	 * shown.
	 */
	int trackInfoScrollY;

	/**
	 * -1 until onCreate asks ContentHelper; the id supplies the content label used as fallback
	 * share text.
	 */
	int contentId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshNeeded decides whether the options menu keeps the refresh item. refreshSpinning
	 * records that a spinner was asked for before that menu item existed, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean refreshNeeded;
	private boolean refreshSpinning;
	/**
	 * True when Playlist.isExpandable says the track arrays need the playlist manager. It selects
	 * load versus direct build in onCreate, triggers a reload in onRestart and a save in onStop.
	 */
	private boolean playlistExpandable;
	private AdTracker adTracker;

	private boolean playFirstOnLoad;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 * refreshList or the audio connection plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set from bindService's return value in onStart and updated by cacheConnection; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;

	private LocalBroadcastManager broadcastManager;

	// Downloaded audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * On connect, points the cache service at the shared "audio_cache.dat", merges the
	 * activity-specific cache file into it, and then starts a CacheSyncTask to reconcile entries
	 * with the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
			cacheBound = true;

			// Switch caches
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio616649_cache.dat");

			// A new task is created on every connection because an AsyncTask instance can be
			// executed only once; onStop cancels it and clears the field.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio616649.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			adTracker = null;
			audioCacheService = null;
		}
	};

	/**
	 * Created and registered with broadcastManager in onStart, unregistered and set to null in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * These views are looked up lazily. onStop nulls trackTitleView and seekBar so the next access
	 * finds the current views rather than stale ones.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text put in the title line. It is saved in the instance state and compared with the
	 * no_track string to decide when service text may overwrite it.
	 */
	private String statusText;
	/**
	 * Background colour of the controls bar, taken from the toolbar swatch's vibrant colour when
	 * one is supplied.
	 */
	private int controlsColor;

	/**
	 * True while the track info dialog is open. The OK button or a cancel clears it, and it is
	 * persisted so a recreated activity reshows the dialog's content.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Item whose metadata is being fetched. It is parcelled into the instance state so a fetch
	 * interrupted by recreation can be detected in onCreate.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a value written on one thread is visible to reads on another.
	 * isDifferentFromLastBad compares it with a track uri, and it is saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;

	/**
	 * One Toast is reused: showToast only changes its text and shows it again, so repeated mode
	 * changes reuse the same toast object.
	 */
	private Toast toast = null;

	/**
	 * Colours painted on the controls. applyThemeColors overwrites both in onCreate and again when
	 * the toolbar swatch arrives; the shuffle and repeat icons use activeColor when their mode is
	 * on.
	 */
	private int activeColor = 0xDFFFFFFF;

	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is issued, so onStart and playTrack do not bind
	 * twice. onStop unbinds if either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Playlist shown in the list. It can be replaced by the service's own copy (audioConnection)
	 * or by the playlist manager's result (PlaylistManagerReceiver).
	 */
	private Playlist currentPlaylist;

	/**
	 * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) and the track index it
	 * applies to; -1 in both means nothing is pending. Every ending of the permission flow resets
	 * them.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	/**
	 * Toggled by blinkTimer's runnable to alternate the position text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built while the activity is constructed on the main thread, so Runnables posted to it run on
	 * the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * displayRotation records the display rotation in onCreate. configChanging is true from
	 * onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private int displayRotation = -1;
	private boolean configChanging;

	/**
	 * Called by PlaylistAdapter when a row is tapped. Negative indexes come from the list heading
	 * and are ignored; any other index goes to playTrack.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		// Ignore clicks on the list heading
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Formats "title (album, artist, year)", leaving out empty parts and the parentheses when all
	 * three are empty. For example title "Song", album "A", no artist, year "1990" gives "Song (A,
	 * 1990)". With no title, the uri is used instead. The text is then wrapped in
	 * R.string.listening_to, and a null item wraps an empty string.
	 */
	private String buildTrackText(AudioItem item)
	{
		String text = "";
		if (item == null)
			return getString(R.string.listening_to, text);

		String title = item.title;
		if (title != null && title.length() > 0)
		{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			text = title;
			if (hasAlbum || hasArtist || hasYear)
			{
				text += " (";

				if (hasAlbum)
				{
					text += album;

					if (hasArtist)
					{
						text += ", " + artist;
					}

					if (hasYear)
						text += ", " + year;
				}
				else if (hasArtist)
				{
					text += artist;

					if (hasYear)
						text += ", " + year;
				}
				else if (hasYear)
				{
					text += year;
				}

				text += ")";
			}

			// Remote tracks also get their source appended
			if (item.isShareable())
			{
				if (text.length() > 0)
					text += " ";

				text += item.uri;
			}
		}
		else
		{
			String source = item.uri;
			if (source != null && source.length() > 0)
				text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Handles the control-bar buttons. Every action is sent to the service as an Intent naming the
	 * service class explicitly. Shuffle and repeat work even without a service, because they only
	 * update playlists, icons and preferences.
	 */
	public void onClick(View view)
	{
		if (view == null)
			return;

		switch (view.getId())
		{
			// Hands the UI playlist to the service and starts it at the playlist's current index,
			// or 0 when there is no playlist; PLAYER_TYPE 0 is sent with every play request in
			// this class.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playlistIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", index);
					intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// When the service is playing this playlist, the service skips. Otherwise only the
			// local cursor moves and the list is redrawn to show the new position, without
			// starting playback.
			case R.id.prev:
				if (isServicePlaylistCurrent())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.previous();

						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isServicePlaylistCurrent())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on, so the
			// click switches it to SEQUENTIAL.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * Builds the long-press menu for one track. The group id selects the action handled in
	 * onContextItemSelected, and the item id carries the track index. Nothing is added for an
	 * invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(index))
		{
			AudioItem item = currentPlaylist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Track info (group 6) is offered only when the item exists; a null item instead
				// gets the generic header.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled)
			{
				// The ringtone entry also needs telephony, so it is hidden when the phone type is
				// PHONE_TYPE_NONE.
				if (hasTelephony())
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio616649_activity_title);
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

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Return from the write-settings screen. If the grant is now present, the flow continues to
	 * the storage permission step with the saved type and track. If not, the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int result, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrack != -1)
					requestStoragePermission(pendingType, pendingTrack);
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed()
	{
		// Go back to the main content view
		super.onBackPressed();
	}

	/**
	 * Sets up the layout, the controls and the list, restores saved dialog and status state, then
	 * starts producing a playlist. An expandable playlist is loaded asynchronously through the
	 * playlist manager, and a fixed one is built at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar
		setToolbarTitle(R.string.Audio616649_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; setInflatedId(NO_ID) leaves the inflated
		// view without a replacement id, and if inflation yields nothing the stub is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Configure the list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The id is looked up only once; it stays fixed while this instance lives.
		if (contentId == -1)
			contentId = ContentHelper.getContentId(this);

		// Get the dialog/task state
		boolean restoredTrackInfoTaskAvailable = false;
		boolean restoredTrackInfoShowing = false;
		// The keys read here must match those written in onSaveInstanceState. The restored flags
		// tell the playlist load whether a track info fetch or dialog was in progress.
		if (savedInstanceState != null)
		{
			// Restore dialog states
			restoredTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfoShowing;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoredTrackInfoTaskAvailable = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore optional status properties
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the (new) intent
		Intent intent = getIntent();
		// The auto-play extra is honoured only on a fresh launch, so recreating the activity (for
		// example on rotation) does not restart the track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load the playlist

		playFirstOnLoad = false;

		// If we have no playlist manager expanding/saving, we need to initialize our own
		if (Audio616649_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// When no playlist manager work is running, this instance has to start it. An
			// expandable list is loaded from the saved file, and the refresh menu item is enabled.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio616649_track_types, R.array.Audio616649_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load the playlist
				long maxAgeMillisecs = (restoredTrackInfoShowing || restoredTrackInfoTaskAvailable ? 0 : MAX_PLAYLIST_AGE_MILLISECS);
				// A restored dialog or pending fetch passes a max age of 0 instead of 24 h. The
				// result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				startPlaylistLoad(maxAgeMillisecs);
			}
			else
			{
				// Expand the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A fixed playlist is built synchronously under the same playlist id used by
				// expandPlaylist, with the saved shuffle and repeat modes, and is shown right
				// away.
				expander.playlistId = "Audio616649/playlist_6";
				expander = expander.fromResources(
						this,
						R.array.Audio616649_track_files,
						R.array.Audio616649_track_titles,
						R.array.Audio616649_track_descriptions,
						R.array.Audio616649_track_types);
				expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				currentPlaylist = expander.build();

				refreshList();
			}
		}
		else
		{
			// Don't overwrite earlier settings
			if (savedInstanceState == null)
			{
				// The manager is already busy. The menu flags are recomputed only on a fresh start
				// so that restored values are kept, and the spinner shows if an expansion is under
				// way.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio616649_track_types, R.array.Audio616649_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If we're expanding the playlist, show the spinner
			if (Audio616649_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Set up the activity to control the streaming audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		// The rotation is read once, at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply theme colors
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);
	}

	/**
	 * Creates the two dialogs on first use. Later showDialog calls reuse them until removeDialog
	 * discards them, and onPrepareDialog fills them each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			// The progress dialog can be cancelled. Cancelling it cancels the running task and
			// clears the pending item, so neither the spinner nor a late result reappears.
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog gettingDialog = new ProgressDialog(this);
				dialog = gettingDialog;
				gettingDialog.setMessage(getString(R.string.getting_track_info));
				gettingDialog.setIndeterminate(true);
				gettingDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								// Make sure the task and dialog don't show up again
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						}
					});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the menu. The share action is pinned or removed according to shareInMenu. The
	 * refresh item is kept only when refreshNeeded, and its reference is stored so the spinner can
	 * be started or stopped.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Always show the share action
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before this menu item existed.
			if (refreshSpinning)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any metadata task and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		// Release state that is no longer needed
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Make sure detached service can be garbage collected
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that set handled return true. Any other item, including the two shuffle options (which
	 * still change the mode), is passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				Intent sendIntent = null;
				String text = "";

				// While the service has a track, the share text is its now-playing text (unless it
				// is the no_track string) plus the uri of a shareable item. Otherwise the text is
				// built from the UI playlist's current item.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false)
						text = getString(R.string.listening_to, trackTitle);

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isShareable())
					{
						if (text.length() > 0)
							text += " ";

						text += playingItem.uri;
					}
				}
				else
				{
					if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = currentPlaylist.getCurrentItem();
						text = buildTrackText(currentItem);
					}
				}

				// An empty text falls back to "listening to" plus the content label.
				if (text.length() == 0)
					text = getString(R.string.listening_to, ContentHelper.getContentLabel(this, contentId));

				sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);

				if (sendIntent != null)
					startActivity(sendIntent);

				handled = true;
				break;
			}

			// Saves the scroll position, then asks the manager to rebuild the playlist from the
			// resources.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Each repeat option is ignored while no playlist is loaded, and falls through to
			// super in that case.
			case R.id.repeat_mode_off:
				// Don't allow setting if the playlist is loading
				if (currentPlaylist == null)
					break;

				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;

			case R.id.repeat_mode_single:
				// Don't allow setting if the playlist is loading
				if (currentPlaylist == null)
					break;

				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Don't allow setting if the playlist is loading
				if (currentPlaylist == null)
					break;

				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
		}

		if (handled)
			return true;

		// Next chain to parent
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The item id carries the track index and the group id selects the action, matching the way
	 * onCreateContextMenu builds the menu. Groups 1-3 set the track as a system sound, and on
	 * API 23 and later they first need the write-settings grant. 4 shares, 6 shows track info, 11
	 * downloads and then plays, 12 downloads, 13 cancels a download, 14/15 play, 16 pauses, 17
	 * stops, 18 rewinds, 19 deletes the cached file. Any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track index, so the item is left to the superclass.
		int itemIndex = item.getItemId();

		// If we can't handle this, pass on to next handler
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		Intent intent;

		switch (item.getGroupId())
		{
			// On API 23 and later, the write-settings grant is needed first. After it, each of
			// groups 1–3 moves to the storage permission step, with the group number becoming the
			// sound type.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(1, itemIndex);
					else
						requestWriteSettingsPermission(1, itemIndex);
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(2, itemIndex);
					else
						requestWriteSettingsPermission(2, itemIndex);
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(3, itemIndex);
					else
						requestWriteSettingsPermission(3, itemIndex);
				}
				break;

			// Shares one selected track as plain text using buildTrackText; a missing playlist or
			// item shows an error toast instead.
			case 4:
				if (shareEnabled)
				{
					intent = null;
					String text = "";

					// If we have a current playlist
					if (currentPlaylist != null)
					{
						// Get the selected item
						AudioItem audioItem = currentPlaylist.getItem(itemIndex);
						if (audioItem != null)
						{
							text = buildTrackText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, ContentHelper.getContentLabel(this, contentId));

							// Start sharing activity
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					// If everything got setup correctly, share it
					if (intent != null)
						startActivity(intent);
				}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
			// for pendingTrackInfoItem.
			case 6:
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;

			// Downloads the track and plays it when the download finishes. Live streams and
			// non-cacheable items are skipped.
			case 11:
				// If we have a current playlist
				if (currentPlaylist != null)
				{
					// Get the selected item
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
					{
						int id = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = audioItem.title;

						// Intent that plays the track once it has been cached
						Intent playIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio616649_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TITLE", title);
						Intent loadIntent = Audio616649_PlaylistManager.createLoadIntent(this, "Audio616649_playlist.json");
						// A fresh IdGenerator request code per PendingIntent matters. With flags
						// 0, getService returns the existing PendingIntent for an equal intent and
						// request code, so reusing codes could deliver an older intent's extras.
						playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent onClick = PendingIntent.getService(
							this,
							id,
							playIntent,
							0);

						if (onClick != null)
						{
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent with the same uri and autoplay PendingIntent starts the
							// service.
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(audioItem.uri, false, true, onClick);
							}
							else
							{
								// Create an intent for the AudioCacheService!
								Intent downloadIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT", onClick);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Queues a download without autoplay, directly or by intent, with the same cacheable
			// and non-live checks as group 11.
			case 12:
				// If we have a current playlist
				if (currentPlaylist != null)
				{
					// Get the selected item
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
					{
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(audioItem.uri);
						}
						else
						{
							// Create an intent for the AudioCacheService!
							Intent cacheIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Cancelling works only through a bound cache service; without one this does nothing.
			case 13:
				if (currentPlaylist != null && audioCacheService != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause, stop and rewind act only when the chosen row is the service's current track
			// in the same playlist; for any other row they do nothing.
			case 16:
				// If the audio service isn't active, ignore this command
				if (audioService == null)
					break;

				// If the selected item is the current one...
				if (currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				// If the audio service isn't active, ignore this command
				if (audioService == null)
					break;

				// If the selected item is the current one...
				if (currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Rewinding the current track seeks the service to 0. For any track, when the cache
			// service is bound, it sets the cache service's item index for that track's key to 0,
			// then redraws the list.
			case 18:
			{
				// If the audio service isn't active, ignore this command
				if (audioService == null)
					break;

				boolean doRefresh = false;
				if (currentPlaylist != null)
				{
					// If the selected item is the current one...
					if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setItemIndex(currentPlaylist.getItemKey(itemIndex), 0);

						doRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemIndex(currentPlaylist.getItemKey(itemIndex), 0);

						doRefresh = true;
					}

					if (doRefresh)
					{
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Deletes the track's cached file through the bound cache service, or by starting the
			// service with a DELETE intent.
			case 19:
			{
				// If we have a current playlist
				if (currentPlaylist != null)
				{
					// Get the selected item
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							// Create an intent for the AudioCacheService!
							Intent deleteIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Stores the list position each time the activity leaves the foreground and clears
	 * configChanging.
	 */
	@Override
	public void onPause()
	{
		//
		// Called when the system is about to start resuming another activity.
		//
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	/**
	 * Fills the dialogs before each showing. TRACK_INFO shows each field with its heading and
	 * divider only when non-empty. GETTING_TRACK_INFO starts the fetch that suits the pending
	 * item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				// Fields are filled only while showingTrackInfo is set and the dialog view exists;
				// an empty title shows the track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted because the ScrollView has not laid out its new
							// text yet; scrolling at once would be clamped to the old content
							// height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					// Live streams get server metadata through a Downloader unless
					// isDifferentFromLastBad returns false for the uri; then the dialog opens at
					// once with an empty result, and showTrackInfo shows only the item's own title
					// and description.
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastBad(item.uri))
						{
							pendingTrackInfoItem = item;

							// Get the ShoutCast channel info in a separate thread
							Downloader task = new Downloader(new Audio616649_MetadataResultListener(this, item));
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;

						TrackInfoListener callback = new Audio616649_TrackInfoDialogListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								// Get the track's folder if necessary
								String assetPath = item.uri;
								String episodeFolder = currentPlaylist != null ? currentPlaylist.folder : null;
								if (episodeFolder != null && "".equals(episodeFolder) == false)
									assetPath = episodeFolder + "/" + assetPath;

								task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// If the asset can't be opened, the state is cleared. Dialog
								// removal and the error toast are posted so they run after the
								// current prepare/show pass finishes.
								e.printStackTrace();

								// Handle the case where we couldn't read the file from assets
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (uiHandler != null)
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
											Toast.makeText(Audio616649.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
							}
						}
						else
						{
							// Other items are handed to ChannelInfoTask with the same dialog
							// listener as assets.
							ChannelInfoTask task = new ChannelInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the spinner is removed
					// and an error is shown, again posted to run after this pass.
					if (uiHandler != null)
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
								Toast.makeText(Audio616649.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

						});
				}
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu shuffleSubmenu = menuItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem option = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (option != null)
					option.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu repeatSubmenu = menuItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selected = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						selected = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						selected = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selected = R.id.repeat_mode_all;
						break;
				}

				MenuItem option = repeatSubmenu.findItem(selected);
				if (option != null)
					option.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1–3 are the sound types passed to requestPermissions, so a grant maps straight
	 * to the matching RingtoneManager type for pendingTrack. A denial, or an empty result when
	 * cancelled, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If canceled, grantResults is empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission Granted
					setTrackAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If canceled, grantResults is empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission Granted
					setTrackAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If canceled, grantResults is empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission Granted
					setTrackAs(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes handled by super.
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * When returning to an expandable playlist, the manager's saved status decides the next step.
	 * EXPANDED triggers a fresh expansion, SAVED reloads the file with the normal 24-hour age
	 * limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio616649_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		//
		// Called when the activity will start interacting with the user.
		//
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, track info and status state under the keys onCreate reads back. The
	 * pending item is written only when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		// Save whether we are showing the track information dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Read current scroll state so we can restore it later
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track information
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save optional status properties
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio and cache services, and registers the three receivers
	 * for local broadcasts. It then refreshes the controls with whatever state is already known.
	 */
	@Override
	public void onStart()
	{
		//
		// Called when the activity is becoming visible to the user.
		//
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE starts the service if it is not running. serviceBinding
		// blocks a second bind until onStop resets it.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;

			// Bind (possibly start, if not running) the audio service
			Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Create a new filter for the supported intent actions and categories
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Create a new filter for the supported intent actions and categories
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Receive the playlist manager events
		if (playlistReceiver == null)
		{
			// Create a new filter for the supported intent actions and categories
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Update UI
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, stops blinking, unbinds both services and unregisters the receivers. onStart
	 * redoes all of this, so the pairs stay balanced.
	 */
	@Override
	public void onStop()
	{
		//
		// Called when the activity is no longer visible to the user.
		//
		super.onStop();

		if (playlistExpandable && Audio616649_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylistFile();

		// Cancel the cache sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		stopBlink();
		// Unbinding also covers a bind still in progress, since bindService was already called
		// then.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release class variables
		trackTitleView = null;
		// Clears cached views and collapses any refresh spinner, so the next start looks the views
		// up again.
		seekBar = null;

		// Make sure we don't have a spinning action
		hideRefreshSpinner();
	}

	/**
	 * Applies the palette taken from the toolbar image. -1 for vibrantColor leaves the controls
	 * background unchanged, and bodyColor is passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int bodyColor)
	{
		if (vibrantColor != -1)
		{
			controlsColor = vibrantColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsColor);
		}

		applyThemeColors(bodyColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; in this class it is only called
	 * with the three sound types from requestStoragePermission and onRequestPermissionsResult.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Recolours the control icons and time texts. bodyColor -1 means use the toolbar theme's
	 * colour, and any other value is used as is. inactiveColor is the theme's tint of activeColor,
	 * or equal to it when the theme can't be resolved.
	 */
	private void applyThemeColors(int bodyColor)
	{
		if (bodyColor == -1)
		{
			// Set default light/dark colors
			int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, toolbarTheme));
		}
		else
		{
			activeColor = bodyColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.tint(ThemeUtils.themeFor(this, toolbarTheme), activeColor);

		// Paint the vector icons with the new theme colors
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
	 * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shows until
	 * then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616649_PlaylistManager.class);

		// Configure the playlist using the playlist expander helper
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio616649/playlist_6";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager receives a fresh template with the playlist id, the load policy and the
		// saved modes before the intent is sent.
		Audio616649_PlaylistManager.setCurrentPlaylist(expander.build());

		// Store the resource IDs in extras
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616649_track_files);
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616649_track_titles);
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616649_track_descriptions);
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616649_track_types);

		// Store the filename and policy in extras
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616649_playlist.json");
		// The same file name is used by startPlaylistLoad and savePlaylistFile, so an expansion
		// overwrites the file a later load reads.
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start expanding the playlist
		startService(expandIntent);

		// Show the spinner while expanding
		showRefreshSpinner();
	}

	/**
	 * Attaches the playlist to the adapter, creating the adapter on first use, and restores the
	 * scroll position. It then plays autoPlayTrack, or track 0 when playFirstOnLoad is set, but
	 * only if the service is stopped, or paused on a different playlist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio616649));
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(currentPlaylist);
		}

		restoreListPosition();

		boolean serviceMatchesPlaylist;
		if (currentPlaylist != null && audioService != null)
		{
			// An auto-play request is consumed even when nothing plays, so it fires at most once.
			if (autoPlayTrack >= 0)
			{
				// If the playlist in the service is different from this one, then play it
				serviceMatchesPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && serviceMatchesPlaylist == false))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (playFirstOnLoad)
			{
				// If the playlist in the service is different from this one, then play it from the first track
				serviceMatchesPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && serviceMatchesPlaylist == false))
					playTrack(0);
			}
			else
				return;

			// Mark the first playback attempt done
			playFirstOnLoad = false;
		}
	}

	/**
	 * The view is looked up on first use; a missing view just skips the update.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is updated even when the view isn't found, so the saved state keeps the last
	 * title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Rebuilds the controls from the service. When the service plays this playlist, the seek bar
	 * is enabled and synced and a 1-second progress poll starts if playing. Otherwise the controls
	 * are reset to "0:00" and the no_track text.
	 */
	private void updateNowPlaying()
	{
		// Update the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isServicePlaylistCurrent())
		{
			seekBar.setEnabled(true);
			// The title is replaced only when none is shown or it is the no_track string. This
			// keeps text such as an error message set by a broadcast.
			if (audioService.hasTrack() == false)
			{
				// Not playing; initialize seek bar
				seekBar.setProgress(0);
			}
			else
			{
				// Busy playing; get the information and update the UI
				seekBar.setMax(audioService.getDuration());

				// Update now playing string if it has been overwritten
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				// Initialize seek bar position
				int currentSeekPosition = audioService.getCurrentPosition();
				String currentTimeText;
				// The service reports -1 for an unknown position or duration; both are shown as
				// "0:00", with the seek bar at 0.
				if (currentSeekPosition != -1)
				{
					seekBar.setProgress(currentSeekPosition);
					currentTimeText = TimeFormatter.format(currentSeekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					currentTimeText = "0:00";
				}
				setCurrentTimeText(currentTimeText);

				int maxSeekPosition = audioService.getDuration();
				String maxSeekString = maxSeekPosition != -1 ? TimeFormatter.format(maxSeekPosition) : "0:00";
				setTotalTimeText(maxSeekString);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}

			// Set the change listener
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					// Only user drags seek, and only while the service plays this playlist. The
					// time text follows the thumb either way.
					@Override
					public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isServicePlaylistCurrent())
								audioService.seekTo(progress);
							String currentTimeText = TimeFormatter.format(progress);
							setCurrentTimeText(currentTimeText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// With no matching service playlist, the list is redrawn too, so no row stays marked
			// as playing.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
			if (recyclerAdapter != null)
				recyclerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows pause instead of play only when the service is playing this playlist. For example,
	 * playing=true for another playlist still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean currentPlaylistPlaying = playing && isServicePlaylistCurrent();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (currentPlaylistPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (currentPlaylistPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Stops blinking the position text and leaves it visible
	private void stopBlink()
	{
		// Only acts once the time view has been looked up; it stops the timer and leaves the text
		// visible.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shuffle on keeps the current drawable and uses activeColor; every other mode resets the
	 * drawable and uses inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					color = inactiveColor;
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					color = inactiveColor;
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable. The final SRC_IN filter with active or inactive colour decides the shown tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					color = inactiveColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					color = activeColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case ALL_TRACKS:
					color = activeColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;

				default:
					color = inactiveColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Applies a shuffle mode to the UI playlist and the service's playlist, updates the icon and
	 * stores the mode under "PLAYLIST_MODE", which getShuffleMode reads back. A non-empty message
	 * is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String mesage)
	{
		// Update the shuffle mode in the current playlist if there is one (for future playlists)
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;

			// If the mode is shuffle, re-order the playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		// Update the shuffle mode in the service/playlist (again, for future playlists)
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		// The service's list is shuffled separately only when it does not match the UI playlist; a
		// matching one is not shuffled a second time here.
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;

			// If the mode is shuffle, re-order the playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? serviceList.matches(currentPlaylist) == false : true))
				serviceList.shuffle();
		}

		// Update the shuffle image in the UI
		updateShuffleIcon(shuffleMode);

		// Update the preferred playlist shuffle mode
		SharedPreferences prefs = getPrefs();
		// commit() writes synchronously, so the new mode is on disk before any later read.
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}

		// Provide feedback
		if (mesage != null && mesage.length() > 0)
			showToast(mesage);
	}

	/**
	 * Sets the repeat mode on the service and the UI playlist, updates the icon and stores the
	 * mode under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Update the repeat mode in the service (if there is one)
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// If there is a current playlist loaded in the UI
		if (currentPlaylist != null)
		{
			// Set the repeat mode of that playlist
			currentPlaylist.repeatMode = repeatMode;
		}

		// Update the repeat image in the UI
		updateRepeatIcon(repeatMode);

		// Update the preferred playlist repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}

		// Provide feedback
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Ignores empty messages; otherwise shows them on the shared toast.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button argument;
	 * the cancel listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Null counts as not different. Otherwise the value is compared with lastBadHtml by equals.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		if (html == null)
			return false;
		return !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file at the
	 * service's path for it exists.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Called with a metadata result. It clears the task state, then on the UI thread swaps the
	 * progress dialog for the info dialog. A stream result adds the song title and listener and
	 * bitrate lines, while a null or empty result shows only the item's title and description.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null)
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

					// If we're processing shoutcast data...
					String title = null;
					String description = null;
					// DownloadResult.empty() is compared by identity, so only that shared instance
					// counts as empty.
					if (result != null && result != DownloadResult.empty())
					{
						String newline = System.getProperty("line.separator");

						// Get the now playing text from the stream metadata
						String nowPlaying;
						// With a song title, the shown title becomes item title, a blank line,
						// then the song: "Radio X" and "Hit" give "Radio X\n\nHit".
						if (result.getSongTitle().length() > 0)
							nowPlaying = item.title + newline + newline + result.getSongTitle();
						else
							nowPlaying = item.title;

						// Build the description to display in the dialog
						String online = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						description =
							online + newline +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
							getString(R.string.metadata_bitrate, result.bitrate);

						title = nowPlaying;
					}
					else
					{
						title = item.title;
						description = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isDifferentFromLastBad(item.uri);
				}

			});
	}

	/**
	 * True only when both the service and a UI playlist exist and the service holds the same
	 * playlist per isSameAs. Most controls and all service broadcasts depend on this.
	 */
	private boolean isServicePlaylistCurrent()
	{
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Private preferences holding the shuffle and repeat choices.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.brilenor.lawasklasikoffline.dangdut.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf never returns null, so this gives null only when no preferences object is
	 * available; a stored name that is not a constant would throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String prefShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(prefShuffleMode);
		}

		return shuffleMode;
	}

	/**
	 * The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
	 * when getSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String prefRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(prefRepeatMode);
		}

		return repeatMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Scrolls to the first row saved under "listIndex", defaulting to 0. The activity-level
	 * preferences file is used, not getPrefs.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row; -1 (no such row) is stored as 0. The playlist's playback
	 * state and current track are saved alongside it.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", listIndex);

					// Also save the current playlist state
					if (currentPlaylist != null)
					{
						e.putString("playerState", currentPlaylist.playbackState.name());
						e.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Below API 23 (M), writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	/**
	 * A phone type other than PHONE_TYPE_NONE counts as telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasFeature = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasFeature = true;
		return hasFeature;
	}

	/**
	 * Records the pending request and asks the user before opening the system write-settings
	 * screen for this package; onActivityResult continues the flow. Any answer but OK clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int position)
	{
		pendingType = type;
		pendingTrack = position;

		// Prompt user for permission
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							String packageName = "com.brilenor.lawasklasikoffline.dangdut";
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + packageName));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingTrack = -1;
							break;

						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			});
	}

	/**
	 * Sets the sound type and track once WRITE_EXTERNAL_STORAGE is held. Otherwise it requests the
	 * permission, with a rationale dialog first when the system advises one, using the sound type
	 * (1–3) as request code for onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int type, int position)
	{
		pendingType = type;
		pendingTrack = position;

		// Both request paths return early and keep the pending values, because
		// onRequestPermissionsResult reads pendingTrack when the answer arrives.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If we should provide a rationale to the user for the request
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Prompt user for permission
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Request permission
									ActivityCompat.requestPermissions(Audio616649.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingTrack = -1;
									break;

								default:
									pendingType = -1;
									pendingTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Permission already granted
		switch (type)
		{
			// With permission already held, the sound type maps straight to its RingtoneManager
			// type and the pending request is cleared at once.
			case 1:
				setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAs(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, rejecting one older than
	 * maxAgeMillisecs. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		// Ask the playlist manager to load the saved playlist
		Intent playlistIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.action.LOAD", null, this, Audio616649_PlaylistManager.class);
		playlistIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616649_playlist.json");
		playlistIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(playlistIntent);
	}

	/**
	 * Checks external storage, a playlist, a valid index, a non-live track, and telephony for
	 * ringtones, each failure with its own toast. It then hands the item, the playlist folder and
	 * the type to SetRingtoneService, which works asynchronously.
	 */
	private void setTrackAs(final int position, int type)
	{
		// If there is external storage...
		if (isStorageMounted())
		{
			// If we have no current playlist
			if (currentPlaylist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// Get the selected item
			AudioItem item = null;
			if (currentPlaylist.isValidIndex(position))
			{
				item = currentPlaylist.getItem(position);
			}

			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			// Don't allow live streams to be set as alarm, notification or ringtone
			if (item.type.isLiveStream())
			{
				Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
				return;
			}

			// Don't allow setting the ringtone on devices without telephony
			if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}

			// Start the intent to set the ringtone (asynchronous)
			Intent intentAsync = new Intent(this, SetRingtoneService.class);
			// The playlist folder is sent as well, so the service can locate tracks stored in a
			// subfolder.
			intentAsync.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_ITEM", item);
			intentAsync.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
			intentAsync.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intentAsync);
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist cursor and reads the item through the adapter; nothing plays when no item
	 * is found. The service gets the playlist, then a play intent for the index. It is bound if
	 * needed, and the controls refresh only when it is already bound.
	 */
	private void playTrack(int index)
	{
		// Get the selected item
		AudioItem item = null;
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);

		if (item == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);

			// Service is active, start playing (specify the intent class to avoid intent "explosion")
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", index);
			startService(intent);

			// Reset the cached title view
			trackTitleView = null;

			// If the service isn't bound, bind it (or start it if necessary)
			if (serviceBound == false)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	// Copies the service's playback position into a compatible playlist and hands it to the service
	private void mergeServicePlaylist(Playlist playlist)
	{
		// Keeps the service's position when the manager delivers a new playlist object for the
		// same list. A service playlist that isEqualTo the UI list is replaced directly, and one
		// for a different list (not isSameAs) leaves the service untouched.
		if (audioService == null || playlist == null)
			return;

		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
		{
			if (audioPlaylist.isEqualTo(currentPlaylist) == false)
			{
				if (audioPlaylist.isSameAs(playlist) == false)
					return;

				// The service's index is trusted only if its item matches the service's current
				// item. Otherwise the item is searched in the new playlist by object, then by uri;
				// -1 leaves the new playlist's index as it is.
				int currentPlaylistIndex = audioPlaylist.getCurrentIndex();

				// If the service playlist doesn't have a current index, or it does
				// but it doesn't match the current audio item
				if (currentPlaylistIndex == -1 || AudioItem.matches(audioPlaylist.getItem(currentPlaylistIndex), audioService.getCurrentItem()) == false)
				{
					// Attempt to find the current track by item object
					AudioItem audioServiceItem = audioService.getCurrentItem();
					if (audioServiceItem != null)
					{
						currentPlaylistIndex = playlist.indexOf(audioServiceItem);
						if (currentPlaylistIndex == -1)
							currentPlaylistIndex = playlist.indexOf(audioServiceItem.uri);
					}
					else
						currentPlaylistIndex = -1;
				}

				// If we found the correct current track in the new playlist
				if (playlist.isValidIndex(currentPlaylistIndex))
					playlist.setCurrentIndex(currentPlaylistIndex);
			}
			// The playback state is copied so the adapter can mark the playing row.
			playlist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(playlist);
		audioService.playlistIndex = 0;
	}

	/**
	 * On connect, syncs the controls and starts the pause blink. The UI and the service are then
	 * made to share one playlist, and any pending auto-play request is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).reference.get();
			serviceBound = true;

			// Update the now playing info
			updateNowPlaying();

			if (audioService != null && isServicePlaylistCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				// If in a paused state, start blinking the track position text
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Make sure the audio service is using the current playlist state if possible
			if (currentPlaylist != null && audioService != null)
			{
				// If the service already holds this list (isSameAs), the UI adopts the service's
				// object so both see the same cursor. An empty or missing service list is seeded
				// with the UI playlist, and a different non-empty list is left alone.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (currentPlaylist.isSameAs(audioPlaylist))
					{
						// Use the service's copy of the playlist
						currentPlaylist = audioPlaylist;
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// Initialize the playlist in the service
					audioService.setPlaylist(currentPlaylist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Request playback if necessary
				if (autoPlayTrack >= 0)
				{
					// Both auto-play flags are cleared after playing, so refreshList will not play
					// again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Each run flips the position text between visible and invisible; starting and stopping are
	 * done elsewhere, based on the pause state.
	 */
	private DelayedRunnable blinkTimer = new DelayedRunnable(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					int visibility;
					if (blinkVisible)
						visibility = View.VISIBLE;
					else
						visibility = View.INVISIBLE;
					currentTimeView.setVisibility(visibility);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service position and reschedules itself every 1000 ms only while playing, so the
	 * loop ends by itself on pause or stop. A -1 position shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				// Get the current position
				int currentSeekPosition = audioService.getCurrentPosition();
				if (currentSeekPosition != -1)
				{
					// Update the seek bar and text
					seekBar.setProgress(currentSeekPosition);

					String currentTimeText = TimeFormatter.format(currentSeekPosition);
					setCurrentTimeText(currentTimeText);
				}
				else
				{
					seekBar.setProgress(currentSeekPosition);
					setCurrentTimeText("0:00");
				}

				// Before posting update, check that we are playing media
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Hands the current playlist to the manager through its static slot, then asks it to write the
	 * JSON file under the name that loads use.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.action.SAVE", null, this, Audio616649_PlaylistManager.class);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616649_playlist.json");
		Audio616649_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Broadcast receiver for changes to the playlist manager events (loaded, not loaded, etc.)
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to the playlist manager's results. A loaded or expanded playlist becomes the
		 * current one, with saved modes applied, the service merged, the list refreshed and the
		 * spinner managed. A missing file triggers expansion, and an expansion error stops the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before currentPlaylist is replaced, so it compares the service with the
				// old playlist; a service without a playlist counts as matching.
				final boolean serviceMatchesPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio616649_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// Use the loaded playlist
					currentPlaylist = loadedPlaylist;
					// Saved preferences override the modes stored in the loaded file.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Merge the current state with the service playlist
					mergeServicePlaylist(currentPlaylist);

					// Refresh the list
					refreshList();

					// Update the shuffle and repeat UI icons
					updateModeIcons();

					// Save the playlist file
					savePlaylistFile();

					// If the service/playlist matched, hand the playlist to the service
					if (serviceMatchesPlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playlistIndex = 0;
					}

					// Update UI
					updateNowPlaying();

					if (audioService != null && isServicePlaylistCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// If in a paused state, start blinking the track position text
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except the manager already saved the result
				// (SAVE_AFTER_EXPANDING), and the spinner stops whether or not a playlist arrived.
				final boolean serviceMatchesPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist statePlaylist = Audio616649_PlaylistManager.getCurrentPlaylist();

				if (statePlaylist != null)
				{
					// Use the new playlist
					currentPlaylist = statePlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Merge the current state with the service playlist
					mergeServicePlaylist(currentPlaylist);

					// Refresh the list
					refreshList();

					// Update the shuffle and repeat UI icons
					updateModeIcons();

					// If the service/playlist matched, hand the playlist to the service
					if (serviceMatchesPlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playlistIndex = 0;
					}
				}

				hideRefreshSpinner();
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the error
				String statusString = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives SetRingtoneService's success and error broadcasts; neither branch changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Success
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR".equals(action))
			{
				// Error
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this
	 * playlist; events for other playlists are dropped before the action is read.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore events when the service isn't playing this playlist
			if (isServicePlaylistCurrent() == false)
				return;

			// Update the UI accordingly
			if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.STATE");
				intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
				// The STATE extra must be an AudioService.PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// While preparing, the title is shown and the pause button appears before
					// audio starts, with position reset to 0.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// On stop, the title is blanked unless it already reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// On pause, the play button returns and the position text starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					default:
						break;
				}

				// Each state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0.
					int seekPos = intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.SEEK_POSITION", 0);

					// Update the seek bar and text
					seekBar.setProgress(seekPos);

					// Set the time text
					String currentTimeText = TimeFormatter.format(seekPos);
					setCurrentTimeText(currentTimeText);
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track string. While the service is stopped, any other
				// text is blanked unless the title already reads no_track.
				String nowPlaying = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				{
					// Clear the title while stopped unless it already shows "no track"
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE");
				if (errorString != null)
					setTrackTitle(errorString);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise refreshSpinning stays
	 * set so onCreateOptionsMenu starts the spinner later.
	 */
	private void showRefreshSpinner()
	{
		boolean spinnerPending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			spinnerPending = false;
		}
		else
			spinnerPending = true;

		// Remember to show the spinner once the menu item exists
		refreshSpinning = spinnerPending;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the pending flag.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Reconciles the cache service's entries with the playlist in the background and returns a
	 * Boolean saying whether any entry changed. onPostExecute then redraws the list, unless the
	 * task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute(); the task reads the activity's playlist and both
		 * services through it.
		 */
		Audio616649 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			Playlist playlist = activity.currentPlaylist;
			boolean dataChanged = false;

			// If we have a playlist and audio cache service with which to work...
			if (playlist != null && activity.audioCacheService != null)
			{
				// storageAvailable holds ConnectivityUtil.isWifi(), and a cached file counts as
				// present only when it is true.
				boolean storageAvailable = ConnectivityUtil.isWifi();
				boolean isOnline = ConnectivityUtil.isOnline();

				if (activity.audioService != null)
				{
					// With the audio service bound, the active item is the service's current one
					// if it plays this playlist. Otherwise AudioItem.empty() is used.
					boolean containsActiveTrack = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem = containsActiveTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// For each track in the playlist...
					for (int i = 0, count = activity.currentPlaylist.size(); i < count && isCancelled() == false; i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null)
							continue;

						String source = item.uri;

						// Determine if the item is the active track
						boolean isActiveItem = item.matches(activeItem);

						// If the cache service has an entry for this item...
						if (activity.audioCacheService.hasItem(source))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);

							// Pinned entries lose the flag when their file is unavailable.
							// Unpinned DOWNLOADED entries are flagged when the file is present and
							// reset to NONE when it is not.
							if (cacheItem.pinned)
							{
								// ...and the file is no longer available, mark item as not downloaded
								if ((storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) == false)
								{
									activity.audioCacheService.setItemFlag(source, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(source, true);
								else
									activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);

								dataChanged = true;
							}

							// Queued downloads are resumed when online. A PLAYING or STREAMING
							// entry that is not the service's active track is set to STOPPED.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (isOnline && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Resume queued downloads
								if (item.isCacheable() && item.type.isLiveStream() == false)
									activity.audioCacheService.requestDownload(item.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (containsActiveTrack == false || isActiveItem == false))
							{
								// ...update the state to be stopped
								activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}

						// If this is the active track, mirror the service state
						if (containsActiveTrack && isActiveItem)
						{
							// The active track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change otherwise.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemState(source, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemState(source, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(source, CacheItem.CacheState.PAUSED);
							}
							else
								continue;

							dataChanged = true;
						}
					}
				}
				else
				{
					// For each track in the playlist...
					for (int i = 0, count = activity.currentPlaylist.size(); i < count && isCancelled() == false; i++)
					{
						// Without the audio service, only the file checks run; no playback states
						// or queued downloads are touched.
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null)
							continue;

						String source = item.uri;

						// If the cache service has an entry for this item...
						if (activity.audioCacheService.hasItem(source))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);

							if (cacheItem.pinned)
							{
								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									continue;

								activity.audioCacheService.setItemFlag(source, false);
							}
							else
							{
								// Unpinned entries that are not DOWNLOADED are skipped.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(source, true);
								else
									activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
							}

							dataChanged = true;
						}
					}
				}
			}
			else if (activity.currentPlaylist != null)
			{
				// The playlist is loaded but the audio cache service isn't running
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Returned boxed as a Boolean; onPostExecute unboxes it.
			return dataChanged;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the UI thread. It redraws the list only when the task was not cancelled,
			// something changed, and the activity still has its list.
			Boolean dataChanged = (Boolean)result;

			// If the task wasn't canceled and data changed, update the adapter
			if (isCancelled() == false && dataChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			}
		}
	}
}
