/*
 * Runs playlist jobs off the main thread: loading a playlist file, expanding the loaded playlist
 * with track arrays read from string-array resources, and saving it back to a file. Each job is
 * requested by an Intent action and reported to the app through local broadcasts. Requests run one
 * at a time on the service's worker thread. A cancel request is caught earlier, in onStartCommand
 * on the main thread, and sets volatile flags that the worker checks. The last loaded or expanded
 * playlist sits in a static field shared by all instances, so an expand or save works on whatever
 * an earlier load left there. Every status change is written to a field and to a private
 * preferences file, so other components can poll the state through the static read helpers.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio616645_PlaylistManager extends IntentService {
	/**
	 * Set only from onStartCommand on the main thread and read on the worker thread, so volatile
	 * makes the write visible there. Nothing resets it, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These hold the loader and expander of the job in progress, so onStartCommand and onDestroy
	 * can cancel them from another thread. savePlaylist also replaces loader with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Used to broadcast messages to other components in the app
	private LocalBroadcastManager broadcastManager;

	// Results of loading the playlist file
	private static Playlist loadedPlaylist;

	private static final String ACTION_PREFIX = 
			"com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.";

	// Extras use a prefix that differs from the action prefix
	private static final String EXTRA_PREFIX =
			"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.";

	// Name of the shared preferences file holding the current status
	private static final String PREFS_NAME =
			"com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager";
	
	// Actions handled by this service, specified in
	// requests' Intents' "Action" fields:
	private static final String
	    ACTION_LOAD              = ACTION_PREFIX + "action.LOAD",
    	ACTION_EXPAND            = ACTION_PREFIX + "action.EXPAND",
    	ACTION_SAVE              = ACTION_PREFIX + "action.SAVE",
    	ACTION_CANCEL            = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Actions of the local broadcasts that report results; each is sent with the default category.
	 */
	private static final String
		BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * If an intent with these extras (plus an action of type
	 * ACTION_LOAD or ACTION_EXPAND or ACTION_SAVE) is sent to
	 * this service, it will load/expand/save the specified playlist
	 */
	static final String
	    EXTRA_FILENAME            = EXTRA_PREFIX + "extra.FILENAME",
	    EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
	    EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "extra.FILES_RES_ID",
	    EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "extra.TITLES_RES_ID",
	    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	    EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
	    EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras put only on outgoing broadcasts.
	 */
	private static final String
		EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_STATUS              = EXTRA_PREFIX + "extra.STATUS";
	
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Creates a new Intent to be used to start the service
	 * and load the specified playlist file.
	 */
	static Intent loadIntent(Context context,
			String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio616645_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		/*
		 * Passing a max file age of 0 means that the loader will not
		 * check the file age or send the stale message
		 */
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0L);
		return(result);
	}

	public Audio616645_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio616645_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so leaving the service does not mark a
		// file write cancelled. A load that is still pending or running is marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if ((expander != null) &&
			(expander.isPending() ||
			 expander.isRunning())) {
			expander.cancel();
		}
		
		// Cleanup resources
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means one day. loadIntent always sends 0, which turns
				// the age check off.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				// An empty or absent filename fails at once, before any loader is created.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist =
						loadPlaylist(filename, maxAgeMillis);
				// The result counts only if no cancel arrived during loading, checked on the
				// service flag and on both job objects.
				if (!cancelled &&
					((loader == null) || (!loader.isCancelled())) &&
					((expander == null) || (!expander.isCancelled()))) {
					if (playlist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getLoadedPlaylist
						// already sees it.
						loadedPlaylist = playlist;
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
					} else {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND as set in loadPlaylist.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist left by an earlier load or by setLoadedPlaylist.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four ids must name string arrays; 0 is used when an extra is absent.
				int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false. savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding =
				       (!"".equals(filename)) &&
					   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				// A cancel that arrived before this job started skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						expander.ownerClassName = playlist.ownerClassName;
						if (expander != null) {

							final String[] files =
									res.getStringArray(filesResId);
							final String[] titles =
									res.getStringArray(titlesResId);
							final String[] descriptions =
									res.getStringArray(descriptionsResId);
							final String[] trackTypes =
									res.getStringArray(trackTypesResId);

							expandedPlaylist = expander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expansion because onStartCommand can cancel the expander while
				// expand runs.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before loadedPlaylist
					// is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the loaded playlist means a later save or expand works on the
						// expanded version.
						loadedPlaylist = expandedPlaylist;
						result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(result);
					}
					
					if (saveAfterExpanding) {
						// The save runs on this same worker thread, so status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	            final String filename =
	                    intent.getStringExtra(EXTRA_FILENAME);
	            // Saves whatever the last load or expand left. A null playlist or filename ends in
	            // ERROR_SAVING.
	            savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing for now. 
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request. The cancel intent is still passed on and
		// later reaches onHandleIntent, which does nothing with it.
		if ((intent != null) &&
			(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted under the key STATUS so readStatus can report it outside this service.
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the value is stored before
				// the next step broadcasts.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name must match a PlaylistStatus constant,
	 * since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs =
	            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if ((prefs != null) &&
	    	(prefs.contains("STATUS"))) {
	    	String statusName =
	                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        result = PlaylistStatus.valueOf(statusName);
	    }
	    return(result);
	}
		
	
	/**
	 * These read the persisted status rather than the field, so components without a reference to
	 * the service can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING));
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	    Playlist playlist = null;

	    loader = new Playlist.PlaylistLoader();

	    if (loader != null) {
	    	try {
	        	// Taken before load, so the file age does not include the time spent loading.
	        	long currentTime = System.currentTimeMillis();

	        	loader.load(this, filename);
	        	if (loader.isCancelled() || loader.isFailed()) {
	        		playlist = null;
	        	} else {
	        		// Example: with maxAgeMillis of 86,400,000 and a file stamped two days
	        		// earlier, fileAge is 172,800,000, so status becomes STALE and null is
	        		// returned. A negative age, from a timestamp later than now, is also stale.
	        		long fileAge = currentTime - loader.timestamp;
	        		if ((maxAgeMillis > 0L) &&
	        			((fileAge < 0) || (fileAge > maxAgeMillis))) {
		                setStatus(PlaylistStatus.STALE);
	        		} else {
	        			// Reached only for a loaded, fresh file. AudioService hears of the
	        			// playlist before the caller broadcasts it.
	        			playlist = loader.read(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
	        		}
	        	}
			} catch (FileNotFoundException e) {
	            // This catch must stay before the IOException one, because FileNotFoundException
	            // is a subclass of it.
	            setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }

	    // Null for every outcome except FRESH; the status says which one happened.
	    return(playlist);
	}

    private void savePlaylist(final Playlist playlist, String filename) {
        // Bad input is reported without creating a loader, so the previous loader field stays in
        // place.
        if ((playlist == null) ||
        	(filename == null) ||
        	("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
             broadcastError(filename, null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist to write and replaces the field, so a cancel during
        // the save reaches it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
        	try {
	        	loader.save(this, filename);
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
     * Supplies the playlist that a later expand or save will use, without loading a file.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status field, so callers set the failing status first. Filename and
        // playlist id are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}
}
