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

public class Audio616061_PlaylistManager extends IntentService {
	
	/**
	 * Intent extra keys; the four resource-ID extras carry string-array resource IDs read in the
	 * expand branch, and the status extra carries a PlaylistStatus name.
	 */
	static final private String EXTRA_FILENAME = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME";
	static final private String EXTRA_FILES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID";
	static final private String EXTRA_TITLES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID";
	static final private String EXTRA_DESCRIPTIONS_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final private String EXTRA_TRACK_TYPES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final private String EXTRA_SAVE_AFTER_EXPANDING = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final private String EXTRA_STATUS = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS";
	static final private String EXTRA_PLAYLIST_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.PLAYLIST_ID";
	static final private String EXTRA_MAX_AGE_MILLISECS = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Actions are matched with equals in onHandleIntent and onStartCommand, so senders must use
	 * these exact strings.
	 */
	static final private String ACTION_CANCEL = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.action.CANCEL";
	static final private String ACTION_EXPAND = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.action.EXPAND";
	static final private String ACTION_LOAD = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.action.LOAD";
	static final private String ACTION_SAVE = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.action.SAVE";
		
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	static final private String BROADCAST_PLAYLIST_LOADED = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final private String BROADCAST_PLAYLIST_NOT_LOADED = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final private String BROADCAST_PLAYLIST_EXPANDED = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final private String BROADCAST_PLAYLIST_SAVED = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final private String BROADCAST_ERROR = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Names the SharedPreferences file holding the "STATUS" key and, with a trailing dot, forms
	 * getActionPrefix.
	 */
	static final private String PREFS = "com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelRequested = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives a single service instance; replaced when a load or expansion is
	 * broadcast, or through setCurrentPlaylist.
	 */
	static private Playlist loadedPlaylist;
	
	public Audio616061_PlaylistManager() {
		super("Audio616061_PlaylistManager");
	}

	/**
	 * Called on the worker thread for one queued intent at a time, so a long load or expand delays
	 * every intent queued after it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty name fails before any loader is created; the error broadcast
				// then carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status itself and returns a playlist only when the file
				// was read as fresh.
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked after the load because a cancel can arrive while it runs; a cancel wins
				// even if a playlist was read.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The not-loaded broadcast carries the status set by loadPlaylist, such as
					// STALE or NOT_FOUND.
					broadcastNoPlaylistLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken from a previous load or expansion, or from setCurrentPlaylist.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null; // may be saved
				String listId = null;
				if (playlist != null) {
					listId = playlist.id;
					// All four IDs must be supplied; a missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off here, while a null name passes and is then
					// rejected in savePlaylist with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs on this thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel made during expand is reported as cancelled rather than expanded,
					// and the return skips saving.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastPlaylistExpanded also replaces loadedPlaylist with the expanded
						// list, so a later SAVE action writes the expanded version.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// Saving runs after the expanded broadcast, so the status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the current static playlist; savePlaylist reports a null playlist or a bad
				// name as an error.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; super still queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Age is measured from a time taken before loading, e.g. maxAge 86400000 and a file stamped
	 * two days earlier gives age 172800000, so the result is STALE and null. A maxAge of zero or
	 * less turns the check off, and a future timestamp (negative age) counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load skips reading and returns null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.read(this);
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

	/**
	 * Rejects a null playlist or a null or empty name, then saves through a new loader kept in the
	 * loader field.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// With status SAVING, onDestroy leaves this loader running instead of cancelling it.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the field and the stored copy, so readers in other components see the same
	 * value.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus st) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, st.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until the service has stored a status; valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// read the status persisted by the service
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is loaded however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio616061_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio616061_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Every action and broadcast string above begins with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return PREFS + ".";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers send through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks a running or pending loader as cancelled, except during a save, and cancels a running
	 * or pending expander.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNoPlaylistLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always includes the current status name; the file name and playlist ID are added only when
	 * given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
