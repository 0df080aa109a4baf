/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. A loaded or
 * expanded playlist is kept in the static sharedPlaylist, which a later expand or save reads, so a
 * load or expand must come first. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, which readStatus and the is... helpers read from other components. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status name.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616648_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast action name below starts with this prefix, which getActionPrefix
	 * exposes.
	 */
	private final static String ACTION_PREFIX = "com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Preferences file holding the STATUS key, written by persistStatus and read by readStatus.
	 */
	private final static String PREFERENCES_NAME = "com.brilenor.lawasklasikoffline.dangdut.Audio616648.PlaylistManager";
	private final static String PREFERENCE_STATUS = "STATUS";

	private final static String EXTRA_FILENAME = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When this extra is absent, LOAD uses 86400000 ms (24 hours); createLoadIntent sets it to 0,
	 * which turns the age check off.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * error and NOT_LOADED broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and hands the playlist from LOAD or EXPAND to a
	 * later EXPAND or SAVE and to callers of getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Loader and expander are volatile because onStartCommand and onDestroy cancel them on the
	 * main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it holds for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	public Audio616648_PlaylistManager() {
		super("Audio616648_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through LocalBroadcastManager, so only receivers in this process get
		// them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches work that
			// onHandleIntent is blocked in: the loader is marked cancelled through its state
			// field, the expander through cancel().
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An absent or empty filename fails at once with ERROR_LOADING, and no load is
				// tried.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The load blocks, so cancellation is checked only after it returns and
					// overrides any result. AudioService.onPlaylistLoaded may already have run inside
					// loadPlaylist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist means loadPlaylist did not read one; the NOT_LOADED
						// broadcast carries the status it left, such as STALE or NOT_FOUND.
						if (playlist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it with getSharedPlaylist.
							sharedPlaylist = playlist;
							completeIntent.putExtra(EXTRA_FILENAME, filename);
							completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(completeIntent);
						} else {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(errorIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					// Each id defaults to 0 when absent, and getStringArray then throws
					// Resources.NotFoundException, so callers must pass all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra set to true and a filename that is not empty;
					// savePlaylist later turns a null filename into ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the shared playlist's id, title, arrays and
							// owner class; expand is then given the four resource arrays, and
							// build produces the new Playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.files = playlist.files;
								playlistExpander.descriptions = playlist.descriptions;
								playlistExpander.titles = playlist.titles;
								playlistExpander.trackTypes = playlist.trackTypes;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, a cancel that arrived during expand wins over any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (expandedPlaylist != null) {
							// AudioService is told first, then sharedPlaylist is replaced, so a
							// later SAVE writes the expanded list.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							// The save runs in this same worker call, so the status goes EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Succeeds only with a playlist, a non-empty filename and a save that throws no IOException;
	 * every other path falls through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the read playlist only when the load was neither cancelled nor failed and the saved
	 * timestamp is within maxAge; otherwise it returns null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the age is measured from the start of the
				// request.
				final long time = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = time - playlistLoader.timestamp;
					// Example: maxAge 86400000 and a timestamp three days old give age 259200000,
					// above maxAge, so STALE; a timestamp later than now gives a negative age,
					// also STALE; a maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the write is not cut off; any other pending
		// or running loader, and any pending or running expander, is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Each change is also written to preferences, so readStatus in other components sees it.
		persistStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent completeIntent = new Intent();
		completeIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completeIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(completeIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed; the filename and playlist id are
		// added only when known.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	private void persistStatus(final String name, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker, so the stored status is in place
				// before the next step and its broadcast.
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio616648_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a saved playlist is loaded whatever its
		// age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, not the field, so they need no reference to the
	 * running service and report the last status written.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
