/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by intents whose action picks the branch in onHandleIntent. Every status change
 * goes through setStatus, which keeps it in a field and commits it to private shared preferences,
 * so the static isLoading/isSaving/isExpanding helpers can query it from other components without
 * binding. The last loaded or expanded playlist is held in a static field that expansion and
 * saving read, so a load (or setCurrentPlaylist) must come before either. Outcomes leave as local
 * broadcasts through a manager created in onCreate, and a CANCEL intent is caught in
 * onStartCommand on the main thread so it can stop work already running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 *
 * Loads, expands and saves playlists in a background thread and reports the
 * outcome through local broadcasts.
 */
public class Audio616649_PlaylistManager extends IntentService {

    /**
     * Request actions; only createLoadIntent builds an intent here, and the other actions are
     * matched against intents built elsewhere with these strings.
     */
    private static final String ACTION_LOAD =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent locally; each shares the prefix returned by getActionPrefix, so
     * receivers can filter on it.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings, so senders must use these
     * constants rather than getActionPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Shared preferences constants
    private static final String STATUS_PREFERENCES_NAME =
            "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager";
    /**
     * Single key under which the status enum name is stored; readStatus turns it back with
     * valueOf, so only names written by saveStatus should appear here.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    // Keep a reference on this member to load/save a playlist
    private volatile Playlist.PlaylistLoader loader;

    // Keep a member referenced to allow to cancel during expansion
    private volatile Playlist.PlaylistExpander expander;

    // Keep track of current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Reference to the current playlist for faster access to tracks and file locations
    private static Playlist currentPlaylist;

    // Keep track if cancelled
    private volatile boolean cancelled;

    // Local broadcast manager for communicating completion
    private LocalBroadcastManager broadcaster;

    /**
     * The name given to super labels the worker thread that onHandleIntent runs on.
     */
    public Audio616649_PlaylistManager() {
        super("Audio616649_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD with the given filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Sets the action, the target component and a null data URI in one constructor so the
        // intent starts this service explicitly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio616649_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age check; an intent without this extra instead gets
        // the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* Age check is disabled */);
        return intent;
    }

    /**
     * Returns the read playlist only when the loader was neither cancelled nor failed and the age
     * test passes; otherwise returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as the caller set it when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before load, so age is measured against when loading began, not
                // when it ended.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMillisecs = currentTimeMillisecs - loader.timestamp;
                    // A non-positive limit accepts any age; otherwise the age must be 0..limit.
                    // For example, limit 86,400,000 with a timestamp two hours old gives age
                    // 7,200,000, which is FRESH; a timestamp in the future gives a negative age
                    // and STALE.
                    if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before any broadcast, so receivers of
                        // PLAYLIST_LOADED find it already updated.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is never read, and the caller then broadcasts
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is its subclass;
                // reversing the order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, so callers get a value even before the
     * service has ever run.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(
                        STATUS_PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS_PREF_KEY)) {
            readStatus = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    /**
     * Matches the start of the action and broadcast strings so receivers can test a received
     * action with startsWith.
     */
    public static String getActionPrefix() {
        return "com.brilenor.lawasklasikoffline.dangdut.Audio616649.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE act on without a load; the
     * static field is not synchronized.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, a null name or an empty name all fail before any file work,
        // reporting ERROR_SAVING without a playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is wrapped around the given playlist and kept in the field, so onDestroy
            // sees SAVING and leaves it running.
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
    }

    /**
     * Both the in-memory field, read by onDestroy and broadcastError, and the stored copy, read by
     * the static helpers, change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Post a local broadcast, used by other components (Activities) to inform a playlist has been saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(
                        STATUS_PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor statusEditor = settings.edit();
            if (statusEditor != null) {
                statusEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is visible to readStatus in other
                // components as soon as setStatus returns.
                statusEditor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status as its reason, so setStatus must be called
     * first; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Post a local broadcast, used by other components (Activities) to inform an operation has failed
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any context without
     * access to the running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancels by setting the state field directly; the worker reads it through isCancelled
            // once load returns.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Cancel expansion if still running
        if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
        // IntentService quits its worker looper here, after the running work has been told to
        // cancel.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions run one after another on the worker thread, so a second LOAD waits until the
        // previous request has finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                final long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the result: even a playlist read
                    // successfully is reported as CANCELLED_LOADING; cancelled is never reset, so
                    // later loads on this instance end here too.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Broadcast whether the playlist was loaded or not
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; with none set the
                // request ends as ERROR_EXPANDING with neither filename nor id.
                Playlist playlistOriginal = currentPlaylist;
                Playlist playlist = null;
                if (playlistOriginal != null) {
                    String originalPlaylistId = playlistOriginal.id;
                    // A missing resource id arrives as 0, which getStringArray cannot resolve, so
                    // every one of the four ids has to be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not; savePlaylist
                    // then rejects it and reports ERROR_SAVING after the expansion broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistOriginal.id);
                    } else if (playlistOriginal != null) {
                        // Load resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Construct the playlist instance to load with data
                            expander = new Playlist.PlaylistExpander(playlistOriginal.id, playlistOriginal.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Pre-set all data from the original playlist prior to expanding
                                expander.files = playlistOriginal.files;
                                expander.titles = playlistOriginal.titles;
                                expander.descriptions = playlistOriginal.descriptions;
                                expander.trackTypes = playlistOriginal.trackTypes;
                                expander.ownerClassName = playlistOriginal.ownerClassName;
                                // The four resource arrays are passed to expand and build produces
                                // the new playlist; cancellation during expand is seen through
                                // expander.isCancelled below.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Cancel broadcast (only Publish error)
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        // Broadcast and continue processing
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs after the expansion broadcast, so receivers first get
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) { savePlaylist(playlist, filename); }
                    } else {
                        // If playlist is null it was not expanded, so broadcast an error (only publish error)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently static; if none is set savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do on handle, onStartCommand does the actual cancelling
            }
        }
    }

    /**
     * A null playlist always sends PLAYLIST_NOT_LOADED with the status that explains it, such as
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // Post a local broadcast, used by other components (Activities) to inform a playlist has been loaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only on success, so a failed load keeps the previous
            // playlist available for EXPAND and SAVE.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        } else {
            // Post a local broadcast (error), used by other components (Activities) to inform a playlist has NOT been loaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends nothing for a null playlist; onHandleIntent calls it only after a non-null result.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Post a local broadcast, used by other components (Activities) to inform a playlist has been expanded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the original, so a following SAVE or EXPAND works on
            // the expanded version.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a CANCEL reach work that
     * onHandleIntent is still busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Overriding is needed to process quick interrupts of this service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is checked by the LOAD and EXPAND branches, covering work that starts after
            // this point.
            cancelled = true;
            // Cancel load if running
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            // Cancel expansion if still running
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, so onDestroy runs and the worker thread shuts down once the
            // current request returns.
            stopSelf();
        }
        // CANCEL intents are still passed on and queued; onHandleIntent just ignores that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
