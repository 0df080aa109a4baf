/*
 * Shows a playlist of audio tracks in a RecyclerView with playback controls, and drives a bound
 * AudioService and AudioCacheService through intents while reading their state directly. Playlist
 * content comes from a separate playlist manager service: the activity starts load, expand or save
 * requests, gets the outcome as local broadcasts, and picks up the playlist from the manager's
 * static shared slot. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes those steps after saving the playlist. Context menu actions set a track as
 * ringtone, notification or alarm through a two-step permission chain, share it, show its info in
 * a dialog, or change its cache state. Once the cache service connects, a CacheSyncTask reconciles
 * cache flags with the playlist.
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
 * Acts as its own click listener for the playback buttons and as the PlaylistAdapter's selection
 * and context-menu listener, so list rows route back into playTrack and onCreateContextMenu.
 */
public class Audio616648 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {

	// UI references
	protected RecyclerView recyclerView;
	/**
	 * Kept in a field so saveListScroll and restoreListScroll can read and set the first visible
	 * row.
	 */
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the one
	 * Toast instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Colour for the play, pause, previous and next buttons and the title and time labels;
	 * applyThemeColors recomputes it from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Colour for the shuffle and repeat indicators in their inactive state; applyThemeColors
	 * derives it from activeColor, tinted when a toolbar theme resolves.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; it is saved in
	 * instance state, and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist position, held
	 * across the confirm dialogs, the settings screen and the permission callback; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These four flags gate both the context menu entries that are added and the handling of the
	 * matching groups in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Broadcast messaging
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set when cacheServiceConnection connects and cleared on disconnect; the receivers and the
	 * sync task check it for null before calling into the cache.
	 */
	private AudioCacheService audioCacheService;
	private AdTracker adTracker;
	/**
	 * Taken from the return value of bindService in onStart, so a bind that fails leaves it false
	 * and onStop skips the unbind.
	 */
	private boolean cacheServiceBound;

	private LocalBroadcastManager localBroadcastManager;

	// Playback controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Flipped on each blinker tick; it decides whether the next tick shows or hides the
	 * current-time label.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();

	private static boolean sFirstRun = true;

	/**
	 * Static helper consulted by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();

	// Track Info
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; saved in instance state so
	 * onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Text fields for the track-info dialog; showTrackInfo fills them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The fetch currently running for the track-info dialog; cancelled by the progress dialog's
	 * cancel and by onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched; it is saved as a parcelable so a recreated activity knows
	 * a fetch was in progress, and onPrepareDialog(3) reads it to start the right task.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Compared against an item URI by hasNewError; it is restored from and saved to instance state
	 * under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once in onCreateDialog(2) and filled in on each onPrepareDialog(2);
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Playlist
	private Playlist playlist;
	/**
	 * Whether the playlist goes through the manager's load and expand path rather than being built
	 * straight from resources; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; it is consumed and reset to
	 * -1 by whichever of onServiceConnected and refreshList first has both a playlist and the
	 * service.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Request to start track 0 once the service and playlist are ready; an explicit
	 * autoPlayTrackIndex takes precedence over it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True means the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once refreshMenuItem is found.
	 */
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;

	/**
	 * Content id looked up lazily in onCreate; the share actions use its label as fallback text.
	 */
	int stationId = -1;
	/**
	 * Set whenever bindService for the audio service has been called and not yet undone; it keeps
	 * onStart from binding twice and makes onStop unbind even before the connection completes.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * On connect, adopts or seeds the service's playlist, runs any pending auto-play and syncs the
	 * UI; on disconnect it only clears serviceBound and leaves audioService in place.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service whose get() may yield null, which is
			// why the steps below check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;

			updatePlaybackUi();

			// A service already paused on this playlist restarts the blinking time label so the
			// paused state is visible after rebinding.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// Set the activity playlist from the service's
			if (playlist != null && audioService != null) {
				// Three outcomes: an empty service gets this playlist, a service holding the same
				// playlist shares its instance with the activity, and a service on another
				// playlist is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's instance means later index and shuffle changes land
					// in one object, and the adapter is pointed at it so the rows reflect the
					// service's current track.
					playlist = servicePlaylist;
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play is consumed here as well as in refreshList; clearing both flags
				// afterwards keeps the track from being started twice.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the repeat and shuffle indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};
	/**
	 * Binds the cache service and, once connected, starts the cache sync; on disconnect it drops
	 * the service and tracker references.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;
			// switchCache and mergeAndDelete run in this order with the two data file names before
			// the sync task starts, so the sync reads the cache after both calls.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio616648_cache.dat");

			// A new task is started on each connection because the sync needs the bound cache
			// service; onStop cancels it and clears the field.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio616648.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the flag here keeps onStop from calling unbindService on a connection that
			// has already gone away.
			cacheServiceBound = false;
			// The tracker is dropped with the connection because it belongs to the service
			// instance that went away.
			adTracker = null;
			audioCacheService = null;
		}
	};

	private AudioService audioService;
	private boolean serviceBound;
	private SetRingtoneReceiver setRingtoneReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Each run flips currentTimeView between visible and invisible; the paused state starts it,
	 * and stopTitleBlink stops it and leaves the label visible.
	 */
	private DelayedRunnable titleBlinker = new DelayedRunnable(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the loop ends by itself
	 * at the first tick after playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();

				// A position of -1 means the service has none; ProgressBar clamps negative
				// progress to 0, and the label is forced to "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds a string suitable for displaying in a now-playing label
	 *
	 * @param item
	 *            The AudioItem to be formatted
	 * @return the formatted label
	 */
	private String formatTrackLabel(AudioItem item) {
		// Example: title "Song", empty album, artist "A", year "1990" gives "Song (A, 1990)"; a
		// shareable item then gets " " and its URI appended. With no title, the URI alone is used.
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parenthesised part lists only the fields present, comma-separated in album,
				// artist, year order; with none present the title stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;

					title += ")";
				}

				nowPlayingText = title;

				if (item.isShareable()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";

					nowPlayingText += item.uri;
				}
			}
			else {
				String url = item.uri;

				if (url != null && url.length() > 0)
					nowPlayingText = item.uri;
			}
		}

		// The result is always passed through the listening_to format string, including when
		// nowPlayingText is still empty.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Begins the process of setting the audio on one of the playlist items as a ringtone,
	 * notification sound, or alarm sound.
	 * Requests any necessary runtime permissions.
	 *
	 * @param requestCode the request code for the permission request
	 * @param soundType the position of the item whose sound is being set
	 */
	private void setSoundWithPermission(int requestCode, int soundType) {
		// The pair is stored first because onRequestPermissionsResult and the dialog callbacks
		// read it instead of the parameters.
		pendingRequestCode = requestCode;
		pendingPermissionType = soundType;

		// The requestCode doubles as the runtime-permission request code, so
		// onRequestPermissionsResult maps 1, 2 and 3 back to the sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// again after the user confirms.
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode, not the parameter, because the dialog
								// outlives this call.
								ActivityCompat.requestPermissions(Audio616648.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or any other button clears the pending pair so a later
								// permission result cannot act on a stale position.
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// With storage permission held, the request code picks the RingtoneManager type;
				// any other code does nothing, but the pending pair is still cleared below.
				case 1:
					setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(soundType, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Request a load of the playlist associated with this player by messaging the PlaylistManager.
	 *
	 * @param ageMillis
	 *            the age in milliseconds of an existing playlist that determines whether the
	 *            playlist can be loaded or not.
	 */
	private void startPlaylistLoad(long ageMillis) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
		// PlaylistManagerReceiver; a not-loaded answer falls back to expandPlaylist.
		Intent loadIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.action.LOAD",
				null, this, Audio616648_PlaylistManager.class);
		loadIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616648_playlist.json");
		// ageMillis is forwarded as the maximum age the manager accepts for a stored playlist;
		// onCreate passes 0 when it is restoring a track-info dialog or fetch.
		loadIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);

		startService(loadIntent);
	}

	/**
	 * Displays the track information we just got for the given track.
	 *
	 * @param item
	 *            the AudioItem we got the information for.
	 * @param metadata
	 *            the information about the track.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
		// Clearing the task and pending item first marks the fetch as finished, so
		// onSaveInstanceState stops saving it and a cancel of the progress dialog finds no task.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// The handler was created with the activity, so the posted work runs on its thread even
		// when a fetch listener calls from elsewhere.
		if (handler != null) {
			// Display the results
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// Dismisses and discards the progress dialog before the info dialog replaces
					// it.
					removeDialog(3);

					// Extract and format new metadata information that will be
					// displayed in the dialog
					String shoutcastInfo;

					// DownloadResult.empty() is compared by identity and treated the same as null
					// metadata.
					if (metadata != null && metadata != DownloadResult.empty()) {
						String newline = System.getProperty("line.separator");
						// Example: a station item titled "Radio" with song title "Tune" becomes
						// "Radio", a blank line, then "Tune"; the builder collects status,
						// listeners, peak, maximum and bitrate, one per line.
						StringBuilder metaBuilder = new StringBuilder();

						// Get the status
						Integer statusId = metadata.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						String status = getString(statusId);

						// Combine station title and stream title into a single
						// string
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Format the shoutcast metadata for the ICY stream
						metaBuilder.append(status);
						metaBuilder.append(newline);
						metaBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners));
						metaBuilder.append(newline);
						metaBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						metaBuilder.append(newline);
						metaBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						metaBuilder.append(newline);
						metaBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						shoutcastInfo = metaBuilder.toString();
					}
					else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					// Artist, album and year are cleared so onPrepareDialog hides those sections;
					// only title, stream details and description can show.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) creates the dialog on first use through onCreateDialog, then
					// onPrepareDialog copies the fields set above into it.
					showDialog(2);

					hasNewError(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator display
	 *
	 * @param shuffleMode
	 *            the active shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL shows the shuffle icon in the accent colour, and SHUFFLE keeps the current
		// drawable in the active colour; any other value resets to the accent icon and returns.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int color;

			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param shuffleMode
	 *            the new shuffle mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// Save the new playlist settings
		if (playlist != null) {
			// The activity's playlist is reordered immediately when shuffle is turned on; turning
			// it off only changes the mode field.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service's playlist matches the activity's, it is not shuffled again
				// here, and the shuffle applied to the activity's playlist above is left to cover
				// it.
				if (playlist == null || !servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle indicator
		updateShuffleIndicator(shuffleMode);

		// Save the new settings
		SharedPreferences prefs = getPrefs();

		// Persisting under PLAYLIST_MODE makes the choice win in getShuffleMode, which reads
		// preferences before the playlist or service; commit writes synchronously.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Tell the user what just happened
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Updates the repeat indicator display
	 *
	 * @param repeatMode
	 *            the active repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in the active colour.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int color;

			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param repeatMode
	 *            the new repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// The service, the activity's playlist, the indicator and the REPEAT_MODE preference are
		// updated together, so getRepeatMode sees the new value on its next read.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the repeat indicator
		updateRepeatIndicator(repeatMode);

		// Save the new settings
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Tell the user what just happened
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean hasNewError(String htmlError) {
		return (htmlError != null) && !htmlError.equals(lastBadHtml);
	}

	/**
	 * Checks whether the cache holds an existing file under the given name.
	 */
	private boolean cachedFileExists(String filename) {
		// False when the cache service is unbound or the name is null or empty, so callers in the
		// sync task treat those cases as a missing file.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this activity's playlist;
		// otherwise the play button shows.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		// Buttons are looked up lazily and cached, because this can run before onCreate has
		// assigned them.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests permission to write to Android's global system settings. See
	 * {@link #onActivityResult} for what happens next.
	 *
	 * @param requestCode
	 *            The permission request identifier
	 * @param soundType
	 *            the position of the item whose sound is being set
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {
		// First step of the chain for devices that need WRITE_SETTINGS: the pair is stored, and
		// onActivityResult resumes with setSoundWithPermission if the permission was granted.
		pendingRequestCode = requestCode;
		pendingPermissionType = soundType;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system screen for this package's write-settings permission;
					// request code 50 is matched in onActivityResult.
					Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permissionIntent.setData(Uri.parse("package:com.brilenor.lawasklasikoffline.dangdut"));
					startActivityForResult(permissionIntent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});

	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track selected
	 * when the service was playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The activity's playlist field is compared here; both callers assign the new playlist to
		// it first, so the comparison is between the service's list and the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			// A service with no playlist skips the index mapping and simply receives the new list.
			if (servicePlaylist != null) {
				// If the service holds something other than this playlist, the new list is handed
				// over only when it isSameAs the service's; otherwise the method returns and the
				// service keeps its own.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Prefers the service playlist's own index when its item there matches the one
					// playing; otherwise searches the new list for the playing item, then for its
					// URI, and ends at -1 if neither is found.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						}
						else
							index = -1;
					}

					// Example: the service is at index 3 and its item 3 matches the playing item,
					// so the new playlist is set to index 3, provided isValidIndex accepts it.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The service's playback state is copied so the adapter can mark the playing row
				// correctly in the new list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * Displays a short Toast notification
	 *
	 * @param message
	 *            the message to be displayed.
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int wallColor) {
		// -1 means no swatch colour; the toolbar theme then supplies one, and if no theme
		// resolves, activeColor keeps its previous value.
		if (wallColor == -1) {
			int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

			if (theme != 0) {
				Context themedContext = ThemeUtils.themeFor(this, theme);
				wallColor = ThemeUtils.colorOf(themedContext);
				activeColor = wallColor;
			}
		}
		else
			activeColor = wallColor;

		// The accent starts equal to the active colour and is replaced by ThemeUtils.tint of it
		// when the toolbar theme resolves.
		accentColor = activeColor;

		int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			Context themedContext = ThemeUtils.themeFor(this, theme);
			accentColor = ThemeUtils.tint(themedContext, activeColor);
		}

		// The playback buttons and time labels get the active colour, while the shuffle and repeat
		// indicators get the accent.
		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);

		if (trackTitleText != null)
			trackTitleText.setTextColor(activeColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setTextColor(activeColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setTextColor(activeColor);
	}

	/**
	 * Initiates the setting of a playlist track as a sound.
	 *
	 * @param contextId
	 *            the position of the track in the playlist.
	 * @param type
	 *            the type of sound being set (ringtone, alarm, or notification sound).
	 */
	private void setAsSound(int contextId, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid position, a non-live
		// item, and telephony for ringtones; each failure shows its own long toast.
		boolean sdCardAvailable = isExternalStorageMounted();

		if (sdCardAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(contextId) ? playlist.getItem(contextId) : null;

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Devices without telephony can still set notification and alarm sounds;
						// only the ringtone type is refused.
						boolean phoneAvailable = hasTelephony();

						// Notification and alarm sounds can still be handled if
						// telephony isn't available
						if (phoneAvailable || type != RingtoneManager.TYPE_RINGTONE) {
							// Start a service to do the heavy lifting involved
							// in setting the sound
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type, and reports through the RINGTONE_SET or ERROR
							// broadcasts registered in onStart.
							serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
						Toast
								.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
										Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Looks the label up lazily because onStop does not clear it and updatePlaybackUi may run
	 * before it was found.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The playlist index is set before the service gets the playlist, so the service sees the
	 * chosen track as current.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Needs the adapter that refreshList installs; without one the item is null and nothing is
		// played.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);

			// The service class and play action come from the bound instance, and TRACK_INDEX
			// tells it which track to start.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", index);

			startService(intent);

			// Dropping the cached title view makes updatePlaybackUi take the service's now-playing
			// text for the new track.
			titleView = null;

			// If the connection was lost, rebinding lets onServiceConnected refresh the UI;
			// otherwise the UI is refreshed at once.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Returns "audio_event"; it is the analytics category string.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = -1;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * statusText is recorded even when the title view is not found, so saved state and the
	 * no_track checks still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Expands the playlist contents by messaging the PlaylistManager and starts the refresh
	 * animation.
	 */
	private void expandPlaylist() {
		// The application context is used because the manager service outlives this activity.
		Intent expandIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio616648_PlaylistManager.class);

		// Build the playlist here in the activity and share it with the manager
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio616648/playlist_5";
		playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// The manager reads the playlist from its static shared slot, so the slot must be filled
		// before the service is started.
		Audio616648_PlaylistManager.setSharedPlaylist(playlistExpander.build());

		// Resource array ids for files, titles, descriptions and types tell the manager what to
		// expand; it saves to the same JSON file that startPlaylistLoad reads.
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616648_track_files);
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616648_track_titles);
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616648_track_descriptions);
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616648_track_types);
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616648_playlist.json");
		expandIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// stopRefreshAnimation.
		startRefreshAnimation();
	}

	/**
	 * Sets up the RecyclerView and its adapter and puts it on display. Starts any pending
	 * auto-play if the audio service is available.
	 */
	private void refreshList() {
		// Does nothing before onCreate has found the RecyclerView.
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as its listeners; later calls only
		// swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616648);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The scroll position is reapplied after the adapter changes, from the per-activity
		// preferences written by saveListScroll.
		restoreListScroll();

		// Auto-play needs both the playlist and the service; without them the flags stay set for
		// onServiceConnected to consume.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Auto-play does not interrupt the service when it is paused on this same
				// playlist. It proceeds when the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
					playTrack(autoPlayTrackIndex);

				// The index is cleared even when playback was skipped, so a later reload does not
				// start the track.
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// Same rule as above for track 0.
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while scroll position uses the
	 * per-activity getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brilenor.lawasklasikoffline.dangdut.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Gets the stored repeat mode before falling back to other options if
	 * needed.
	 *
	 * @return the saved repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode returns null only when the preferences are unavailable, because it reads
		// with a default of OFF; only then do the playlist, service and OFF fallbacks apply.
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Gets the stored shuffle mode before falling back to other options if
	 * needed.
	 *
	 * @return the saved shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Loads and returns the previously-stored repeat mode
	 *
	 * @return the repeat mode setting, or null if the preferences are unavailable
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		// valueOf needs the stored text to name a RepeatMode constant; setRepeatMode writes it
		// with name().
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return repeatMode;
	}

	/**
	 * Loads and returns the previously-stored shuffle mode setting
	 *
	 * @return the shuffle mode setting, or null if the preferences are unavailable
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return shuffleMode;
	}

	/**
	 * Restores the scroll position
	 */
	private void restoreListScroll() {
		// A missing entry scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the list scroll position to a preferences file
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
			// is stored as 0.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstItemIndex == -1)
				firstItemIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstItemIndex);

					if (playlist != null) {
						// The playlist's playback state name and current index are saved next to
						// the scroll position.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Determines whether the playlist being played by the audio service corresponds to the current
	 * activity's playlist
	 *
	 * @return true if we're playing this playlist
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds a playlist isSameAs this one, whether it is playing,
		// paused or stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Determines whether the user has granted runtime permission to write global system settings
	 *
	 * @return true if the WRITE_SETTINGS permission has been granted to this app
	 */
	private boolean canWriteSettings() {
		// Before Android M there is no runtime check for WRITE_SETTINGS, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Determines whether or not the device has telephony capabilities
	 *
	 * @return true if the device is equipped to make phone calls.
	 */
	private boolean hasTelephony() {
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Determines whether external storage is available on this device.
	 *
	 * @return true if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Starts the refresh animation.
	 */
	private void startRefreshAnimation() {
		// Start the refresh animation if the action has been created.
		// Otherwise set a flag so we can start later when the action is created
		// during an option menu build.
		if (refreshMenuItem != null) {
			// Expanding the action view is what shows the animation on the refresh item.
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() {
		// The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
		// start the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Handles the alignment of the current UI elements with the current status of the playback
	 * service.
	 */
	@SuppressWarnings("deprecation")
	private void updatePlaybackUi() {
		// Establish the state of onscreen playback controls
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The seek bar is looked up on every call because onStop sets it to null; without it
		// nothing here is updated.
		if (seekBar != null) {
			// Without a service on this playlist, the controls reset to zero times, the no_track
			// title and the play button, and the list is redrawn.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Assumes onCreate has assigned recyclerView.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				seekBar.setEnabled(true);

				// A service with no track keeps the bar enabled but at 0.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service text replaces the title only when the view was not cached, no
					// status was set, or the status is no_track, so an error message shown earlier
					// survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getCurrentPosition();

					// A position or duration of -1 from the service shows as "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();

					String totalTimeText = "0:00";

					if (totalTime != -1)
						totalTimeText = TimeFormatter.format(totalTime);

					setTotalTimeText(totalTimeText);

					// Start the seekbar progress timer if we're playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop; it stops itself when playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// The listener is set again on each call; only user drags reach it.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A drag seeks only when the service is on this playlist; otherwise only
						// the time label follows the thumb.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Saves a playlist to persistent memory
	 */
	private void savePlaylist() {
		// The manager saves whatever is in its shared slot, so the playlist is placed there before
		// the service starts.
		Intent saveIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.action.SAVE",
				null, this, Audio616648_PlaylistManager.class);
		saveIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616648_playlist.json");
		Audio616648_PlaylistManager.setSharedPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Stops the blinking of the current time display and makes it visible.
	 */
	private void stopTitleBlink() {
		// Needs currentTimeView to have been looked up already; otherwise blinking does not stop.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as an unbound row's -1, are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0)
			return;

		playTrack(position);

		String eventCategory = getEventKey();
		String eventAction = getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's id is the playlist position and its group id names the action, which
	 * onContextItemSelected switches on.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;

		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 is track info; it is offered only for a non-null item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also requires telephony, matching the check in setAsSound.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Analytics identity: the activity title and type "Audio".
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio616648_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Passes the "material" key to the static helper to decide whether the parent screen is
	 * reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// If WRITE_SETTINGS was granted, the chain continues to the storage permission
				// step with the stored pair; otherwise the pair is dropped.
				if (pendingRequestCode != -1 && pendingPermissionType != -1) {
					setSoundWithPermission(pendingRequestCode, pendingPermissionType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}

		// Other request codes and this one both reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View targetView) {
		if (targetView != null) {
			int id = targetView.getId();

			// Play hands this playlist to the service and starts its current index, or index 0
			// when there is no playlist; PLAYER_TYPE is 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);

					startService(intent);

					String eventCategory = getEventKey();
					String eventAction = getActivityTitleForAnalytics();
					return;
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop need the bound service; without it the click does nothing.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (id == R.id.prev) {
				// When the service is on this playlist, previous and next are sent to it;
				// otherwise only the local index moves and the rows are redrawn, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();

					return;
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();

					return;
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast
				// announcing the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14 to
	 * 18 control playback, and 19 deletes a cached file; the id is the playlist position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateContextMenu. -1 marks items not
		// created there.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		// The sound groups check WRITE_SETTINGS first; with it they go straight to the storage
		// permission step, and without it to the settings screen.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings())
					setSoundWithPermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					setSoundWithPermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					setSoundWithPermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						// The shared text is built from the track's own fields, not from what the
						// service is playing.
						String nowPlayingText = formatTrackLabel(audioItem);

						// Use the station title if no now-playing text was
						// returned for the current item.
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.listening_to, ContentHelper.getContentLabel(this, stationId));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					// The item is stored before showDialog(3) because onPrepareDialog(3) reads it
					// to choose and start the fetch.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case 11:
			// Download the track and play it when the download finishes
			if (playlist != null) {
				final AudioItem selectedItem = playlist.getItem(position);

				// Only cacheable items that are not live streams are downloaded.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent distinct from earlier ones,
					// which Android would otherwise treat as the same intent and reuse.
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = selectedItem.title;
					// The play intent carries the track index, player type 0, playlist id, manager
					// action prefix, an optional title, and a PendingIntent that reloads the
					// playlist file.
					final Intent playIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.PLAY", null, this, AudioService.class);

					playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null)
						playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_ID", currentPlaylist.id);

					playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio616648_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TITLE", title);

					final Intent loadIntent = Audio616648_PlaylistManager.createLoadIntent(this, "Audio616648_playlist.json");

					playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							IdGenerator.next(), loadIntent, 0));

					// The cache service fires this PendingIntent when the download completes,
					// which starts playback of the track.
					final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingIntent != null) {
						// A bound cache service gets the request directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true and the PendingIntent starts it.
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(selectedItem.uri, false, true, pendingIntent);
						}
						else {
							final Intent cacheIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}

						final String eventCategory = getEventKey();
						final String eventAction = getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Same download path without autoplay, through the bound service or a DOWNLOAD intent with
		// AUTOPLAY false.
		case 12:
			// Download the track without playing it
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);

				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						final Intent cacheIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
						cacheIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
					else
						audioCacheService.requestDownload(selectedItem.uri);
				}
			}
			break;

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);

				if (selectedItem != null)
					audioCacheService.cancelDownload(selectedItem.uri);
			}
			break;

		// Groups 14 and 15 both simply play the chosen track.
		case 14:
		case 15:
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
			break;

		// Pause, and stop below, act only when the chosen row is the current track of the playlist
		// the service is on.
		case 16:
			if (audioService != null && playlist != null) {
				boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (currentTrack) {
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null) {
				boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (currentTrack) {
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 18:
			// Restart the track from the beginning
			if (audioService != null && playlist != null) {
				// Restart seeks to 0 when the row is the playing track, and resets the cached
				// position index to 0 through setItemIndex whenever the cache service is bound.
				boolean positionReset = false;

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
						audioCacheService.setItemIndex(playlist.getItemKey(position), 0);

					positionReset = true;
				}
				else if (audioCacheService != null) {
					// For a track that is not playing, only the cached position is reset.
					audioCacheService.setItemIndex(playlist.getItemKey(position), 0);
					positionReset = true;
				}

				// The rows are redrawn only if a reset happened.
				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);

				if (selectedItem != null) {
					// Deleting uses the bound cache service or falls back to a DELETE intent for
					// the URI.
					if (audioCacheService == null) {
						final Intent cacheIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
						startService(cacheIntent);
					}
					else
						audioCacheService.deleteCachedFile(selectedItem.uri);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Handled groups report true even when their feature flag or preconditions stopped them.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The three receivers registered in onStart use this local manager, so only broadcasts
		// from within the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio616648_activity_title);

		// Initialize the music controls
		ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);

		// The music controls are inflated from a stub; if it is missing, the buttons looked up
		// below stay null and are skipped.
		if (playbackControls != null) {
			playbackControls.setLayoutResource(R.layout.music_controls);

			// NO_ID keeps the id that the inflated layout declares instead of replacing it with an
			// inflated id.
			playbackControls.setInflatedId(View.NO_ID);

			if (playbackControls.inflate() == null)
				playbackControls.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields, while the other controls are only wired to this
		// listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// Assumes the layout has a RecyclerView with this id; the setHasFixedSize call below would
		// throw otherwise.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId starts at -1, so the lookup runs once per instance.
		if (stationId == -1)
			stationId = ContentHelper.getContentId(this);

		// True when the previous instance was showing the track-info dialog or had a fetch in
		// progress; it selects a max age of 0 for the load below.
		boolean trackInfoPending;

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved item means a fetch was running; onPrepareDialog(3) restarts it for the
			// recreated dialog.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Reapplies the saved title, which also sets statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restores the deferred-animation, refresh-item and expandable flags so the menu and
			// lifecycle code behave as before recreation.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();

		// The launch extras are read only on first creation, so a recreated activity does not
		// start auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist goes through a load, and otherwise one
		// is built straight from resources and shown.
		if (!Audio616648_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio616648_track_types, R.array.Audio616648_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Loads with a max age of 86400000 ms normally, or 0 when track info was showing
				// or pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// Create a playlist that will not be expanded
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The built playlist uses the same id, load policy, stored modes and owner class
				// as expandPlaylist, so isSameAs comparisons with the service keep working.
				expander.playlistId = "Audio616648/playlist_5";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio616648_track_files, R.array.Audio616648_track_titles,
						R.array.Audio616648_track_descriptions, R.array.Audio616648_track_types);
				resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				// Set up the list adapter and scroll to the saved position
				refreshList();
			}
		}
		else {
			// Loading or expansion is already in progress
			if (savedInstanceState == null) {
				// With saved state the flags were already restored; on a fresh start they are
				// recomputed while the manager works.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio616648_track_types, R.array.Audio616648_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion gets its animation back; the result arrives through the receiver
			// registered in onStart.
			if (Audio616648_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Map the hardware volume keys to media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is loaded here and again in onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		// Save the rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The display's current rotation is stored in displayRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply proper colors to UI elements
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so recreation does not show the
							// dialog again.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and discards the dialog; when no task is running, the
			// cancel leaves the fields untouched.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced onto the toolbar with its icon when sharing is enabled, and
		// removed otherwise.
		if (showShareAction) {
			MenuItem shareMenu = menu.findItem(R.id.share);

			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for startRefreshAnimation, which runs now if a request arrived
		// before the menu existed.
		if (needRefreshAction) {
			// Get the reference to the refresh menu item so we can start its
			// animation. Start the refresh animation if requested.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu to the superclass's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);
	}

	/**
	 * Cancels any info fetch and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Prefers the service's now-playing text, excluding the no_track placeholder, plus the
		// current item's URI when it is shareable; without a service track, the playlist's current
		// item is formatted instead.
		case R.id.share: {
			String nowPlayingText = "";

			if (audioService != null && audioService.hasTrack()) {
				String currentTrack = audioService.getNowPlayingText();

				if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, currentTrack);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isShareable()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";

					nowPlayingText += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = formatTrackLabel(playlist.getCurrentItem());
				}
			}

			// Use the station title if no now-playing text was returned for the current item.
			if (nowPlayingText.length() == 0) {
				// An empty result falls back to the content label for stationId.
				nowPlayingText = getString(R.string.listening_to, ContentHelper.getContentLabel(this, stationId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

			startActivity(shareIntent);
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// The shuffle and repeat menu actions return handled false, so super.onOptionsItemSelected
		// still runs after them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat changes from the menu require a playlist; without one the item is passed on
		// unhandled.
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;

		case R.id.refresh: {
			// The scroll position is saved before expanding so refreshList can restore it when the
			// expanded list arrives.
			saveListScroll();
			expandPlaylist();
			String eventCategory = getEventKey();
			String eventAction = getActivityTitleForAnalytics();
			break;
		}

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here also records playback state and current index for this activity.
		saveListScroll();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream details, description) shows its heading,
		// divider and text only when its field is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (trackTitle != null) {
					// An empty title shows the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						trackTitle.setText(trackInfoTitle);
					else
						trackTitle.setText(getString(R.string.track_has_no_title));
				}

				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitle != null)
						artistTitle.setVisibility(View.VISIBLE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistTitle != null)
						artistTitle.setVisibility(View.GONE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitle != null)
						albumTitle.setVisibility(View.VISIBLE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumTitle != null)
						albumTitle.setVisibility(View.GONE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitle != null)
						yearTitle.setVisibility(View.VISIBLE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearTitle != null)
						yearTitle.setVisibility(View.GONE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitle != null)
						shoutcastTitle.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastTitle != null)
						shoutcastTitle.setVisibility(View.GONE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTitle != null)
						descriptionTitle.setVisibility(View.VISIBLE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the dialog has laid out
						// the new text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionTitle != null)
						descriptionTitle.setVisibility(View.GONE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// With no pending item the dialog is removed through a post, after the current show
			// completes.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				// Live streams fetch stream metadata when hasNewError accepts the URI; otherwise
				// the dialog gets DownloadResult.empty(), which showTrackInfo treats as no
				// metadata.
				if (item.type.isLiveStream()) {
					if (hasNewError(item.uri)) {
						pendingTrackInfoItem = item;

						// A URL whose fetch failed is remembered, so it isn't requested again.
						Downloader fetchTask = new Downloader(new MetadataResultListener(this, item));
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					// Non-stream items use an asset task for bundled files and a ChannelInfoTask
					// for other URIs, both reporting through a TrackInfoDialogListener.
					pendingTrackInfoItem = item;

					TrackInfoListener listener = new TrackInfoDialogListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							// Example: folder "music" and URI "a.mp3" open the asset
							// "music/a.mp3"; an empty or null folder uses the URI as is.
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder))
								assetName = folder + "/" + assetName;

							assetTask.execute(getAssets().openFd(assetName));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the info dialog shows the title and
							// description only.
							e.printStackTrace();
							// The task and item are cleared before posting, as showTrackInfo would
							// do, since no task will report back.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						ChannelInfoTask remoteTask = new ChannelInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the menu items of the current shuffle and repeat modes
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

			if (shuffleMenu != null) {
				// Checks the submenu entry matching the stored shuffle mode; repeat does the same
				// below, with unknown values checking the OFF entry.
				int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleMenu.findItem(shuffleModeId);

				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();

			if (repeatMenu != null) {
				int repeatModeId;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}

				MenuItem subMenuItem = repeatMenu.findItem(repeatModeId);

				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission, and pendingPermissionType holds the
		// playlist position there.
		switch (requestCode) {
		case 1:
			// An empty grantResults array means the request was interrupted, which is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared for every request code, granted or not.
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react on restart: an EXPANDED status expands again and a SAVED
		// status reloads with the usual max age.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio616648_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle saveState) {
		super.onSaveInstanceState(saveState);

		// Keys here mirror the ones read in onCreate; the item is saved only while a fetch is
		// pending.
		if (pendingTrackInfoItem != null)
			saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		saveState.putString("LastBad7Html", lastBadHtml);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live dialog view only while it is showing; otherwise
		// the value restored earlier is not rewritten.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);
		saveState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Make sure we know what kind of player this is
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and attempt to bind the audio service
		if (!serviceBound && !serviceStartRequested) {
			// The flag is set before binding so a second onStart, or playTrack, does not bind
			// again before the connection arrives.
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Binding starts the cache connection, whose callback runs the cache sync.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, keeping the pairs balanced.
		if (audioServiceReceiver == null) {
			// Register for audio service state change messages
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register for SetRingtoneService messages
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register for playlist manager status change messages
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls now, and again when the service connects.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio616648_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync task is cancelled before unbinding because it calls into the cache service from
		// a worker thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		stopTitleBlink();
		// Unbinds when a bind was merely requested too, matching the flag set in onStart and
		// playTrack.
		if (serviceBound || serviceStartRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next updatePlaybackUi look them up again; a null
		// seekBar also stops the progress loop at its next tick.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Applies audio service broadcasts to the controls, but only while the service is on this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			// The STATE extra must name an AudioService.PlaybackState constant, or valueOf throws.
			if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.STATE");
				final int playerType = intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playbackState)) {
				// Preparing shows the new track's text and the pause button and resets the time;
				// Stopped resets the time and clears any real title to an empty string, keeping
				// no_track.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopTitleBlink();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// Reset the seek bar and the current time
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopTitleBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				// Playing does a full UI sync, which restarts the progress loop; Paused starts the
				// blinking time label.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (titleBlinker != null)
						titleBlinker.start();
					break;

				default:
					break;
				}

				// The list is redrawn after every state change so the row markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED moves the bar and label to the SEEK_POSITION extra, defaulting
				// to 0.
				if (seekBar != null) {
					// Pull the seek position out of the intent extra and use
					// it to update the progress bar and time display
					final int seekPosition = intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.NOW_PLAYING_TEXT");

				// Empty or missing text becomes no_track; while stopped, a non-placeholder title
				// is cleared instead of being replaced.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line, where updatePlaybackUi leaves them until the
				// status resets.
				String errorMessage = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns playlist manager results into the activity's playlist and passes them on to the
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// updateServicePlaylist is computed before playlist is reassigned, so it compares the
			// service's list with the previous one.
			if ("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service only if it isn't
				// playing a different playlist.
				boolean updateServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Stored modes are read before the swap and applied to the incoming playlist, so
				// user settings override whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio616648_PlaylistManager.getSharedPlaylist();

				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist maps the current track first, then refreshList consumes
					// any pending auto-play with the new list.
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager.
					savePlaylist();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}

					updatePlaybackUi();

					// A paused service on this playlist restarts the blink, as onServiceConnected
					// does.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist instead
				expandPlaylist();
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the expanded playlist to the service only if it isn't
				// playing a different playlist.
				boolean updateServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Same steps as a load, without the save-back or UI sync; the manager saves after
				// expanding because expandPlaylist asked it to.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio616648_PlaylistManager.getSharedPlaylist();

				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}

				// The animation stops even when no shared playlist was available.
				stopRefreshAnimation();
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, stopping the animation.
				final String statusValue = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS");

				if (statusValue != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * A dominantColor of -1 leaves the panel background unchanged; accentColor goes through
	 * applyThemeColors, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
		// Set playback panel background to match toolbar
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout playbackPanel = (LinearLayout) findViewById(R.id.music_controls);

			if (playbackPanel != null)
				playbackPanel.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * AsyncTask that synchronizes the cached status of tracks in the current playlist with the current cache content.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio616648 owner;

		@Override
		protected final Object doInBackground(final Object[] contextArray) {
			// Runs on a worker thread and reads the owner's fields without locking.
			Playlist ownerPlaylist = owner.playlist;
			boolean cacheUpdated = false;

			// Needs a playlist and a bound cache; with a playback service it also marks play
			// states, and without one it only reconciles pins.
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean hasWifi = ConnectivityUtil.isWifi();
				boolean isOnline = ConnectivityUtil.isOnline();

				if (owner.audioService != null) {
					// Unless the service is on this playlist, items are compared with
					// AudioItem.empty() instead of a playing item.
					boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = owner.playlist.size();

					// Checks isCancelled on each iteration, so onStop's cancel ends the loop at
					// the next item.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.uri;
							boolean currentItemTrack = item.matches(currentItem);

							if (owner.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);

								// A pinned item stays pinned only on Wi-Fi with its file present;
								// example: pinned without Wi-Fi, the flag is cleared and
								// cacheUpdated becomes true.
								if (cacheItem.pinned) {
									boolean canBePinned = hasWifi && owner.cachedFileExists(cacheItem.fileName);

									if (!canBePinned) {
										owner.audioCacheService.setItemFlag(itemUrl, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unpinned DOWNLOADED item is pinned on Wi-Fi when its file
									// exists, and otherwise reset to NONE.
									boolean canBePinned = hasWifi && owner.cachedFileExists(cacheItem.fileName);

									if (canBePinned) {
										owner.audioCacheService.setItemFlag(itemUrl, true);
									}
									else {
										owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
									}

									cacheUpdated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items are requested again when online, if cacheable and
								// not live.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.requestDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Items marked PLAYING or STREAMING that the service is not
									// playing on this playlist are set to STOPPED.
									if (!currentPlaylist || !currentItemTrack) {
										owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}

							// The current track gets STREAMING or PLAYING by the service's
							// streaming flag, or PAUSED when paused; when neither, continue skips
							// the cacheUpdated mark.
							if (currentPlaylist && currentItemTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
									else owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
								}
								else {
									if (!owner.audioService.isPaused())
										continue;

									owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
								}

								cacheUpdated = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the pin reconciliation runs, with the same
					// Wi-Fi and file rules as above.
					final int playlistSize = owner.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.uri;

							if (owner.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);

								if (cacheItem.pinned) {
									boolean canBePinned = hasWifi && owner.cachedFileExists(cacheItem.fileName);

									if (canBePinned)
										continue;

									owner.audioCacheService.setItemFlag(itemUrl, false);
								}
								else {
									// Unpinned items that are not DOWNLOADED are skipped and do
									// not count as an update.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									boolean canBePinned = hasWifi && owner.cachedFileExists(cacheItem.fileName);

									if (canBePinned) owner.audioCacheService.setItemFlag(itemUrl, true);
									else owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
								}

								cacheUpdated = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			// The Boolean result tells onPostExecute whether any cache state changed.
			return cacheUpdated;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(final Object cacheUpdated) {
			final Boolean cacheState = (Boolean) cacheUpdated;

			// Redraws the list only when something changed and the task was not cancelled.
			if (!isCancelled() && cacheState && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

}
