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

/**
 * Class for asynchronous management of the following playlist-related operations:
 * loading, expanding and saving.
 *
 */
public class Audio616498_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions sent to local listeners upon finishing corresponding
	 * operations.
	 * 
	 */
	private static final String ACTION_PREFIX =
						"com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager";
	/**
	 * These broadcast actions are private, but all share ACTION_PREFIX, so receivers can recognise
	 * them by the prefix from getActionPrefix(), for example ...PlaylistManager.broadcast.ERROR.
	 */
	private final static String ACTION_BROADCAST_LOADED =
						ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private final static String ACTION_BROADCAST_NOT_LOADED =
						ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_BROADCAST_EXPANDED =
						ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_BROADCAST_ERROR =
						ACTION_PREFIX + ".broadcast.ERROR";
	private final static String ACTION_BROADCAST_SAVED =
						ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Actions to be interpreted by {@link Audio616498_PlaylistManager#onHandleIntent}.
	 * 
	 */
	protected static final String ACTION_LOAD =
						ACTION_PREFIX + ".action.LOAD";
	/**
	 * EXPAND and SAVE are private, so no other class can reference them by name; LOAD and CANCEL
	 * are reachable within the package.
	 */
	private static final String ACTION_EXPAND =
						ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE =
						ACTION_PREFIX + ".action.SAVE";
	protected static final String ACTION_CANCEL =
						ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Intent extras.
	 * 
	 */
	protected static final String EXTRA_PLAYLIST_ID =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_FILENAME =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_STATUS =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_MAX_AGE_MILLISECS =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
						"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Status is persisted under this name so that the static isExpanding, isLoadingOrExpanding and
	 * isSavingOrExpanding checks can read it without a reference to the running service.
	 */
	private static final String SHARED_PREFERENCES_NAME =
						"com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Current status of playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Last playlist loading or saving task.
	 * Kept in an instance variable to allow for cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Last playlist expansion task.
	 * Kept in an instance variable to allow for cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Status of current cancellation attempt (if any).
	 * A true value indicates that a cancellation request is in progress.
	 */
	private volatile boolean cancelled;

	/**
	 * Manager for local broadcast.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Last playlist to have been loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Gets the current playlist loaded or expanded.
	 * 
	 * @return	The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static, so the playlist is shared by every instance of the service and outlives any one
		// of them within the process.
		return currentPlaylist;
	}

	/**
	 * Gets the prefix for all the actions used internally
	 * and broadcasted by this class.
	 * 
	 * @return	The prefix used by by this class.
	 */
	public static String getActionPrefix()
	{
		// The trailing dot lets a receiver test action.startsWith(getActionPrefix()) without
		// matching other names that only begin with the same text.
		return ACTION_PREFIX + ".";
	}

	/**
	 * Creates an new service intent based on {@link Audio616498_PlaylistManager#ACTION_LOAD ACTION_LOAD}.
	 * 
	 * @param	context
	 * 			The context from which the intent is being
	 * 			generated.
	 * @param	filename
	 * 			Name of the file to be loaded.
	 * 
	 * @return	An intent suitable for initiating a playlist
	 * 			loading task with this service.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(Audio616498_PlaylistManager.ACTION_LOAD,null,context,Audio616498_PlaylistManager.class);
		i.putExtra(Audio616498_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in load(). Without this extra,
		// onHandleIntent would apply its one-day default.
		i.putExtra(Audio616498_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads a playlist from internal file storage.
	 * 
	 * @param filename
	 * Name of the file to be loaded.
	 * @param maxAgeMillisecs
	 * Maximum age of the file; not checked if not positive.
	 * @return The loaded playlist, or <code>null</code> if none was loaded.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		// Load playlist.
		PlaylistStatus loadStatus;
		// Stored in the field before loading starts so that onStartCommand and onDestroy can reach
		// the task while it runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				// The time is taken before the file is read, so the measured age does not include
				// the time spent loading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()){
					long age = now - loader.timestamp;
					// Example: with maxAgeMillisecs 86400000, a file modified 90000000 ms before
					// now is STALE. A negative age, from a modification time later than now, is
					// stale as well.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
						loadStatus = PlaylistStatus.STALE;
						setStatus(loadStatus);
						return null;
					}
					Playlist p = loader.read(this);
					loadStatus = PlaylistStatus.FRESH;
					setStatus(loadStatus);
					AudioService.onPlaylistLoaded(p);
					return p;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass;
				// otherwise a missing file would be reported as ERROR_LOADING instead of
				// NOT_FOUND.
				loadStatus = PlaylistStatus.NOT_FOUND;
				setStatus(loadStatus);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadStatus);
				return null;
			}
		}
		return null;
	}

	/**
	 * Gets the status of the service. Saved to shared preferences.
	 * 
	 * @param	context
	 * {@link Context} from which the method is called.
	 * @return The current state of the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		if(sp != null){
			if(sp.contains(STATUS)){
				String statusName = sp.getString(STATUS,PlaylistStatus.UNKNOWN.name());
				// The stored text must name a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other string.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param	playlist
	 * Playlist to be set. Can be <code>null</code>.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		Audio616498_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Checks if some expansion is in progress.
	 * 
	 * @param	context
	 * {@link ContextWrapper} to retrieve the current status
	 * of the service.
	 * 
	 * @return	<code>true</code> if some expansion is in progress,
	 * 			<code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{ return readStatus(context) == PlaylistStatus.EXPANDING; }

	/**
	 * Checks if some loading or expansion is in progress.
	 * 
	 * @param	context
	 * {@link ContextWrapper} to retrieve the current status
	 * of the service.
	 * 
	 * @return	<code>true</code> if some loading or expansion is in progress,
	 * 			<code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if some saving or expansion is in progress.
	 * 
	 * @param	context
	 * {@link ContextWrapper} to retrieve the current status
	 * of the service.
	 * 
	 * @return	<code>true</code> if some saving or expansion is in progress,
	 * 			<code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Service constructor.
	 */
	public Audio616498_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio616498_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Saves a playlist to internal file storage.
	 * 
	 * @param	playlist
	 * Playlist to be saved.
	 * @param	filename
	 * Name of the file to be saved to.
	 */
	private void save(Playlist playlist, String filename){
		// The status is set before broadcasting because broadcastError reports the current status
		// field.
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
    	// This replaces any load task in the shared loader field. onDestroy leaves it running
    	// while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if(loader == null){
    		return;
    	}

		try {
			loader.save(this, filename);
			// SAVED is recorded before the broadcast, so a receiver that calls readStatus sees the
			// final state.
			setStatus(PlaylistStatus.SAVED);
	    	broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the current status of the service. Also saves the status
	 * to shared preferences. 
	 * 
	 * @param status The status to be set to.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves broadcastError and onDestroy. The persisted copy serves the static
		// status checks.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Broadcasts that a playlist has been saved. 
	 * 
	 * @param	filename
	 * Name of the file to which the playlist
	 * has been saved.
	 */
	private void broadcastSaved(String filename) {
		// Broadcast message with file name.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a preference value to file.
	 * 
	 * @param	key
	 * 			Name of the preference to be saved.
	 * @param	value
	 * 			Value to be saved.
	 */
	private void saveStatus(String key,PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null){
				editor.putString(key, value.name());
				// commit() writes synchronously, so the new status is stored before the caller
				// goes on to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error. 
	 * 
	 * @param	playlistFilename
	 * Name of the file loaded from or saved to,
	 * if any.
	 * @param	playlistId
	 * Identifier of the playlist expanded, if any.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		// Broadcast message with status.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(playlistFilename!=null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if(playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate(){
		// The broadcast manager is obtained here, before any intent is handled, because every
		// broadcast path uses it.
		super.onCreate();
		
		// Get reference to local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// Request cancellation if necessary. A save operation in
		// progress is not cancelled.
		if(status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if(expander != null && 
				(expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the IntentService worker thread, one intent at a time. A queued CANCEL
		// would only arrive after the work it targets, so cancellation is handled in
		// onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			// Load specified file.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default, used when the extra is absent, is 86400000 ms = 24 × 60 × 60 ×
				// 1000, one day. createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = load(filename,maxAgeMillisecs);
				// Checked after load() returns. A CANCEL delivered during loading is reported as
				// CANCELLED_LOADING even if a playlist was read.
				if(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);
				} else if(playlist != null){
					if(playlist != null){
						// Broadcast message with loaded playlist.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_BROADCAST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only after a load that succeeded and was not
						// cancelled, so a failed load keeps the previous playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Broadcast message with cause of failure.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that load() left, such as NOT_FOUND or STALE.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
			}

			// Expand last loaded playlist.
			else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the last loaded or expanded playlist. With none, p stays
				// null and the request ends as ERROR_EXPANDING.
				Playlist base = currentPlaylist;
				String baseId = null;
				int sourceResId = 0;
				int titleResId = 0;
				int descResId = 0;
				int typeResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist p = null;
				if(base != null){
					baseId = base.id;
					sourceResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename suppresses saving. A null one leaves the flag as
					// sent, and save() then reports ERROR_SAVING.
					if(!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);					 
					// A CANCEL received before expansion starts means no expander is built.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					} else {
						if(base != null){
							Resources res = getResources();
							if(res != null){
								expander = new Playlist.PlaylistExpander(base.id,base.title);
								expander.ownerClassName = base.ownerClassName;
								if(expander != null){
									String[] urls = res.getStringArray(sourceResId);
									String[] titles = res.getStringArray(titleResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] types = res.getStringArray(typeResId);
									p = expander.expand(urls, titles, descriptions, types).build();
								}
							}
						}
					}
				}
				// Cancellation is tested before success, so a cancelled expansion is reported as
				// such even if build() returned a playlist.
				if(base != null && expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
				} else if(p != null){
					setStatus(PlaylistStatus.EXPANDED);
					// Notify service.
					AudioService.onPlaylistExpanded(p);
					// Broadcast message with expanded playlist if playlist has been expanded.
					if(p != null){
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_BROADCAST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE writes the
						// expanded version.
						currentPlaylist = p;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}		
					// Saving happens after the EXPANDED broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING after listeners have been notified.
					if(saveAfterExpanding) save(p,filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
				
			}

			// Save current playlist to file.
			else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when the intent is handled. With none, save()
				// reports ERROR_SAVING.
				save(p,filename);
			}

			// Cancellation is handled in onStartCommand.
			else if(ACTION_CANCEL.equals(action)){
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// This runs on the main thread, ahead of the worker's queue, so a CANCEL reaches a task
		// that is already running. cancelled, loader and expander are volatile for this
		// cross-thread access.
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				// Nothing in this class resets the flag, so every later intent handled by this
				// instance sees it set.
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				// Also stop self.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
