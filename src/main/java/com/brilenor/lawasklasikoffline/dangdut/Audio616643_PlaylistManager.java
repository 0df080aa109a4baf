/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread. It
 * reports each outcome through local broadcasts and records a PlaylistStatus in private
 * SharedPreferences, which other components poll through the static status helpers. The current
 * playlist sits in a static field: a load sets it, an expand reads it and replaces it with the
 * expanded copy, and a save writes it out. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the service and cancels the active loader or expander before the
 * queued intent reaches onHandleIntent.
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

public class Audio616643_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names are built from getPackagePrefix, while the EXTRA_ keys below are
   * spelled out with a different prefix, so senders and receivers must use these constants rather
   * than retyping the strings.
   */
  public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

  public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

  public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

  public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

  public static final String EXTRA_FILENAME = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME";

  public static final String EXTRA_STATUS = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS";

  public static final String EXTRA_MAX_AGE_MILLISECS = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_FILES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String EXTRA_PLAYLIST_ID = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * These are sent only through LocalBroadcastManager, so a receiver must register with that
   * manager to get them.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

  public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

  public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

  /**
   * Holds the single "STATUS" key, which setStatus writes and getStatus reads.
   */
  private static final String PREFS_NAME = "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager";

  /**
   * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
   * the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Only ever set to true, so once a cancel arrives, every later load or expand queued on this
   * service instance also reports cancellation.
   */
  private volatile boolean cancelled = false;

  /**
   * These point to the job in progress so the main thread can cancel it. savePlaylist also
   * replaces loader with a saving loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist outlives any one service instance and other components can reach it
   * through getPlaylist.
   */
  private static Playlist currentPlaylist = null;

  public Audio616643_PlaylistManager() {
    super("Audio616643_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. An intent sent without this
   * extra falls back to one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio616643_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Reads the persisted value on every call and returns UNKNOWN when the key is absent. A stored
   * string that is not an enum constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Each helper reads the preferences again, so two helpers called one after another can see
   * different states.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Called from the static field initializers above, so it must stay static and depend on no
   * instance state.
   */
  public static String getPackagePrefix()
  {
    return "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.";
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, so the work in onHandleIntent depends on onCreate
    // having run first.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING, loader is the one created by savePlaylist, so it is not marked
    // cancelled here.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning() || (this.loader.isPending()))))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending() || (this.expander.isRunning()))))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // The intent still goes on to super.onStartCommand and is queued; onHandleIntent then
        // ignores ACTION_CANCEL.
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is 24 hours, used only when the intent lacks the extra.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          // filename may be null here; broadcastError leaves out null extras.
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns, so it wins even if a playlist was
          // read. A cancelled expander left over from an earlier expand also counts.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so that receivers calling getPlaylist see the new
              // playlist.
              setPlaylist(playlist);
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // The status sent is whatever loadPlaylist left behind: STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING if the loader failed without throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist that was already loaded or set; without one the result is
        // ERROR_EXPANDING with neither id nor filename.
        Playlist sourcePlaylist = getPlaylist();
        Playlist expandedPlaylist = null;
        int filesResId;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // Missing extras default to 0, which is not a valid array resource for getStringArray,
          // so callers must supply all four ids.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test: "".equals(null) is false, so saving is attempted,
          // and savePlaylist then rejects the null with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the source id and title.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              this.expander.ownerClassName = sourcePlaylist.ownerClassName;
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander takes precedence over any playlist it produced.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            // When saving follows, savePlaylist overwrites EXPANDED with SAVING and then SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist before the broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the source as the shared current playlist.
              setPlaylist(expandedPlaylist);
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again on valid input, and moves straight to ERROR_SAVING when
        // the playlist or filename is missing.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the load ends FRESH. In every other case it returns null and
   * leaves the reason in status. now is taken before loading, so the age is measured from the time
   * of the request.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();

    if (this.loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);

        // A cancelled or failed loader returns null without changing status, which stays LOADING.
        if (!this.loader.isCancelled() && !this.loader.isFailed())
        {
          long age = now - this.loader.timestamp;

          // Example: with a max age of 86400000 and a timestamp 100000 ms before now, the age is
          // 100000 and the playlist is FRESH. A timestamp later than now gives a negative age and
          // is STALE. A max age of 0 skips both tests.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent stores it and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the loader field so that a cancel request or onDestroy can see the save in
      // progress.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null)
      {
        try
        {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Sends the status that was just set, adding filename and playlist id only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Keeps the in-memory and persisted status in step. commit writes synchronously, so getStatus
   * sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }

  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
}
