/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Each status change goes
 * through setStatus to a volatile field and to private SharedPreferences, so other components can
 * poll it with readStatus and the is* helpers without binding. The working playlist lives in a
 * static field shared with callers: load and expand replace it, and save writes it to a file. A
 * cancel request skips the queue in onStartCommand. It sets a flag and marks the active loader or
 * expander, which the running handler checks once its current step returns.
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

public class Audio616499_PlaylistManager extends IntentService {
	/**
	 * Starts as UNKNOWN. broadcastError and the not-loaded broadcast send its name, so it must be
	 * set before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so after a cancel, later load and expand
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. savePlaylist also reuses this field for its writing loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	public Audio616499_PlaylistManager() {
		super("Audio616499_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Receivers must register with the same LocalBroadcastManager instance to get these
		// broadcasts.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write is not flagged cancelled.
		// Otherwise a running or pending load is marked CANCELLED.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) 
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) 
			this.expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAgeMillisecs;
		String filename;
		String action;
		// A null intent is ignored. Unrecognised actions, and ACTION_CANCEL, fall through to the
		// return.
		if (intent != null) {
			action = intent.getAction();
			if (Audio616499_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio616499_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, the maximum age is one day in milliseconds. createLoadIntent
				// always sends 0, which turns the age check off.
				maxAgeMillisecs = intent.getLongExtra(Audio616499_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
				// A missing or empty filename ends with ERROR_LOADING. The error broadcast then
				// carries no filename extra if the name was null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked only after the load returns, so a playlist read just
				// before the cancel is thrown away. A cancelled expander left over from an earlier
				// expand also leads here.
				if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					intent = new Intent();
					intent.setAction(Audio616499_PlaylistManager.ACTION_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					intent.putExtra(Audio616499_PlaylistManager.EXTRA_FILENAME, filename);
					intent.putExtra(Audio616499_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(intent);
				} else {
					intent = new Intent();
					intent.setAction(Audio616499_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio616499_PlaylistManager.EXTRA_STATUS, this.status.name());
					intent.putExtra(Audio616499_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
				}
			} else if (Audio616499_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept so error broadcasts name the playlist that was being expanded.
					String previousPlaylistId = playlist.id;
					// A missing id reads as 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must send all four ids.
					int filesResId = intent.getIntExtra(Audio616499_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio616499_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio616499_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio616499_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename = intent.getStringExtra(Audio616499_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test. With the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING even though the
					// expansion succeeded.
					boolean saveAfterExpanding = (!"".equals(saveToFilename)) && intent.getBooleanExtra(Audio616499_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's lists and owner
								// before expand receives the four resource arrays.
								this.expander.files = playlist.files;
								this.expander.descriptions = playlist.descriptions;
								this.expander.titles = playlist.titles;
								this.expander.trackTypes = playlist.trackTypes;
								this.expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during expansion wins even if build
					// returned a playlist.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it becomes current and
						// before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							intent = new Intent();
							intent.setAction(Audio616499_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							intent.putExtra(Audio616499_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(intent);
						}
						// Saving runs synchronously on this worker thread, so the next queued
						// intent waits for the file write.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveToFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio616499_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Status moves to SAVING before savePlaylist's null checks, which may then change
				// it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				filename = intent.getStringExtra(Audio616499_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio616499_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
			return;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (Audio616499_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private static final String ACTION_LOAD = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS";
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a stored playlist of any age
	 * is returned.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio616499_PlaylistManager.class);
		intent.putExtra(Audio616499_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio616499_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	/**
	 * Returns a playlist only when status becomes FRESH. Otherwise it returns null and leaves the
	 * status as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader reports failure or
	 * cancellation without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the call.
				long currentTimeMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isFailed() || this.loader.isCancelled()) {
					// nothing usable was loaded
				} else {
					// Age of the stored playlist. With maxAge 86400000 and timestamp 90000000 ms
					// ago, it is STALE and null is returned. A negative age, meaning timestamp lies
					// in the future, also counts as stale.
					long lastUpdatedMillis = currentTimeMillisecs - this.loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((lastUpdatedMillis < 0) || (lastUpdatedMillis > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.read(this);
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
	 * Replaces this.loader with a loader wrapping the playlist to write. A cancel arriving now
	 * still marks that loader cancelled, while onDestroy leaves it alone because the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist savePlaylist, String filename) {
		if ((savePlaylist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(savePlaylist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * Every change is written through to preferences, so readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	private void persistStatus(String statusSharedPreferenceString, PlaylistStatus status) {
		SharedPreferences playlistPreferences = getSharedPreferences("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			SharedPreferences.Editor preferencesEditor = playlistPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(statusSharedPreferenceString, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// broadcast is sent.
				preferencesEditor.commit();
			}
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio616499_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio616499_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}
	/**
	 * The status extra is whatever status was set just before the call. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio616499_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio616499_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio616499_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio616499_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	/**
	 * Returns UNKNOWN when nothing is stored. Stored values come from status.name(), which valueOf
	 * maps back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPreferences = context.getSharedPreferences("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager", Context.MODE_PRIVATE);
		if ((playlistPreferences != null) && playlistPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(playlistPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Every ACTION_ string starts with this prefix, so a receiver can match all actions and
	 * broadcasts with startsWith. The EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.";
	}
	/**
	 * Static, so the playlist outlives the service instance and callers can read it without
	 * sending an intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio616499_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These helpers read the persisted status, so they report the last status any instance wrote,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
	}
}
