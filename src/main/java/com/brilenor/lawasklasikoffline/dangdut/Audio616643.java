/*
 * Runs a playlist screen for audio tracks, with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) that drives a bound AudioService and mirrors its state. The playlist
 * is either built directly from resource arrays in onCreate or loaded or expanded through
 * Audio616643_PlaylistManager. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver copies playback state, position and
 * now-playing text into the views. onStart binds the audio and cache services and registers the
 * receivers, and onStop undoes all of it, so broadcasts and service callbacks are only handled
 * while the screen is started. When the cache service connects, CacheSyncTask reconciles each
 * track's cache record on a worker thread. Context menu actions set sounds through a two-step
 * permission flow kept in pendingPermissionType and pendingTrackIndex, share or download tracks,
 * or fetch track info into a dialog.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio616643 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.TrackSelectionListener,
    PlaylistAdapter.ContextMenuListener
{
 public class AudioCacheServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive( Context context, Intent intent )
  {
  } // onReceive()
 } // class AudioCacheServiceReceiver

 /**
  * Registered in onStart for the service's state, position, now-playing text, track and error
  * actions. Every broadcast is dropped unless the service currently holds this activity's
  * playlist, so playback of another list never changes this screen's bar.
  */
 public class AudioServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive( Context context, Intent intent )
  {
   String action = intent.getAction();

   // Ignore broadcast messages from AudioService when the user is listening to something else.
   if ( !isPlayingPlaylist() ) return;

   if ( "com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED".equals( action ) )
   {
    String sState = intent.getStringExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.STATE" );
    intent.getIntExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0 );

    // Enum.valueOf throws if the STATE extra is missing or is not exactly one of the PlaybackState
    // constant names, so the sender must put the constant's name() here.
    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( sState );

    // Each state sets play/pause visibility and the paused blink: Playing redraws the whole bar
    // and stops blinking, Paused starts the current-time label blinking, and Stopped and Preparing
    // reset the position to 0:00.
    switch ( state )
    {
     case Playing:
      updatePlayerUi();
      updatePlayPauseButtons( true );
      stopBlinking();
      break;

     case Paused:
      updatePlayPauseButtons( false );
      startBlinking();
      break;

     case Stopped: {
      // onStop nulls the seekBar field, so a Stopped broadcast that arrives before updatePlayerUi
      // runs again looks the view up and caches it for the following broadcasts.
      SeekBar seekBar = Audio616643.this.seekBar;
      if ( seekBar == null )
      {
       seekBar = (SeekBar)findViewById( R.id.seekbar );
       Audio616643.this.seekBar = seekBar;
      }

      if ( seekBar != null ) seekBar.setProgress( 0 );
      setCurrentTime( "0:00" );
      updatePlayPauseButtons( false );

      stopBlinking();
      // Clears the title only when it shows a track's text; when it already reads the no-track
      // string it is kept, so the placeholder survives a stop.
      if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) ) setTrackTitle( "" );
     }
     break;

     case Preparing:
      if ( audioService != null )
      {
       // While preparing, the title is taken straight from the service instead of waiting for a
       // NOW_PLAYING_TEXT broadcast.
       setTrackTitle( audioService.getNowPlayingText() );
      }
      updatePlayPauseButtons( true );
      stopBlinking();
      if ( seekBar != null ) seekBar.setProgress( 0 );
      setCurrentTime( "0:00" );
      break;

     default:
      break;
    }
    // Row appearance follows playback state, so the whole adapter is redrawn after every state
    // broadcast; recyclerView is set in onCreate and is not null-checked here.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if ( adapter != null )
    {
     adapter.notifyDataSetChanged();
    }
   }
   else if ( "com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED".equals( action ) )
   {
    // Update the SeekBar position:
    if ( seekBar != null )
    {
     // The position is in the same units as the seek bar's max, which updatePlayerUi takes from
     // getDuration; a missing extra counts as 0 and shows as 0:00.
     int nPos = intent.getIntExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.SEEK_POSITION", 0 );
     seekBar.setProgress( nPos );
     setCurrentTime( TimeFormatter.format( nPos ) );
    }
   }
   else if ( "com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
   {
    String s = intent.getStringExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.NOW_PLAYING_TEXT" );
    // An absent or empty text is shown as the no-track string.
    if ( ( s == null ) || ( s.length() == 0 ) )
    {
     s = getString( R.string.no_track );
    }
    else
    {
     // With the service stopped, a non-empty text is blanked unless the title currently shows the
     // no-track string, matching what the Stopped branch above does.
     if ( ( audioService != null ) && ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) )
     {
      if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) ) s = "";
     }
    }
    setTrackTitle( s );
   }
   else if ( !"com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED".equals( action ) &&
             "com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR".equals( action ) )
   {
    String sMessage = intent.getStringExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE" );
    if ( sMessage != null )
    {
     setTrackTitle( sMessage );
    }
   }
  } // onReceive()
 } // class AudioServiceReceiver

 /**
  * Handles results from Audio616643_PlaylistManager. The finished Playlist is read back through
  * the manager's static getPlaylist rather than from the Intent, so each branch fetches it there
  * and ignores a null result.
  */
 public class PlaylistManagerReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive( Context context, Intent intent )
  {
   String action = intent.getAction();
   if ( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
   {
    // True only when a service is bound and it holds either no list or one isSameAs the current
    // list; a service busy with another playlist is not handed this one. It is evaluated before
    // playlist is replaced, so it compares against the old list.
    boolean bGiveToService = !( audioService == null ||
                                ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) ) );
    // Modes come from the saved preferences first (see getRepeatMode) and are copied onto the
    // loaded list so it plays in the user's saved modes.
    Playlist.RepeatMode repeat = getRepeatMode();
    Playlist.ShuffleMode shuffle = getShuffleMode();

    Playlist loaded = Audio616643_PlaylistManager.getPlaylist();
    if ( loaded != null )
    {
     playlist = loaded;
     playlist.repeatMode = repeat;
     playlist.shuffleMode = shuffle;
     // syncServicePlaylist may already hand the list to the service; the bGiveToService block
     // below hands it over again and resets playlistIndex.
     syncServicePlaylist( playlist );
     refreshList();
     updateModeIcons();

     // The freshly loaded list is sent straight back to the manager for saving under the same JSON
     // file name.
     savePlaylist();

     if ( bGiveToService )
     {
      AudioService service = audioService;
      service.setPlaylist( playlist );
      service.playlistIndex = 0;
     }
     updatePlayerUi();

     // After a reload, a paused service that still holds this list gets the paused blink back.
     if ( ( audioService != null ) && Audio616643.this.isPlayingPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
     {
      startBlinking();
     }
    }
   }
   else if ( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
   {
    // Nothing could be loaded, so the list is rebuilt from the resource arrays; expandPlaylist
    // also expands the refresh action view, which the EXPANDED and ERROR_EXPANDING branches
    // collapse again.
    expandPlaylist();
   }
   else if ( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
   {
    // Same hand-over decision as the LOADED branch; unlike it, no savePlaylist call follows,
    // because expandPlaylist already asks the manager to save after expanding.
    boolean bGiveToService = !( audioService == null ||
                                ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) ) );
    Playlist.RepeatMode repeat = getRepeatMode();
    Playlist.ShuffleMode shuffle = getShuffleMode();

    Playlist expanded = Audio616643_PlaylistManager.getPlaylist();
    if ( expanded != null )
    {
     playlist = expanded;
     playlist.repeatMode = repeat;
     playlist.shuffleMode = shuffle;

     syncServicePlaylist( playlist );
     refreshList();
     updateModeIcons();

     if ( bGiveToService )
     {
      AudioService service = audioService;
      service.setPlaylist( playlist );
      service.playlistIndex = 0;
     }
    }
    // Collapsed even when no playlist came back, so the refresh action never stays expanded after
    // an expansion ends.
    hideRefreshAction();
   }
   else if ( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
   {
    // No action
   }
   else if ( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.ERROR".equals( action ) )
   {
    String sError = intent.getStringExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS" );
    if ( sError != null )
    {
     // STATUS carries a PlaylistStatus constant name, and valueOf throws on anything else; only
     // ERROR_EXPANDING is acted on, collapsing the action view that expandPlaylist expanded.
     PlaylistStatus ps = PlaylistStatus.valueOf( sError );
     switch ( ps )
     {
      case ERROR_EXPANDING:
       hideRefreshAction();
       break;

      default:
       break;
     }
    }
   }
  } // onReceive()
 } // class PlaylistManagerReceiver

 /**
  * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both branches
  * are empty, so a result changes nothing on this screen.
  */
 public class SetRingtoneReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive( Context context, Intent intent )
  {
   String action = intent.getAction();
   
   if ( "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET".equals( action ) )
   {
    
   }
   else if ( "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR".equals( action ) )
   {
    
   }
  } // onReceive()
 } // class SetRingtoneReceiver
 
 /**
  * Worker-thread pass, started when the cache service connects, that walks the playlist and
  * reconciles each track's cache record with the files on disk and with what the audio service is
  * playing. It returns true when any record changed so onPostExecute can redraw the list. It reads
  * activity.playlist, audioService and cacheService from the worker thread, and onStop cancels it.
  */
 final class CacheSyncTask extends AsyncTask
 {
  /**
   * Set by cacheConnection right before execute; doInBackground dereferences it first, so a task
   * started without it fails at once.
   */
  Audio616643 activity;

  @Override
  protected final Object doInBackground( Object[] params )
  {
   Playlist playlist = activity.playlist;
   if ( playlist != null && activity.cacheService != null )
   {
    boolean bChanged = false;
    // Both connectivity flags are read once per run, so a change during the run is seen only on
    // the next run.
    boolean bWifi = ConnectivityUtil.isWifi();
    boolean bPodcastDownloadFlag = ConnectivityUtil.isOnline();

    if ( activity.audioService != null )
    {
     // The service's current item matters only when the service holds this same list; otherwise
     // AudioItem.empty() is compared instead, so bItemIsPlaying is tested against an item that is
     // not the service's.
     boolean bPlayingPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
     AudioItem currentItem = ( bPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty() );

     int n = activity.playlist.size();

     for ( int i = 0; i < n && !isCancelled(); i++ )
     {
      AudioItem item = activity.playlist.getItem( i );
      // Null entries are skipped and never count as a change.
      if ( item == null ) continue;

      String sFilename = item.uri;
      boolean bItemIsPlaying = item.matches( currentItem );

      CacheItem cacheItem = null;
      if ( activity.cacheService.hasItem( sFilename ) )
      {
       cacheItem = activity.cacheService.getCacheItem( sFilename );
       // A pinned record stays pinned only when on Wi-Fi with a non-empty file name whose file
       // exists at the cache path; off Wi-Fi the pin is cleared even when the file is there.
       if ( cacheItem.pinned )
       {
        if ( ( bWifi && activity.cacheService != null && cacheItem.fileName != null &&
          cacheItem.fileName.length() > 0 && new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() ) )
        {
         // no action; file exists
        }
        else
        {
         // pinned file is missing; clear pinned flag
         activity.cacheService.setItemFlag( sFilename, false );
         bChanged = true;
        }
       }
       else
       {
        // An unpinned DOWNLOADED record goes through the same Wi-Fi-and-file test: passing sets
        // its flag, failing resets it to NONE, and either way bChanged is set.
        if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
        {
         if ( bWifi && activity.cacheService != null && cacheItem.fileName != null &&
           cacheItem.fileName.length() > 0 && new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() )
         {
          // downloaded file exists; update state
          activity.cacheService.setItemFlag( sFilename, true );
         }
         else
         {
          // downloaded file is missing; reset state
          activity.cacheService.setItemState( sFilename, CacheItem.CacheState.NONE );
         }
         bChanged = true;
        }
       }

       CacheItem.CacheState state = cacheItem.state;
       // QUEUED items are requested for download only while online, and only when the item is
       // cacheable and not a live stream.
       if ( bPodcastDownloadFlag && state == CacheItem.CacheState.QUEUED )
       {
        if ( item.isCacheable() && !item.type.isLiveStream() )
        {
         activity.cacheService.requestDownload( item.uri );
        }
       }
       else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) &&
                 !( bPlayingPlaylist && bItemIsPlaying ) )
       {
        // This item is playing or streaming, but it shouldn't be
        activity.cacheService.setItemState( sFilename, CacheItem.CacheState.STOPPED );
        bChanged = true;
       }
      }

      // The row the service is actually on gets STREAMING or PLAYING while playing, or PAUSED
      // while paused, after the pass above set any other playing or streaming row to STOPPED; a
      // stopped service leaves this row's record as it is.
      if ( bPlayingPlaylist && bItemIsPlaying )
      {
       if ( activity.audioService.isPlaying() )
       {
        // Playing
        AudioCacheService cache = activity.cacheService;
        CacheItem.CacheState newState = ( activity.audioService.isStreaming() ?
                                          CacheItem.CacheState.STREAMING :
                                          CacheItem.CacheState.PLAYING );
        cache.setItemState( sFilename, newState );
        bChanged = true;
       }
       else if ( activity.audioService.isPaused() )
       {
        // Paused
        activity.cacheService.setItemState( sFilename, CacheItem.CacheState.PAUSED );
        bChanged = true;
       }
      }
     } // for
    }
    else
    {
     // Without a bound audio service only the pinned and downloaded file checks run; PLAYING and
     // STREAMING states are left untouched because nothing is known about playback.
     int n = activity.playlist.size();

     for ( int i = 0; i < n && !isCancelled(); i++ )
     {
      AudioItem item = activity.playlist.getItem( i );
      if ( item == null ) continue;

      String sFilename = item.uri;
      CacheItem cacheItem = null;

      if ( activity.cacheService.hasItem( sFilename ) )
      {
       cacheItem = activity.cacheService.getCacheItem( sFilename );
       if ( cacheItem.pinned )
       {
        if ( ( bWifi && activity.cacheService != null && cacheItem.fileName != null &&
          cacheItem.fileName.length() > 0 && new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() ) )
        {
         // no action; file exists
        }
        else
        {
         // pinned file is missing; clear pinned flag
         activity.cacheService.setItemFlag( sFilename, false );
         bChanged = true;
        }
       }
       else
       {
        if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
        {
         if ( bWifi && activity.cacheService != null && cacheItem.fileName != null &&
           cacheItem.fileName.length() > 0 && new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() )
         {
          // downloaded file exists; update state
          activity.cacheService.setItemFlag( sFilename, true );
         }
         else
         {
          // downloaded file is missing; reset state
          activity.cacheService.setItemState( sFilename, CacheItem.CacheState.NONE );
         }
         bChanged = true;
        }
       }
      }
     } // for
    } // else...
    // Boxed to Boolean for the Object result type; onPostExecute unboxes it, so every return path
    // must give a Boolean.
    return bChanged;
   }
   else if ( activity.playlist != null )
   {
    AudioCacheService service = activity.cacheService;
   }
   return false;
  }

  @Override
  protected final void onPostExecute( Object result )
  {
   // Runs on the main thread and redraws only when this run changed at least one record and the
   // list view exists.
   boolean bChanged = (Boolean)result;
   if ( isCancelled() == false && bChanged && activity.recyclerView != null )
   {
    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    if ( adapter != null )
    {
     adapter.notifyDataSetChanged();
    }
   }
  }

  /**
   * Needs no cleanup: the loop checks isCancelled between tracks, and a cancelled task's result
   * never reaches onPostExecute.
   */
  @Override
  protected final void onCancelled()
  {

  }
 } // class CacheSyncTask

 // ==============================================================================================
 private static boolean enabled = true;
 /**
  * Static and shared by every instance of this screen; isParentReachable asks it about the parent
  * screen.
  */
 private static AndromoActivity.NavigationHelper parentNavigator = new AndromoActivity.NavigationHelper();
 /**
  * -1 means not resolved yet; onCreate fills it from ContentHelper, and both share paths pass it
  * to getContentLabel for the generic message.
  */
 int themeId = -1;

 /**
  * Maps a RingtoneManager type to its localized label for toasts; any other value throws, so
  * callers pass only the three types that setAsSound is given.
  */
 private String getTypeLabel( int type )
 {
  String s = "?";
  switch ( type )
  {
   case RingtoneManager.TYPE_RINGTONE:
    s = getString( R.string.ringtone );
    break;

   case RingtoneManager.TYPE_NOTIFICATION:
    s = getString( R.string.notification_sound );
    break;

   case RingtoneManager.TYPE_ALARM:
    s = getString( R.string.alarm_sound );
    break;

   default:
    throw new IllegalArgumentException( "Invalid type: " + type );
  }
  return s;
 }

 /**
  * The Intent carries only the file name, so the list itself travels through the manager's static
  * slot, which must be set before startService.
  */
 private void savePlaylist()
 {
  // Persist playlist and current position.
  Intent intent = new Intent( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.action.SAVE",
                              null,
                              this,
                              Audio616643_PlaylistManager.class );
  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME",
                   "Audio616643_playlist.json" );
  Audio616643_PlaylistManager.setPlaylist( playlist );
  startService( intent );
 }

 /**
  * Seeds the manager's static slot with a list built from the expander settings (id, load policy,
  * current modes, owning class) and asks the manager to expand it from the four resource arrays
  * and save it afterwards. The refresh action view is expanded until a PLAYLIST_EXPANDED or
  * ERROR_EXPANDING broadcast collapses it.
  */
 private void expandPlaylist()
 {
  Intent intent = new Intent( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.action.EXPAND",
                              null,
                              this.getApplicationContext(),
                              Audio616643_PlaylistManager.class );
  Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
  // The same id is used for the list onCreate builds from resources when the playlist is not
  // expandable.
  expander.playlistId = "Audio616643/playlist_3";
  expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
  expander.shuffleMode = getShuffleMode();
  expander.repeatMode = getRepeatMode();
  expander.ownerClassName = this.getClass().getName();

  Audio616643_PlaylistManager.setPlaylist( expander.build() );

  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616643_track_files );
  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616643_track_titles );
  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616643_track_descriptions );
  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616643_track_types );
  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616643_playlist.json" );
  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
  startService( intent );

  // When the menu is not inflated yet, the request is remembered in startProgressPending and
  // applied in onCreateOptionsMenu.
  showRefreshAction();
 }

 /**
  * The toolbar refresh item; null until onCreateOptionsMenu finds it and whenever refresh is
  * disabled. Expanding its action view marks a load or expansion in progress.
  */
 private MenuItem refreshItem;
 /**
  * True when an expanded refresh action was asked for before refreshItem existed; saved in the
  * instance state so it survives recreation.
  */
 private boolean startProgressPending;

 /**
  * Track whose info is being fetched; set before showDialog(DIALOG_WAIT) and cleared once the info
  * dialog is posted or the fetch is cancelled. It is saved in the instance state, and onCreate
  * treats a restored one as a pending info request.
  */
 AudioItem infoItem;
 /**
  * The running background fetch for the info dialog, kept so the wait dialog's cancel and
  * onDestroy can cancel it.
  */
 TrackInfoTask infoLoader;
 boolean showingTrackInfo;
 private View trackInfoView;
 /**
  * Scroll offset of the info dialog's scroll view; saved across recreation and reapplied after the
  * description is filled in.
  */
 int trackInfoScrollY;
 /**
  * These strings are the info dialog's contents, filled by fillTrackInfo and saved in the instance
  * state so a recreated dialog can be drawn without fetching again.
  */
 String trackInfoTitle;
 String trackInfoAlbum;
 String trackInfoArtist;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;
 /**
  * Compared by isNewUrl to decide whether a live stream's metadata is fetched again; restored from
  * the "LastBad7Html" bundle key.
  */
 volatile String lastUrl;

 /**
  * Yields "audio_event" from the lower-cased prefix.
  */
 private static String eventName()
 {
  return "Audio".toLowerCase() + "_event";
 }

 private SetRingtoneReceiver ringtoneReceiver;
 private PlaylistManagerReceiver playlistManagerReceiver;
 /**
  * Created first in onCreate; onStart and onStop register and unregister all three receivers
  * through it, so it must exist before onStart.
  */
 private LocalBroadcastManager broadcastManager;

 /**
  * Builds share text for a track: its title, then any of album, artist and year in parentheses,
  * comma-separated in that order, then the URI when the item is shareable, all passed to
  * listening_to. Example: title "Song", no album, artist "A", year "1990" gives "Song (A, 1990)".
  * An untitled track uses its URI instead.
  */
 private String describeTrack( AudioItem item )
 {
  String message = "";
  if ( item != null )
  {
   String title = item.title;
   if ( ( title != null ) && ( title.length() > 0 ) )
   {
    String album = item.album;
    String artist = item.artist;
    String year = item.year;

    boolean bHasAlhum = ( ( album != null ) && ( album.length() > 0 ) );
    boolean bHasArtist = ( ( artist != null ) && ( artist.length() > 0 ) );
    boolean bHasYear = ( ( year != null ) && ( year.length() > 0 ) );
    if ( bHasAlhum || bHasArtist || bHasYear )
    {
     title = title + " (";
     if ( bHasAlhum )
     {
      title = title + album;
      if ( bHasArtist )
      {
       title = title + ", " + artist;
      }
      if ( bHasYear )
      {
       title = title + ", " + year;
      }
     }
     else
     {
      if ( bHasArtist )
      {
       title = title + artist;
       if ( bHasYear )
       {
        title = title + ", " + year;
       }
      }
      else
      {
       if ( bHasYear )
       {
        title = title + year;
       }
      }
     }
     title += ")";
    }
    message = title;
    if ( item.isShareable() )
    {
     if ( message.length() > 0 ) message += " ";
     message += item.uri;
    } // if ( item.isShareable() )
   }
   else
   {
    // Item has no title.
    String fileName = item.uri;
    if ( ( fileName != null ) && ( fileName.length() > 0 ) ) message = item.uri;
   }
  }

  // Every path ends here, so even a null item returns the listening_to string with an empty
  // argument rather than an empty result.
  message = getString( R.string.listening_to, message );
  return message;
 }

 /**
  * A device counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager
  * also counts as a phone. This hides the ringtone menu entry and refuses ringtones on devices
  * without telephony.
  */
 private boolean isPhone()
 {
  TelephonyManager tel = (TelephonyManager)this.getSystemService( Context.TELEPHONY_SERVICE );
  return ( tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
 }

 /**
  * Setting any sound needs mounted external storage; setAsSound checks this before sending
  * anything to the ringtone service.
  */
 private static boolean isExternalStorageMounted()
 {
  String state = Environment.getExternalStorageState();
  return ( Environment.MEDIA_MOUNTED.equals( state ) );
 }

 /**
  * Tints the shuffle button with primaryColor while shuffling and secondaryColor while sequential;
  * the drawable itself is reset only in the SEQUENTIAL and default cases.
  */
 private void updateShuffleIcon( Playlist.ShuffleMode mode )
 {
  ImageButton imageButton = (ImageButton)findViewById( R.id.indicator_shuffle );
  if ( imageButton != null )
  {
   int colorId = secondaryColor;

   switch ( mode )
   {
    case SEQUENTIAL:
     imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
     colorId = secondaryColor;
     break;

    case SHUFFLE:
     colorId = primaryColor;
     break;

    default:
     imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
     imageButton.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
     return;
   } // switch
   imageButton.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
  }
 }

 /**
  * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
  * primaryColor and ALL_TRACKS the plain icon in primaryColor; the setColorFilter after the switch
  * sets the final tint.
  */
 private void updateRepeatIcon( Playlist.RepeatMode mode )
 {
  ImageView imageView = (ImageView)findViewById( R.id.indicator_repeat );
  if ( imageView != null )
  {
   int color = secondaryColor;
   switch ( mode )
   {
    case OFF:
     imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
     break;

    case ONE_TRACK:
     imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
     color = primaryColor;
     break;

    case ALL_TRACKS:
     imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
     imageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
     color = primaryColor;
     break;

    default:
     imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
     imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
     return;
   }
   imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
  }
 }

 /**
  * Both modes are read through the getters, so saved preferences win over the list's own values.
  */
 private void updateModeIcons()
 {
  updateShuffleIcon( getShuffleMode() );
  updateRepeatIcon( getRepeatMode() );
 }

 /**
  * Shows pause only while playing and the service holds this activity's list; otherwise play is
  * shown, so playback of another list still offers play here. Both buttons are looked up on first
  * use and cached.
  */
 private void updatePlayPauseButtons( boolean playing )
 {
  // Play/Pause buttons in toolbar:
  boolean bPlayingPlaylist = ( playing && isPlayingPlaylist() );
  if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
  if ( playButton != null )
  {
   if ( bPlayingPlaylist )
   {
    playButton.setVisibility( View.GONE );
   }
   else
   {
    playButton.setVisibility( View.VISIBLE );
   }
  }

  if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
  if ( pauseButton != null )
  {
   if ( bPlayingPlaylist )
   {
    pauseButton.setVisibility( View.VISIBLE );
   }
   else
   {
    pauseButton.setVisibility( View.GONE );
   }
  }
 }

 /**
  * Expands the refresh item's action view when the menu exists; otherwise records the request in
  * startProgressPending for onCreateOptionsMenu.
  */
 private void showRefreshAction()
 {
  boolean b = true;

  if ( refreshItem != null )
  {
   MenuItemCompat.expandActionView( refreshItem );
   b = false;
  }

  startProgressPending = b;
 }

 /**
  * Also clears the pending flag, so a later menu inflation doesn't expand the action view for a
  * load that already ended.
  */
 private void hideRefreshAction()
 {
  if ( refreshItem != null )
  {
   MenuItemCompat.collapseActionView( refreshItem );
  }

  startProgressPending = false;
 }

 /**
  * Both buttons share one listener, which tells them apart by its which argument; dismissing with
  * back or an outside touch goes to the cancel listener.
  */
 private void showConfirmDialog( String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener )
 {
  new AlertDialog.Builder( this )
   .setMessage( message )
   .setPositiveButton( android.R.string.ok, listener )
   .setNegativeButton( android.R.string.cancel, listener )
   .setOnCancelListener( cancelListener )
   .create()
   .show();
 }

 /**
  * First step of setting a sound when the app may not write system settings: stores the pending
  * type and track, then offers to open the system write-settings screen for this package. The
  * result returns to onActivityResult under REQUEST_WRITE_SETTINGS, which replays the pending
  * action; declining or cancelling resets both pending values to -1.
  */
 private void requestSettingsWrite( final int type, final int trackIndex )
 {
  pendingPermissionType = type;
  pendingTrackIndex = trackIndex;

  showConfirmDialog( getString( R.string.write_settings_permission_request ),
                     new DialogInterface.OnClickListener()
                     {
                      @Override
                      public final void onClick( DialogInterface dialog, int which )
                      {
                       switch ( which )
                       {
                        case DialogInterface.BUTTON_POSITIVE:
                         Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                         intent.setData( Uri.parse( "package:com.brilenor.lawasklasikoffline.dangdut" ) );
                         startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                         break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                         pendingPermissionType = -1;
                         pendingTrackIndex = -1;
                         break;
                       }
                      }
                     },
                     new DialogInterface.OnCancelListener()
                     {
                      @Override
                      public final void onCancel( DialogInterface dialog )
                      {
                       pendingPermissionType = -1;
                       pendingTrackIndex = -1;
                      }
                     } );
 }

 /**
  * Second step of setting a sound, which needs the storage-write permission. Without it, the code
  * explains first when the rationale should be shown, or asks directly; the menu id is the request
  * code so onRequestPermissionsResult knows which sound type to set. With the permission,
  * setAsSound runs at once and the pending values are cleared.
  */
 private void requestSaveAction( final int type, final int trackIndex )
 {
  pendingPermissionType = type;
  pendingTrackIndex = trackIndex;

  if ( ContextCompat.checkSelfPermission( this,
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE )
       != PackageManager.PERMISSION_GRANTED )
  {
   // We don't have permission to do what we need to do. Have we asked for permission
   // previously and been told "no"? If so, we need to explain to the user why we
   // need the permission.

   if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                                                             Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
   {
    showConfirmDialog( getString( R.string.file_save_permission_request ),
                       new DialogInterface.OnClickListener()
                       {
                        @Override
                        public final void onClick( DialogInterface dialog, int which )
                        {
                         switch ( which )
                         {
                          case DialogInterface.BUTTON_POSITIVE:
                           // The request code is pendingPermissionType, equal to type here, so the
                           // result maps back to MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM.
                           ActivityCompat.requestPermissions( Audio616643.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              pendingPermissionType );
                           break;

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                           pendingPermissionType = -1;
                           pendingTrackIndex = -1;
                           break;
                         }
                        }
                       },
                       new DialogInterface.OnCancelListener()
                       {
                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                         pendingPermissionType = -1;
                         pendingTrackIndex = -1;
                        }
                       } );
   }
   else
   {
    // No rationale is needed yet, so the system prompt is shown directly with the menu id as
    // request code.
    ActivityCompat.requestPermissions( this,
                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                       type );
   }
  }
  else
  {
   // We have permission; do the action!
   switch ( type )
   {
    // Menu ids map to RingtoneManager types; any other type does nothing but still clears the
    // pending state below.
    case MENU_RINGTONE:
     setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
     break;

    case MENU_NOTIFICATION:
     setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
     break;

    case MENU_ALARM:
     setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
     break;

    default:
     break;
   } // switch
   pendingPermissionType = -1;
   pendingTrackIndex = -1;
  }
 }

 /**
  * Activity result code for the system write-settings screen, checked in onActivityResult.
  */
 private static final int REQUEST_WRITE_SETTINGS = 50;

 /**
  * Checks the request and hands the track to SetRingtoneService: it needs mounted external
  * storage, a playlist, a valid index and a track that is not a live stream, and ringtones also
  * need isPhone. Each failure shows a toast and stops; the service receives the item, the
  * playlist's folder and the type.
  */
 private void setAsSound( int trackIndex, int type )
 {
  if ( isExternalStorageMounted() )
  {
   AudioItem item = null;
   Playlist playlist = Audio616643.this.playlist;
   if ( playlist != null )
   {
    if ( playlist.isValidIndex( trackIndex ) ) item = playlist.getItem( trackIndex );
    if ( item != null )
    {
     if ( item.type.isLiveStream() )
     {
      Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
      return;
     }

     // Notification and alarm sounds are allowed on devices without telephony; only the ringtone
     // type is refused there.
     if ( !isPhone() && ( type == RingtoneManager.TYPE_RINGTONE ) )
     {
      Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
      return;
     }

     Intent intent = new Intent( Audio616643.this, SetRingtoneService.class );
     intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_ITEM", item );
     intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
     intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_TYPE", type );
     startService( intent );
    } // if ( item != null )
    else
    {
     Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
    }
   } // if ( playlist != null ...
   else
   {
    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
   }
  }
  else
  {
   Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
  }
 }

 /**
  * The list this screen shows; broadcasts from the manager replace it, onServiceConnected may swap
  * in the service's matching instance, and CacheSyncTask reads it from its worker thread.
  */
 private Playlist playlist;
 private AudioCacheService cacheService;
 /**
  * Set from bindService's result in onStart and again on connect; onStop unbinds only when it is
  * set.
  */
 private boolean cacheServiceBound;
 private AdTracker adTracker;
 private PlayerType playbackSource = PlayerType.STREAM;
 private Toast toast = null;
 /**
  * Main-thread handler; showTrackInfo posts through it so dialog work runs on the UI thread even
  * when called from a background task's listener.
  */
 private final Handler handler = new Handler();
 /**
  * The visibility the blinker applies on its next tick; flipped after each tick.
  */
 private boolean blinkVisible = false;

 private AudioService audioService;
 /**
  * On connect, takes the service from the binder's reference, redraws the bar, restores the paused
  * blink, reconciles playlists and runs any pending autoplay.
  */
 private ServiceConnection audioConnection = new ServiceConnection()
 {
  @Override
  public final void onServiceConnected( ComponentName cn, IBinder icicle )
  {
   ServiceBinder binder = (ServiceBinder)icicle;
   AudioService audioService = (AudioService)binder.reference.get();
   Audio616643.this.audioService = audioService;
   serviceBound = true;
   updatePlayerUi();

   // Am I playing now?
   if ( ( audioService != null ) && isPlayingPlaylist() )
   {
    AudioService.PlaybackState state = audioService.getPlaybackState();
    if ( state == AudioService.PlaybackState.Paused )
    {
     startBlinking();
    }
   }

   if ( playlist != null && audioService != null )
   {
    Playlist playlistToGiveToService = audioService.getPlaylist();
    // A service holding no list, or an empty one, is given this activity's list with autoplay off.
    if ( playlistToGiveToService == null || playlistToGiveToService.size() == 0 )
    {
     audioService.setPlaylist( playlist );
     audioService.playlistIndex = 0;
     audioService.setAutoPlay( false );
    }
    else if ( playlist.isSameAs( playlistToGiveToService ) )
    {
     // When the service already holds an equivalent list, the activity adopts that instance, so
     // both share one object and the adapter is pointed at it.
     playlist = playlistToGiveToService;
     audioService.playlistIndex = 0;
     audioService.setAutoPlay( false );
     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
     if ( adapter != null )
     {
      adapter.setPlaylist( playlistToGiveToService );
     }
    }

    // Handle any "autoplay" options:
    if ( autoPlayTrack >= 0 )
    {
     // A track from the starting Intent wins over autoPlayPending; both are consumed here so a
     // later reconnect doesn't start playback again. This needs a playlist; without one the
     // request waits for refreshList.
     playTrack( autoPlayTrack );
     autoPlayTrack = -1;
     autoPlayPending = false;
    }
    else if ( autoPlayPending )
    {
     playTrack( 0 );
     autoPlayPending = false;
    }
   }

   // Icons are redrawn because getShuffleMode and getRepeatMode can now fall back to the service's
   // modes.
   updateModeIcons();
  }

  @Override
  public final void onServiceDisconnected( ComponentName cn )
  {
   // audioService itself is kept after a disconnect; onDestroy clears it.
   serviceBound = false;
  }
 };

 /**
  * On connect, switches the cache service to the shared "audio_cache.dat" file and merges this
  * screen's own cache file into it before starting a CacheSyncTask, so the task reads the merged
  * records. The task is cancelled in onStop.
  */
 private ServiceConnection cacheConnection = new ServiceConnection()
 {
  @Override
  public final void onServiceConnected( ComponentName cn, IBinder icicle )
  {
   cacheService = (AudioCacheService)( (ServiceBinder)icicle ).reference.get();
   cacheServiceBound = true;
   cacheService.switchCache( "audio_cache.dat" );
   cacheService.mergeAndDelete( "Audio616643_cache.dat" );

   cacheSyncTask = new CacheSyncTask();
   cacheSyncTask.activity = Audio616643.this;
   cacheSyncTask.execute();
  }

  @Override
  public final void onServiceDisconnected( ComponentName cn )
  {
   cacheServiceBound = false;
   // A lost cache connection also drops adTracker and the cacheService reference.
   adTracker = null;
   cacheService = null;
  }
 };

 // Toggles the current time label on and off while playback is paused.
 private DelayedRunnable blinker = new DelayedRunnable( new Runnable()
 {
  @Override
  public final void run()
  {
   if ( currentTimeView != null )
   {
    currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
    blinkVisible = !blinkVisible;
   }
  }
 } );

 /**
  * The running cache reconciliation; onStop cancels and drops it.
  */
 private CacheSyncTask cacheSyncTask;
 private boolean serviceBound = false;
 /**
  * Set while a bind is issued but onServiceConnected hasn't run yet, so onStart and playTrack
  * don't bind twice; onStop unbinds when either this or serviceBound is set.
  */
 private boolean bindRequested = false;
 /**
  * Request to start the first track once both the playlist and the service exist; onCreate sets it
  * false, and refreshList and onServiceConnected consume it.
  */
 private boolean autoPlayPending;

 /**
  * True when the bound service holds this activity's list, judged by isSameAs; it says nothing
  * about playing versus paused. Broadcast handlers and controls use it to ignore playback of other
  * lists.
  */
 private boolean isPlayingPlaylist()
 {
  // The correct answer determines the icon for the toolbar's Play/Pause button:
  return ( audioService != null && playlist != null &&
           playlist.isSameAs( audioService.getPlaylist() ) );
 }

 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;

 /**
  * Below API 23 writing system settings needs no runtime grant, so the result is true; from API 23
  * Settings.System.canWrite decides.
  */
 private boolean canWriteSettings()
 {
  boolean ok = true;
  if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
  {
   if ( !Settings.System.canWrite( this ) ) ok = false;
  }
  return ok;
 }

 /**
  * Switches for the context menu entries and the toolbar share button; all start enabled and
  * nothing in this class changes them.
  */
 private boolean ringtoneEnabled = true;
 private boolean notificationEnabled = true;
 private boolean alarmEnabled = true;
 private boolean shareEnabled = true;
 private boolean shareActionEnabled = true;
 /**
  * Whether the refresh menu item is kept; true for expandable playlists and saved across
  * recreation.
  */
 private boolean refreshEnabled;

 /**
  * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's playback
  * state and current index, in this activity's private preferences; restoreListPosition reads back
  * only listIndex.
  */
 private void saveListPosition()
 {
  if ( layoutManager != null )
  {
   int iIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
   if ( iIndex == -1 ) iIndex = 0;
   SharedPreferences prefs = getPreferences( 0 );
   if ( prefs != null )
   {
    SharedPreferences.Editor editor = prefs.edit();
    if ( editor != null )
    {
     editor.putInt( "listIndex", iIndex );
     if ( playlist != null )
     {
      editor.putString( "playerState", playlist.playbackState.name() );
      editor.putInt( "currentTrack", playlist.getCurrentIndex() );
     }
     editor.commit();
    }
   }
  }
 }

 /**
  * Asks the manager to load the saved JSON copy with maxAgeMillis as its max age; onCreate passes
  * 0 while track info was showing and one day otherwise, and onRestart passes one day. The
  * receiver's LOADED branch adopts the result, and its NOT_LOADED branch falls back to expansion.
  */
 private void loadPlaylistIfStale( long maxAgeMillis )
 {
  Intent intent = new Intent( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.action.LOAD",
                              null,
                              this,
                              Audio616643_PlaylistManager.class );
  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616643_playlist.json" );
  intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
  startService( intent );
 }

 /**
  * Scrolls to the stored row, 0 when none is stored; refreshList calls this on every update, so
  * each list change scrolls back to the last saved row.
  */
 private void restoreListPosition()
 {
  int iIndex = 0;
  SharedPreferences prefs = getPreferences( 0 );
  if ( prefs != null )
  {
   iIndex = prefs.getInt( "listIndex", 0 );
   if ( layoutManager != null ) layoutManager.scrollToPosition( iIndex );
  }
 }

 /**
  * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
  */
 private boolean retaining;
 /**
  * Whether the resource arrays describe a list the manager must expand rather than one built
  * directly; decides the save in onStop and the reload in onRestart, and is saved across
  * recreation.
  */
 private boolean playlistExpandable;
 /**
  * DIALOG_WAIT starts the info fetch in onPrepareDialog, and DIALOG_TRACK_INFO shows its result.
  */
 static final int DIALOG_TRACK_INFO = 2;
 static final int DIALOG_WAIT = 3;

 // Track index passed in the starting Intent to be played automatically.
 private int autoPlayTrack = -1;

 /**
  * True for a non-null URI that differs from lastUrl; a null URI is never new.
  */
 private boolean isNewUrl( String uri )
 {
  return ( uri != null ) && !uri.equals( lastUrl );
 }

 @Override
 protected boolean getHandleCustomWindowColor()
 {
  return false;
 }

 /**
  * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the getPreferences
  * file used for the list position.
  */
 private SharedPreferences getPrefs()
 {
  return getSharedPreferences( "com.brilenor.lawasklasikoffline.dangdut.AudioActivity", 0 );
 }

 /**
  * Returns SEQUENTIAL when nothing is stored; valueOf throws on a stored value that isn't a
  * ShuffleMode name, and null comes back only when no preferences object is returned.
  */
 private Playlist.ShuffleMode loadShuffleMode()
 {
  Playlist.ShuffleMode shuffle = null;
  SharedPreferences prefs = getPrefs();
  if ( prefs != null )
  {
   String value = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
   shuffle = Playlist.ShuffleMode.valueOf( value );
  }
  return shuffle;
 }

 /**
  * The saved preference wins; the list's mode, then the service's, then SEQUENTIAL are used only
  * when loadShuffleMode returns null.
  */
 private Playlist.ShuffleMode getShuffleMode()
 {
  Playlist.ShuffleMode shuffle = loadShuffleMode();
  if ( shuffle == null )
  {
   if ( playlist != null )
   {
    shuffle = playlist.shuffleMode;
   }
   else
   {
    if ( audioService != null )
    {
     shuffle = audioService.getShuffleMode();
    }
    else
    {
     shuffle = Playlist.ShuffleMode.SEQUENTIAL;
    }
   }
  }
  return shuffle;
 }

 private Playlist.RepeatMode loadRepeatMode()
 {
  Playlist.RepeatMode repeat = null;
  SharedPreferences prefs = getPrefs();
  if ( prefs != null )
  {
   String value = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
   repeat = Playlist.RepeatMode.valueOf( value );
  }
  return repeat;
 }

 /**
  * Same order as getShuffleMode: the saved preference, then the list, then the service, then OFF.
  */
 private Playlist.RepeatMode getRepeatMode()
 {
  Playlist.RepeatMode repeat = loadRepeatMode();
  if ( repeat == null )
  {
   if ( playlist != null )
   {
    repeat = playlist.repeatMode;
   }
   else
   {
    if ( audioService != null )
    {
     repeat = audioService.getRepeatMode();
    }
    else
    {
     repeat = Playlist.RepeatMode.OFF;
    }
   }
  }
  return repeat;
 }

 /**
  * Applies a shuffle mode to the activity's list and to the service's list, reshuffling on
  * SHUFFLE. The service list is reshuffled separately only when it does not match the activity's
  * list, or there is no activity list. The mode is then drawn, saved under PLAYLIST_MODE, and
  * toasted when a message is given.
  */
 private void setPlaylistOrder( Playlist.ShuffleMode mode, String message )
 {
  if ( playlist != null )
  {
   playlist.shuffleMode = mode;
   if ( mode == Playlist.ShuffleMode.SHUFFLE )
   {
    playlist.shuffle();
   }
  }
  Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );
  if ( servicePlaylist != null )
  {
   servicePlaylist.shuffleMode = mode;
   if ( mode == Playlist.ShuffleMode.SHUFFLE &&
        ( playlist != null ? !servicePlaylist.matches( playlist ) : true ) )
   {
    servicePlaylist.shuffle();
   }
  }
  updateShuffleIcon( mode );
  SharedPreferences prefs = getPrefs();
  if ( prefs != null )
  {
   SharedPreferences.Editor editor = prefs.edit();
   if ( editor != null )
   {
    editor.putString( "PLAYLIST_MODE", mode.name() );
    editor.commit();
   }
  }
  if ( message != null && message.length() > 0 )
  {
   showToast( message );
  }
 }

 /**
  * Pushes the mode to the service and the activity's list, redraws the icon, saves REPEAT_MODE and
  * toasts only a non-empty message; menu selections pass null for no toast.
  */
 private void setRepeatMode( Playlist.RepeatMode mode, String message )
 {
  if ( audioService != null )
  {
   audioService.setRepeatMode( mode );
  }
  if ( playlist != null )
  {
   playlist.repeatMode = mode;
  }
  updateRepeatIcon( mode );
  SharedPreferences prefs = getPrefs();
  if ( prefs != null )
  {
   SharedPreferences.Editor editor = prefs.edit();
   if ( editor != null )
   {
    editor.putString( "REPEAT_MODE", mode.name() );
    editor.commit();
   }
  }
  if ( message != null && message.length() > 0 )
  {
   showToast( message );
  }
 }

 /**
  * Reuses one Toast instance, changing its text on each call; empty or null text shows nothing.
  */
 private void showToast( String s )
 {
  if ( s != null && s.length() > 0 )
  {
   if ( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
   if ( toast != null )
   {
    toast.setText( s );
    toast.show();
   }
  }
 }

 // Hands the given playlist to the audio service, keeping the service's current track selected.
 private void syncServicePlaylist( Playlist newPlaylist )
 {
  if ( audioService != null && newPlaylist != null )
  {
   Playlist servicePlaylist = audioService.getPlaylist();
   if ( servicePlaylist != null )
   {
    if ( !servicePlaylist.isEqualTo( playlist ) )
    {
     // A service list that is neither the activity's current list nor isSameAs the new one
     // belongs to other playback. Return before handing anything over, so that playback is left
     // alone.
     if ( !servicePlaylist.isSameAs( newPlaylist ) )
     {
      return;
     }
     // If the service list's current index still points at the service's current item, that same
     // index is applied to the new list; otherwise the item is searched in the new list, first as
     // an item and then by its URI. Example: the service list is at 4 but its item differs, and
     // the current item sits at 2 in the new list, giving setCurrentIndex(2). An index the new
     // list rejects as invalid is not applied.
     int index = servicePlaylist.getCurrentIndex();
     if ( index == -1 || !AudioItem.matches( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
     {
      AudioItem current = audioService.getCurrentItem();
      if ( current != null )
      {
       index = newPlaylist.indexOf( current );
       if ( index == -1 )
       {
        index = newPlaylist.indexOf( current.uri );
       }
      }
      else
      {
       index = -1;
      }
     }
     if ( newPlaylist.isValidIndex( index ) )
     {
      newPlaylist.setCurrentIndex( index );
     }
    }
    // The playback state is copied whenever the service holds a list, even when the isEqualTo test
    // skipped the index work.
    newPlaylist.playbackState = audioService.getPlaybackState();
   }
   // Also reached when the service holds no list at all; as with every setPlaylist call in this
   // class, playlistIndex is reset to 0 afterwards.
   audioService.setPlaylist( newPlaylist );
   audioService.playlistIndex = 0;
  }
 }

 /**
  * Menu id (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and track waiting on a permission or
  * settings grant, -1 meaning none; both are reset together on every outcome.
  */
 private int pendingPermissionType = -1;
 private int pendingTrackIndex = -1;

 /**
  * Binds the audio service with its START action and the cache service, registers the three local
  * receivers, then redraws the bar. Each step is guarded, so a second onStart without an onStop
  * doesn't bind or register twice.
  */
 @Override
 public void onStart()
 {
  super.onStart();

  playbackSource = PodcastPreferences.getPlayerType( this );

  if ( !serviceBound && !bindRequested )
  {
   bindRequested = true;
   Intent intent = new Intent( "com.brilenor.lawasklasikoffline.dangdut.audio.action.START",
                               null,
                               this,
                               AudioService.class );
   intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0 );
   bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
  }
  if ( !cacheServiceBound )
  {
   // bindService returns false when binding fails, leaving the flag false so the next onStart
   // tries again.
   cacheServiceBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
  }

  if ( audioServiceReceiver == null )
  {
   IntentFilter intf = new IntentFilter( "com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR" );
   intf.addCategory( Intent.CATEGORY_DEFAULT );

   audioServiceReceiver = new AudioServiceReceiver();
   if ( audioServiceReceiver != null )
   {
    broadcastManager.registerReceiver( audioServiceReceiver, intf );
   }
  }

  if ( ringtoneReceiver == null )
  {
   IntentFilter intf = new IntentFilter( "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR" );
   intf.addCategory( Intent.CATEGORY_DEFAULT );

   ringtoneReceiver = new SetRingtoneReceiver();
   if ( ringtoneReceiver != null )
   {
    broadcastManager.registerReceiver( ringtoneReceiver, intf );
   }
  }

  if ( playlistManagerReceiver == null )
  {
   IntentFilter intf = new IntentFilter( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.PLAYLIST_LOADED" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.PLAYLIST_SAVED" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
   intf.addAction( "com.brilenor.lawasklasikoffline.dangdut.Audio616643.PlaylistManager.broadcast.ERROR" );
   intf.addCategory( Intent.CATEGORY_DEFAULT );

   playlistManagerReceiver = new PlaylistManagerReceiver();
   if ( playlistManagerReceiver != null )
   {
    broadcastManager.registerReceiver( playlistManagerReceiver, intf );
   }
  }

  // Runs even before the service connects; with no service the bar shows 0:00 and the no-track
  // title, and onServiceConnected redraws it.
  updatePlayerUi();
 }

 /**
  * Looks the seek bar up again and, only when it exists, syncs it with the service. With this list
  * in the service, the bar is enabled with max equal to the duration, plus the position and both
  * time labels when a track is loaded. Otherwise it is disabled at 0, the labels reset to 0:00,
  * the title shows no-track and blinking stops.
  */
 private void updatePlayerUi()
 {
  // Configure the media controls.

  SeekBar seekBar = (SeekBar)findViewById( R.id.seekbar );
  this.seekBar = seekBar;
  if ( seekBar != null )
  {
   boolean bEnable = false;

   if ( ( audioService != null ) && isPlayingPlaylist() )
   {
    bEnable = true;
    seekBar.setEnabled( true );
    if ( audioService.hasTrack() )
    {
     seekBar.setMax( audioService.getDuration() );

     // Don't override the statusText if we already have it:
     if ( titleView == null || statusText == null ||
         statusText.equals( getString( R.string.no_track ) ) )
     {
      setTrackTitle( audioService.getNowPlayingText() );
     }

     int nPos = audioService.getCurrentPosition();

     // -1 means the position is unknown and is shown as 0:00.
     if ( nPos != -1 )
     {
      seekBar.setProgress( nPos );
      setCurrentTime( TimeFormatter.format( nPos ) );
     }
     else
     {
      seekBar.setProgress( 0 );
      setCurrentTime( "0:00" );
     }

     nPos = audioService.getDuration();
     String str = ( ( nPos != -1 ) ? TimeFormatter.format( nPos ) : "0:00" );
     setTotalTime( str );

     // Restart progress updater if we're still playing:
     if ( audioService.isPlaying() )
     {
      // Starts the one-second poll; progressUpdater reposts itself while the service keeps
      // playing.
      seekBar.postDelayed( progressUpdater, 1000 );
     }
    }
    else
    {
     seekBar.setProgress( 0 );
    }

    // The listener is set again on each refresh. A user drag seeks the service only while it holds
    // this list, but the label follows the drag either way.
    seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
    {
     @Override
     public void onStopTrackingTouch( SeekBar _seekBar ) {}

     @Override
     public void onStartTrackingTouch( SeekBar _seekBar ) {}

     @Override
     public void onProgressChanged( SeekBar _seekBar, int progress, boolean fromUser )
     {
      if ( fromUser && audioService != null )
      {
       // Update player position
       if ( Audio616643.this.isPlayingPlaylist() )
       {
        audioService.seekTo( progress );
       }
       setCurrentTime( TimeFormatter.format( progress ) );
      }
     }
    } );
   }
   else
   {
    seekBar.setEnabled( false );
    seekBar.setProgress( 0 );
   }

   updatePlayPauseButtons( ( audioService != null && audioService.isPlaying() ) );

   if ( !bEnable )
   {
    setCurrentTime( "0:00" );
    setTotalTime( "0:00" );
    setTrackTitle( getString( R.string.no_track ) );
    stopBlinking();

    // Update current position in list:
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if ( adapter != null )
    {
     adapter.notifyDataSetChanged();
    }
   }
  }
 } // updatePlayerUi()

 /**
  * Creates the adapter on the first call, with this activity receiving row taps and context menus,
  * or gives the current list to the existing one; then restores the scroll and runs pending
  * autoplay. Autoplay starts only when the service is stopped, or paused on a different list, and
  * the request is consumed even when nothing starts.
  */
 private void refreshList()
 {
  RecyclerView recyclerView = this.recyclerView;
  if ( recyclerView == null )
  {
   return;
  }

  RecyclerView.Adapter adapter = recyclerView.getAdapter();
  if ( adapter == null )
  {
   adapter = new PlaylistAdapter( this,
                                  this,
                                  this,
                                  playlist,
                                  R.layout.audio_list_row_audio616643 );
   recyclerView.setAdapter( adapter );
  }
  else
  {
   adapter = recyclerView.getAdapter();
   if ( adapter != null )
   {
    ( (PlaylistAdapter)adapter ).setPlaylist( playlist );
   }
  }

  restoreListPosition();

  if ( playlist != null && audioService != null )
  {
   if ( autoPlayTrack >= 0 )
   {
    boolean same = playlist.isSameAs( audioService.getPlaylist() );
    if ( audioService.isStopped() || ( audioService.isPaused() && !same ) )
    {
     playTrack( autoPlayTrack );
    }
    autoPlayTrack = -1;
   }
   else if ( autoPlayPending )
   {
    boolean same = playlist.isSameAs( audioService.getPlaylist() );
    if ( audioService.isStopped() || ( audioService.isPaused() && !same ) )
    {
     // Play first track in the list
     playTrack( 0 );
    }
   }
   else
   {
    // Nothing to do
    return;
   }
   autoPlayPending = false;
  } // if ( playlist != null && audioService != null )
 } // refreshList()

 @Override
 public void onResume()
 {
  super.onResume();
 }

 /**
  * For expandable lists, resumes ads and refreshes the list by the manager's status: EXPANDED
  * expands again, SAVED loads with a one-day max age, and any other status does nothing.
  */
 @Override
 protected void onRestart()
 {
  super.onRestart();

  if ( playlistExpandable )
  {
   AdManager.resume();

   PlaylistStatus status = Audio616643_PlaylistManager.getStatus( this );
   if ( status == PlaylistStatus.EXPANDED )
   {
    expandPlaylist();
   }
   else if ( status == PlaylistStatus.SAVED )
   {
    loadPlaylistIfStale( DateUtils.DAY_IN_MILLIS );
   }
  }
 }

 /**
  * Saves an expandable list unless the manager is already saving or expanding, cancels cache sync,
  * and undoes what onStart set up: both bindings and all three receivers. titleView and seekBar
  * are dropped so the next refresh looks them up again, and the refresh action view is collapsed.
  */
 @Override
 public void onStop()
 {
  super.onStop();

  if ( playlistExpandable )
  {
   if ( !Audio616643_PlaylistManager.isSavingOrExpanding( this ) )
   {
    savePlaylist();
   }
  }

  // Cancelled here so the worker stops between tracks; its loop checks isCancelled on each pass.
  if ( cacheSyncTask != null )
  {
   cacheSyncTask.cancel( true );
   cacheSyncTask = null;
  }

  stopBlinking();
  if ( serviceBound || bindRequested )
  {
   unbindService( audioConnection );
   serviceBound = false;
   bindRequested = false;
  }
  if ( cacheServiceBound )
  {
   unbindService( cacheConnection );
   cacheServiceBound = false;
  }
  if ( audioServiceReceiver != null )
  {
   broadcastManager.unregisterReceiver( audioServiceReceiver );
   audioServiceReceiver = null;
  }
  if ( ringtoneReceiver != null )
  {
   broadcastManager.unregisterReceiver( ringtoneReceiver );
   ringtoneReceiver = null;
  }
  if ( playlistManagerReceiver != null )
  {
   broadcastManager.unregisterReceiver( playlistManagerReceiver );
   playlistManagerReceiver = null;
  }
  titleView = null;
  seekBar = null;
  hideRefreshAction();
 } // onStop()

 /**
  * The list position is saved on every pause; retaining is also cleared.
  */
 @Override
 public void onPause()
 {
  super.onPause();
  saveListPosition();
  retaining = false;
 }

 /**
  * Control bar dispatcher. Play hands this list to the service and starts its play action at the
  * list's current index, or 0 without a list. Pause and stop go to the service whatever list it
  * holds. Previous and next go to the service when it holds this list; otherwise they only move
  * this list's current index and redraw the rows, without starting playback.
  */
 @Override
 public void onClick( View view )
 {
  if ( view != null )
  {
   int id = view.getId();
   if ( id == R.id.play )
   {
    if ( audioService != null )
    {
     audioService.setPlaylist( playlist );
     audioService.playlistIndex = 0;
     Intent intent = new Intent( audioService.getPlayAction(),
                                 null,
                                 this,
                                 audioService.getClass() );
     intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
     intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0 );
     startService( intent );

     eventName();
     getActivityTitleForAnalytics();
    }
   }
   else if ( id == R.id.pause )
   {
    if ( audioService != null )
    {
     startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
    }
   }
   else if ( id == R.id.stop )
   {
    if ( audioService != null )
    {
     startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
    }
   }
   else if ( id == R.id.prev )
   {
    if ( isPlayingPlaylist() )
    {
     startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
    }
    else
    {
     if ( playlist != null )
     {
      playlist.previous();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if ( adapter != null )
      {
       adapter.notifyDataSetChanged();
      }
     }
     else
     {
      Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
     }
    }
   }
   else if ( id == R.id.next )
   {
    if ( isPlayingPlaylist() )
    {
     startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
    }
    else
    {
     if ( playlist != null )
     {
      playlist.advance( Playlist.AdvanceReason.MANUAL );
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if ( adapter != null )
      {
       adapter.notifyDataSetChanged();
      }
     }
     else
     {
      Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
     }
    }
   }
   else if ( id == R.id.indicator_shuffle )
   {
    // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
    if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
    {
     setPlaylistOrder( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
    }
    else
    {
     setPlaylistOrder( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
    }
   }
   else if ( id == R.id.indicator_repeat )
   {
    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
    Playlist.RepeatMode next = getRepeatMode();
    String message = null;
    switch ( next )
    {
     case OFF:
      next = Playlist.RepeatMode.ONE_TRACK;
      message = getString( R.string.repeating_current_song );
      setRepeatMode( next, message );
      break;
     case ONE_TRACK:
      next = Playlist.RepeatMode.ALL_TRACKS;
      message = getString( R.string.repeating_all_songs );
      setRepeatMode( next, message );
      break;
     case ALL_TRACKS:
      next = Playlist.RepeatMode.OFF;
      message = getString( R.string.repeat_is_off );
      setRepeatMode( next, message );
      break;
     default:
      break;
    }
   }
  }
 }

 /**
  * Saves the pending info request, last metadata URL, dialog state and texts, the refresh and
  * expandable flags and the title so onCreate can rebuild the screen; the scroll offset is read
  * from the live dialog only while it is showing.
  */
 @Override
 public void onSaveInstanceState( Bundle bundle )
 {
  super.onSaveInstanceState( bundle );
  if ( infoItem != null ) bundle.putParcelable( "GettingTrackInfo", infoItem );
  bundle.putString( "LastBad7Html", lastUrl );

  bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
  if ( showingTrackInfo )
  {
   if ( trackInfoView != null )
   {
    View view = trackInfoView.findViewById( R.id.scrollview );
    if ( view != null )
    {
     trackInfoScrollY = view.getScrollY();
     bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
    }
   }
  }
  bundle.putString( "TrackInfoTitle", trackInfoTitle );
  bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
  bundle.putString( "TrackInfoArtist", trackInfoArtist );
  bundle.putString( "TrackInfoYear", trackInfoYear );
  bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
  bundle.putString( "TrackInfoDescription", trackInfoDescription );

  bundle.putBoolean( "StartProgressWhenActionReady", startProgressPending );
  bundle.putBoolean( "NeedRefreshAction", refreshEnabled );
  bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
  bundle.putString( "StatusText", statusText );
 }

 @Override
 protected void onRestoreInstanceState( Bundle bundle )
 {
  super.onRestoreInstanceState( bundle );  
 }

 /**
  * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
  * only when refreshEnabled, and an expansion requested before the menu existed is shown now.
  */
 @Override
 public boolean onCreateOptionsMenu( Menu menu )
 {
  MenuInflater inflater = getMenuInflater();
  inflater.inflate( R.menu.audio_list_options_menu, menu );

  // Place the "share" button?
  if ( shareActionEnabled )
  {
   MenuItem item = menu.findItem( R.id.share );
   if ( item != null )
   {
    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    if ( item != null )
    {
     item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
     item.setIcon( R.drawable.ic_share_black_24dp );
    }
   }
  }
  else
  {
   menu.removeItem( R.id.share );
  }
  if ( refreshEnabled )
  {
   refreshItem = menu.findItem( R.id.refresh );
   if ( startProgressPending )
   {
    showRefreshAction();
   }
  }
  else
  {
   refreshItem = null;
   menu.removeItem( R.id.refresh );
  }
  return super.onCreateOptionsMenu( inflater, menu, false );
 }

 /**
  * Each time the menu opens, checks the submenu entries that match the current shuffle and repeat
  * modes.
  */
 @Override
 public boolean onPrepareOptionsMenu( Menu menu )
 {
  {
   MenuItem item = menu.findItem( R.id.shuffle_mode );
   if ( item != null )
   {
    SubMenu submenu = item.getSubMenu();
    if ( submenu != null )
    {
     Playlist.ShuffleMode mode = getShuffleMode();
     item = ( mode == Playlist.ShuffleMode.SEQUENTIAL ?
              submenu.findItem( R.id.shuffle_mode_off ) :
              submenu.findItem( R.id.shuffle_mode_on ) );
     if ( item != null )
     {
      item.setChecked( true );
     }
    }
   }
  }
  {
   MenuItem item = menu.findItem( R.id.repeat_mode );
   if ( item != null )
   {
    SubMenu submenu = item.getSubMenu();
    if ( submenu != null )
    {
     Playlist.RepeatMode mode = getRepeatMode();
     // OFF is the fallback entry for an unknown mode.
     int itemId = R.id.repeat_mode_off;
     switch ( mode )
     {
      case OFF:
       itemId = R.id.repeat_mode_off;
       break;

      case ONE_TRACK:
       itemId = R.id.repeat_mode_single;
       break;

      case ALL_TRACKS:
       itemId = R.id.repeat_mode_all;
       break;

      default:
       break;
     }
     item = submenu.findItem( itemId );
     if ( item != null )
     {
      item.setChecked( true );
     }
    }
   }
  }
  return super.onPrepareOptionsMenu( menu );
 }

 /**
  * Repeat entries act only when a playlist exists. Refresh saves the scroll position and expands
  * the list again. Share builds its text as described below, and stop goes to the service.
  */
 @Override
 public boolean onOptionsItemSelected( MenuItem item )
 {
  boolean bHandled = false;
  switch ( item.getItemId() )
  {
   case R.id.goto_current_track:
    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
    bHandled = true;
    break;

   case R.id.repeat_mode_off:
    if ( playlist != null )
    {
     setRepeatMode( Playlist.RepeatMode.OFF, null );
     bHandled = true;
    }
    break;

   case R.id.repeat_mode_all:
    if ( playlist != null )
    {
     setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
     bHandled = true;
    }
    break;

   case R.id.repeat_mode_single:
    if ( playlist != null )
    {
     setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
     bHandled = true;
    }
    break;

   case R.id.shuffle_mode_off:
    setPlaylistOrder( Playlist.ShuffleMode.SEQUENTIAL, null );
    bHandled = false;
    break;

   case R.id.shuffle_mode_on:
    setPlaylistOrder( Playlist.ShuffleMode.SHUFFLE, null );
    bHandled = false;
    break;

   case R.id.refresh:
    saveListPosition();
    expandPlaylist();
    eventName();
    getActivityTitleForAnalytics();
    bHandled = true;
    break;

   case R.id.share:
   {
    String sMessage = "";

    // Share text prefers what the service is playing, from any list, then this list's current
    // track through describeTrack, then a generic label for this screen's content when both give
    // nothing.
    if ( audioService != null && audioService.hasTrack() )
    {
     String sTrack = audioService.getNowPlayingText();
     if ( ( sTrack != null ) && ( sTrack.length() > 0 ) && !sTrack.equals( getString( R.string.no_track ) ) )
     {
      sMessage = getString( R.string.listening_to, sTrack );
     }
     AudioItem track = audioService.getCurrentItem();
     if ( track != null && track.isShareable() )
     {
      if ( sMessage.length() > 0 ) sMessage += " ";
      sMessage += track.uri;
     }
    }
    else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
    {
     AudioItem currentItem = playlist.getCurrentItem();
     sMessage = describeTrack( currentItem );
    }

    if ( sMessage.length() == 0 )
    {
     sMessage = getString( R.string.listening_to, ContentHelper.getContentLabel( this, themeId ) );
    }

    final Intent intent = new Intent( Intent.ACTION_SEND );
    intent.setType( "text/plain" );
    intent.putExtra( Intent.EXTRA_TEXT, sMessage );
    startActivity( intent );
    bHandled = true;
    break;
   }

   case R.id.stop:
    if ( audioService != null )
    {
     startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
    }
    bHandled = true;
    break;

   default:
    break;
  } // switch(...)

  return bHandled ? true : super.onOptionsItemSelected( item );
 }

 /**
  * The blinker toggles the current-time label until stopBlinking; stopBlinking also forces the
  * label visible so a stop mid-blink never leaves it hidden, and does nothing before
  * currentTimeView has been looked up.
  */
 private void startBlinking()
 {
  if ( blinker != null )
  {
   blinker.start();
  }
 }

 private void stopBlinking()
 {
  if ( blinker != null && currentTimeView != null )
  {
   blinker.stop();
   currentTimeView.setVisibility( View.VISIBLE );
  }
 }

 private AudioServiceReceiver audioServiceReceiver;

 /**
  * The last text given to setTrackTitle, kept even while titleView is null and saved across
  * recreation; several handlers compare it with the no-track string.
  */
 private String statusText;
 /**
  * Views are looked up by their setters on first use and cached; onStop and playTrack null
  * titleView and seekBar to force a fresh lookup.
  */
 private TextView titleView;
 private SeekBar seekBar;
 private TextView currentTimeView;
 private TextView totalTimeView;
 private ImageButton playButton;
 private ImageButton pauseButton;

 /**
  * The text is stored even when the view can't be found, so later comparisons and the saved state
  * still see it.
  */
 private void setTrackTitle( String s )
 {
  statusText = s;
  if ( titleView == null ) titleView = (TextView)findViewById( R.id.track_title );
  if ( titleView != null ) titleView.setText( s );
 }

 private void setTotalTime( String s )
 {
  if ( totalTimeView == null ) totalTimeView = (TextView)findViewById( R.id.time_total );
  if ( totalTimeView != null ) totalTimeView.setText( s );
 }

 private void setCurrentTime( String s )
 {
  if ( currentTimeView == null ) currentTimeView = (TextView)findViewById( R.id.time_current );
  if ( currentTimeView != null ) currentTimeView.setText( s );
 }

 /**
  * Sets this list's current index, then, if the adapter has an item there and the service is
  * bound, hands the list to the service and starts its play action at that index. When the
  * connection is down but audioService is still set, it binds again with the play Intent;
  * otherwise it redraws the bar at once.
  */
 private void playTrack( int index )
 {
  if ( playlist != null ) playlist.setCurrentIndex( index );
  // recyclerView must exist; a null adapter means no item and nothing is sent.
  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
  AudioItem item = ( ( adapter != null ) ? adapter.getItem( index ) : null );
  if ( item != null && audioService != null )
  {
   audioService.setPlaylist( playlist );
   audioService.playlistIndex = 0;
   audioService.setAutoPlay( false );
   Intent intent = new Intent( audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass() );
   intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", index );
   startService( intent );

   // Forces setTrackTitle to look the title view up again for the new track.
   titleView = null;

   // Wait for the Service:
   if ( !serviceBound )
   {
    bindRequested = true;
    bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
   }
   else
   {
    updatePlayerUi();
   }
  }
 } // playTrack(...)

 private static final int ROTATION_UNKNOWN = -1;
 /**
  * The display rotation read in onCreate; ROTATION_UNKNOWN until then.
  */
 private int displayRotation = ROTATION_UNKNOWN;
 
 /**
  * Inflates the control bar into its stub, wires the buttons, restores saved state and decides
  * where the playlist comes from. broadcastManager is set first because onStart registers through
  * it, and recyclerView is set before any refreshList call.
  */
 @Override
 public void onCreate( final Bundle state )
 {
  super.onCreate( state );

  broadcastManager = LocalBroadcastManager.getInstance( this );
  setToolbarTitle( R.string.Audio616643_activity_title );

  // Inflate module for audio player controls:
  ViewStub stub;
  stub = (ViewStub)findViewById( R.id.music_controls );
  if ( stub != null )
  {
   stub.setLayoutResource( R.layout.music_controls );
   // The inflated root keeps the id from its own layout.
   stub.setInflatedId( View.NO_ID );
   View inflated = stub.inflate();
   if ( inflated == null ) stub.setVisibility( View.GONE );
  }

  if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
  if ( playButton != null ) playButton.setOnClickListener( this );
  if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
  if ( pauseButton != null ) pauseButton.setOnClickListener( this );

  ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
  if ( prevButton != null ) prevButton.setOnClickListener( this );
  ImageButton nextButton = (ImageButton)findViewById( R.id.next );
  if ( nextButton != null ) nextButton.setOnClickListener( this );

  ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
  if ( shuffleIndicator != null ) shuffleIndicator.setOnClickListener( this );
  ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat );
  if ( repeatIndicator != null ) repeatIndicator.setOnClickListener( this );

  recyclerView = ( (RecyclerView)findViewById( R.id.recycler ) );
  recyclerView.setHasFixedSize( true );

  layoutManager = new LinearLayoutManager( this );
  recyclerView.setLayoutManager( layoutManager );

  // Resolved only once per instance.
  if ( themeId == -1 )
  {
   themeId = ContentHelper.getContentId( this );
  }

  boolean bShowTrackInfo = false;
  if ( state != null )
  {
   showingTrackInfo = state.getBoolean( "ShowingTrackInfo" );
   bShowTrackInfo = showingTrackInfo;

   lastUrl = state.getString( "LastBad7Html" );
   infoItem = state.getParcelable( "GettingTrackInfo" );
   // A restored pending info request also counts as showing track info, which lowers the load's
   // max age below.
   if ( infoItem != null ) bShowTrackInfo = true;

   trackInfoTitle = state.getString( "TrackInfoTitle" );
   trackInfoAlbum = state.getString( "TrackInfoAlbum" );
   trackInfoArtist = state.getString( "TrackInfoArtist" );
   trackInfoYear = state.getString( "TrackInfoYear" );
   trackInfoShoutcast = state.getString( "TrackInfoShoutcast" );
   trackInfoDescription = state.getString( "TrackInfoDescription" );
   trackInfoScrollY = state.getInt( "TrackInfoScrollY", 0 );

   statusText = state.getString( "StatusText" );
   if ( statusText != null ) setTrackTitle( statusText );
   startProgressPending = state.getBoolean( "StartProgressWhenActionReady" );
   refreshEnabled = state.getBoolean( "NeedRefreshAction" );
   playlistExpandable = state.getBoolean( "PlaylistIsExpandable" );
  }

  Intent intent = getIntent();
  if ( intent != null && state == null )
  {
   // If we have an Intent, it may contain "auto play" instructions. A recreated screen has used
   // them already.
   autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
   intent.getBooleanExtra( "fromNotification", false );
  }
  autoPlayPending = false;

  // The manager is not loading or expanding. An expandable list is loaded from its saved copy;
  // any other list is built from the resource arrays now.
  if ( !Audio616643_PlaylistManager.isLoadingOrExpanding( this ) )
  {
   // Expandability is decided from the track type and file arrays.
   playlistExpandable = Playlist.isExpandable( this,
                                               R.array.Audio616643_track_types,
                                               R.array.Audio616643_track_files );
   if ( playlistExpandable )
   {
    refreshEnabled = true;
    
    // Passes 0 instead of one day when track info was showing or pending before recreation.
    long maxAgeInMillis = ( showingTrackInfo || bShowTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS );
    loadPlaylistIfStale( maxAgeInMillis );
   }
   else
   {
    // The playlist is not expandable; build it from the resources now.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
    expander.playlistId = "Audio616643/playlist_3";
    Playlist.PlaylistExpander loaded = expander.fromResources( this,
                                                               R.array.Audio616643_track_files,
                                                               R.array.Audio616643_track_titles,
                                                               R.array.Audio616643_track_descriptions,
                                                               R.array.Audio616643_track_types );
    loaded.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    loaded.shuffleMode = getShuffleMode();
    loaded.repeatMode = getRepeatMode();
    loaded.ownerClassName = this.getClass().getName();
    playlist = loaded.build();
    // Runs before any service connection, so autoplay waits for onServiceConnected.
    refreshList();
   }
  }
  else
  {
   // The manager is busy, so the list arrives by broadcast; a fresh start still works out
   // expandability here, while a recreated screen keeps the value from the bundle.
   if ( state == null )
   {
    playlistExpandable = Playlist.isExpandable( this,
                                                R.array.Audio616643_track_types,
                                                R.array.Audio616643_track_files );
    refreshEnabled = playlistExpandable;
   }

   // Expands the refresh action view for an expansion already running; the EXPANDED or
   // ERROR_EXPANDING broadcast collapses it.
   if ( Audio616643_PlaylistManager.isExpanding( this ) )
   {
    showRefreshAction();
   }
  }

  setVolumeControlStream( AudioManager.STREAM_MUSIC );
  
  AdManager.loadInto( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

  Display display = ((WindowManager)this.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
  if ( display != null )
  {
   displayRotation = display.getRotation();
  }
  
  // -1 means no swatch colour yet, so the toolbar theme's colour is used.
  applyToolbarColors( -1 );
 } // onCreate(...)

 /**
  * A vibrant colour of -1 leaves the control bar background unchanged; the alternate colour is
  * passed on to applyToolbarColors either way.
  */
 @Override
 protected void onToolbarSwatchReady( int vibrantColor, int alternateColor )
 {
  if ( vibrantColor != -1 )
  {
   toolbarColor = vibrantColor;
   LinearLayout container = (LinearLayout)findViewById( R.id.music_controls );
   if ( container != null )
   {
    container.setBackgroundColor( toolbarColor );
   }
  }
  applyToolbarColors( alternateColor );
 }

 private int toolbarColor;
 private int primaryColor = DEFAULT_COLOR;
 private int secondaryColor = DEFAULT_COLOR;
 /**
  * primaryColor comes from alternateColor or, for -1, the toolbar theme's colour, keeping its old
  * value when the theme can't be resolved; secondaryColor is primaryColor tinted by that theme.
  * Transport buttons and time labels use primaryColor, shuffle and repeat use secondaryColor.
  */
 private void applyToolbarColors( int alternateColor )
 {
  if ( alternateColor == -1 )
  {
   int attrId = ThemeUtils.resolveThemeId( this, R.attr.toolbar_theme );
   if ( attrId != 0 )
   {
    primaryColor = ThemeUtils.colorOf( ThemeUtils.themeFor( this, attrId ) );
   }
  }
  else
  {
   primaryColor = alternateColor;
  }
  
  // Default the secondary color to be the primary color:
  secondaryColor = primaryColor;
  
  // Now, use ThemeUtils to adjust the primary color for use with fonts and icons:
  int attrId = ThemeUtils.resolveThemeId( this, R.attr.toolbar_theme );
  if ( attrId != 0 )
  {
   secondaryColor = ThemeUtils.tint( ThemeUtils.themeFor( this, attrId ), primaryColor );
  }
  
  ImageView imageView = (ImageView)findViewById( R.id.play );
  if ( imageView != null ) imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
  imageView = (ImageView)findViewById( R.id.pause );
  if ( imageView != null ) imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
  
  TextView textView = (TextView)findViewById( R.id.track_title );
  if ( textView != null ) textView.setTextColor( primaryColor );
  textView = (TextView)findViewById( R.id.time_current );
  if ( textView != null ) textView.setTextColor( primaryColor );
  
  imageView = (ImageView)findViewById( R.id.prev );
  if ( imageView != null ) imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
  imageView = (ImageView)findViewById( R.id.next );
  if ( imageView != null ) imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

  imageView = (ImageView)findViewById( R.id.indicator_shuffle );
  if ( imageView != null ) imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
  imageView = (ImageView)findViewById( R.id.indicator_repeat );
  if ( imageView != null ) imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
  
  textView = (TextView)findViewById( R.id.time_total );
  if ( textView != null ) textView.setTextColor( primaryColor );
 }
 
 @Override
 protected boolean isToolbarEnabled()
 {
  return true;
 }

 /**
  * Polls the service position every second while it plays; the chain ends when the service isn't
  * playing or seekBar is null after onStop.
  */
 private Runnable progressUpdater = new Runnable()
 {
  @Override
  public void run()
  {
   if ( audioService != null )
   {
    if ( seekBar != null )
    {
     int pos = audioService.getCurrentPosition();
     if ( pos != -1 )
     {
      seekBar.setProgress( pos );
      setCurrentTime( TimeFormatter.format( pos ) );
     }
     else
     {
      seekBar.setProgress( pos );
      setCurrentTime( "0:00" );
     }

     // Restart progress updater if we're still playing:
     if ( audioService.isPlaying() )
     {
      seekBar.postDelayed( Audio616643.this.progressUpdater, 1000 );
     }
    }
   }
  }
 };

 /**
  * Negative positions are ignored, so a row without a valid adapter position starts nothing.
  */
 @Override
 public final void onTrackSelected( int position )
 {
  if ( position < 0 ) return;
  playTrack( position );
  eventName();
  getActivityTitleForAnalytics();
 }

 /**
  * Each entry's group id names the action and its item id carries the row position, which
  * onContextItemSelected reads back. Info is offered only for a non-null track, and the ringtone
  * entry only on phones.
  */
 @Override
 public final void onCreateContextMenu( ContextMenu menu, int position )
 {
  if ( playlist != null )
  {
   if ( playlist.isValidIndex( position ) )
   {
    AudioItem track = playlist.getItem( position );
    if ( track != null )
    {
     menu.setHeaderTitle( track.title );
     menu.add( MENU_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info );
    }
    else
    {
     menu.setHeaderTitle( R.string.audio_context_menu_title );
    }
    if ( ringtoneEnabled && isPhone() )
    {
     menu.add( MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone );
    }
    if ( notificationEnabled )
    {
     menu.add( MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
    }
    if ( alarmEnabled )
    {
     menu.add( MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
    }
    if ( shareEnabled )
    {
     menu.add( MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share );
    }
   } // if ( playlist.isValidIndex( position ) )
  } // if ( playlist != null )
 } // onCreateItemContextMenu(...)


 private final static int DEFAULT_COLOR = 0xDFFFFFFF;
 /**
  * The values 1 to 3 also serve as permission request codes in onRequestPermissionsResult.
  */
 private static final int MENU_INFO = 6;
 private static final int MENU_RINGTONE = 1;
 private static final int MENU_NOTIFICATION = 2;
 private static final int MENU_ALARM = 3;
 private static final int MENU_SHARE = 4;

 private static final int MENU_REMOVE_TRACK = 19;
 private static final int MENU_DOWNLOAD_TRACK = 12;
 private static final int MENU_CANCEL_TRACK_DOWNLOAD = 13;
 private static final int MENU_DOWNLOAD_AND_PLAY = 11;
 private static final int MENU_PLAY = 14;
 private static final int MENU_PAUSE = 16;
 private static final int MENU_STOP = 17;
 private static final int MENU_RESTART_TRACK = 18;
 private static final int MENU_RETRY_STOPPED_STREAM = 15;

 /**
  * The item id is the row position; INVALID_POSITION and unknown groups go to super, while every
  * handled group returns true.
  */
 @Override
 public boolean onContextItemSelected( MenuItem item )
 {
  int id = item.getItemId();
  if ( id != AdapterView.INVALID_POSITION )
  {
   int group = item.getGroupId();
   switch ( group )
   {
    case MENU_INFO:
     if ( playlist != null )
     {
      AudioItem track = playlist.getItem( id );
      if ( track != null )
      {
       infoItem = track;
       showDialog( DIALOG_WAIT );
      }
     }
     break;

    // Ringtone, notification and alarm follow the same two steps: write-settings access first,
    // then the storage permission in requestSaveAction.
    case MENU_RINGTONE:
     if ( ringtoneEnabled )
     {
      if ( canWriteSettings() )
      {
       requestSaveAction( MENU_RINGTONE, id );
      }
      else
      {
       requestSettingsWrite( MENU_RINGTONE, id );
      }
     }
     break;

    case MENU_NOTIFICATION:
     if ( notificationEnabled )
     {
      if ( canWriteSettings() )
      {
       requestSaveAction( MENU_NOTIFICATION, id );
      }
      else
      {
       requestSettingsWrite( MENU_NOTIFICATION, id );
      }
     }
     break;

    case MENU_ALARM:
     if ( alarmEnabled )
     {
      if ( canWriteSettings() )
      {
       requestSaveAction( MENU_ALARM, id );
      }
      else
      {
       requestSettingsWrite( MENU_ALARM, id );
      }
     }
     break;

    case MENU_SHARE:
     if ( shareEnabled )
     {
      Intent intent = null;
      if ( playlist != null )
      {
       AudioItem track = playlist.getItem( id );
       if ( track != null )
       {
        String sMessage = describeTrack( track );
        if ( sMessage.length() == 0 ) sMessage = getString( R.string.listening_to, ContentHelper.getContentLabel( this, themeId ) );

        intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, sMessage );
       }
       else
       {
        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
       }
      } // if ( playlist != null ...
      else
      {
       Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
      }
      if ( intent != null ) startActivity( intent );
     }
     break;

    // Builds a PendingIntent for AudioService's PLAY action at this row, carrying the playlist id,
    // the manager prefix, the title and a nested PendingIntent that loads the saved list. Each
    // PendingIntent gets a fresh request code from IdGenerator, so it isn't merged with an earlier
    // one whose extras differ.
    case MENU_DOWNLOAD_AND_PLAY:
     if ( playlist != null )
     {
      AudioItem track = playlist.getItem( id );
      if ( track != null && track.isCacheable() && !track.type.isLiveStream() )
      {
       int requestCode = IdGenerator.next();

       Playlist trackPlaylist = this.playlist;
       String sTitle = track.title;

       // Playback starts through this Intent once the download has completed.
       Intent playIntent = new Intent( "com.brilenor.lawasklasikoffline.dangdut.audio.action.PLAY",
                                       null,
                                       this,
                                       AudioService.class );
       playIntent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", id );
       playIntent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0 );
       if ( trackPlaylist != null )
       {
        playIntent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_ID", trackPlaylist.id );
       }
       playIntent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio616643_PlaylistManager.getPackagePrefix() );
       if ( sTitle != null && !sTitle.isEmpty() )
       {
        playIntent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.TITLE", sTitle );
       }
       Intent loadIntent = Audio616643_PlaylistManager.createLoadIntent( this, "Audio616643_playlist.json" );
       playIntent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
       PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
       if ( pendingIntent != null )
       {
        // A bound cache service is called directly; otherwise its DOWNLOAD action is started with
        // AUTOPLAY true and the pending play Intent.
        if ( cacheService != null )
        {
         cacheService.downloadAudio( track.uri, false, true, pendingIntent );
        }
        else
        {
         Intent intent = new Intent( "com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD",
                                     null,
                                     this.getApplicationContext(),
                                     AudioCacheService.class );
         intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", track.uri );
         intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", true );
         intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT", pendingIntent );
         startService( intent );
        }
        eventName();
        getActivityTitleForAnalytics();
       } // if ( pendingIntent != null )
       else
       {
        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
       }
      }
     }
     break;

    case MENU_DOWNLOAD_TRACK:
     if ( playlist != null )
     {
      AudioItem track = playlist.getItem( id );
      if ( track != null && track.isCacheable() && !track.type.isLiveStream() )
      {
       // Without a bound cache service the DOWNLOAD action is started with AUTOPLAY false;
       // otherwise the track is queued directly.
       if ( cacheService == null )
       {
        Intent intent = new Intent( "com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class );
        intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", track.uri );
        intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false );
        startService( intent );
       }
       else
       {
        cacheService.requestDownload( track.uri );
       }
      }
     }
     break;

    case MENU_CANCEL_TRACK_DOWNLOAD:
     // Cancelling needs a bound cache service; there is no Intent route for it.
     if ( ( playlist != null ) && ( cacheService != null ) )
     {
      AudioItem track = playlist.getItem( id );
      if ( track != null )
      {
       cacheService.cancelDownload( track.uri );
      }
     }
     break;

    case MENU_REMOVE_TRACK:
     if ( playlist != null )
     {
      AudioItem track = playlist.getItem( id );
      if ( track != null )
      {
       // A bound cache service deletes the file directly; otherwise its DELETE action is started
       // with the track's URI.
       if ( cacheService != null )
       {
        cacheService.deleteCachedFile( track.uri );
       }
       else
       {
        Intent intent = new Intent( "com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class );
        intent.putExtra( "com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", track.uri );
        startService( intent );
       }
      }
     }
     break;

    case MENU_PLAY:
    case MENU_RETRY_STOPPED_STREAM:
     playTrack( id );
     eventName();
     getActivityTitleForAnalytics();
     break;

    case MENU_PAUSE:
     // Pause and stop act only when the row is this list's current track and the service holds
     // this list.
     if ( ( audioService != null ) && ( playlist != null ) )
     {
      if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
      {
       audioService.playlistIndex = 0;
       audioService.setAutoPlay( false );
       startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
      }
     }
     break;

    case MENU_STOP:
     if ( ( audioService != null ) && ( playlist != null ) )
     {
      if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
      {
       audioService.playlistIndex = 0;
       audioService.setAutoPlay( false );
       startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
      }
     }
     break;

    case MENU_RESTART_TRACK:
     // Seeks to 0 when the row is the service's current track in this list, and resets the cache
     // record's index to 0 by item key whenever the cache service is bound; rows are redrawn if
     // either happened.
     if ( ( audioService != null ) && ( playlist != null ) )
     {
      boolean update = false;
      if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
      {
       audioService.playlistIndex = 0;
       audioService.setAutoPlay( false );
       audioService.seekTo( 0 );
       update = true;
      }
      if ( cacheService != null )
      {
       cacheService.setItemIndex( playlist.getItemKey( id ), 0 );
       update = true;
      }
      if ( update )
      {
       RecyclerView.Adapter adapter = recyclerView.getAdapter();
       if ( adapter != null )
       {
        adapter.notifyDataSetChanged();
       }
      }
     }
     break;

    default:
     return super.onContextItemSelected( item );
   }
   return true;

  } // if ( id != AdapterView.INVALID_POSITION )
  return super.onContextItemSelected( item );
 }

 /**
  * For a metadata result other than the shared empty one, compared by identity, the stream's song
  * title is appended to the track title after a blank line, and a status block lists online state,
  * current, unique, peak and maximum listeners and bitrate. Otherwise only the title is kept.
  * Artist, album and year are always cleared and the description comes from the item.
  */
 private void fillTrackInfo( AudioItem item, DownloadResult result )
 {
  String shoutcast;
  if ( ( result != null ) && ( result != DownloadResult.empty() ) )
  {
   String eol = System.getProperty( "line.separator" );

   trackInfoTitle = ( result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title );
   shoutcast = getString( result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline ) + eol +
               getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + eol +
               getString( R.string.metadata_peak_listeners, result.peakListeners ) + eol +
               getString( R.string.metadata_max_listeners, result.maxListeners ) + eol +
               getString( R.string.metadata_bitrate, result.bitrate );
  } // if ( result != null )
  else
  {
   trackInfoTitle = item.title;
   shoutcast = "";
  }
  trackInfoShoutcast = shoutcast;
  trackInfoArtist = "";
  trackInfoAlbum = "";
  trackInfoYear = "";
  trackInfoDescription = item.description;
 }

 /**
  * May be called from a background task's listener; clears the loader state at once and posts the
  * dialog swap to the main thread.
  */
 void showTrackInfo( final AudioItem item, final DownloadResult result )
 {
  infoLoader = null;
  infoItem = null;
  if ( handler != null )
  {
   handler.post( new Runnable()
   {
    @Override
    public void run()
    {
     removeDialog( DIALOG_WAIT );
     fillTrackInfo( item, result );
     trackInfoScrollY = 0;

     showingTrackInfo = true;
     showDialog( DIALOG_TRACK_INFO );

     isNewUrl( item.uri );
    }
   } );
  }
 }



 /**
  * TRACK_INFO fills five optional sections, hiding the heading, divider and text of each empty
  * one. WAIT starts the fetch for infoItem: stream metadata through Downloader when the URL is
  * new, asset info through AssetInfoTask, anything else through ChannelInfoTask. A null item posts
  * the error runnable.
  */
 @Override
 protected void onPrepareDialog( int id, Dialog dialog )
 {
  super.onPrepareDialog( id, dialog );

  switch ( id )
  {
   case DIALOG_TRACK_INFO:
    if ( showingTrackInfo && ( trackInfoView != null ) )
    {
     TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
     if ( titleView != null )
     {
      titleView.setText( ( ( trackInfoTitle == null || trackInfoTitle.length() <= 0 ) ?
                            getString( R.string.track_has_no_title ) :
                            trackInfoTitle ) );
     }
     {
      View header = trackInfoView.findViewById( R.id.artist_heading );
      View line = trackInfoView.findViewById( R.id.artist_line );
      TextView textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
      if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
      {
       if ( header != null ) header.setVisibility( View.VISIBLE );
       if ( line != null ) line.setVisibility( View.VISIBLE );
       if ( textView != null )
       {
        textView.setText( trackInfoArtist );
        textView.setVisibility( View.VISIBLE );
       }
      }
      else
      {
       if ( header != null ) header.setVisibility( View.GONE );
       if ( line != null ) line.setVisibility( View.GONE );
       if ( textView != null ) textView.setVisibility( View.GONE );
      }
     }
     {
      View header = trackInfoView.findViewById( R.id.album_heading );
      View line = trackInfoView.findViewById( R.id.album_line );
      TextView textView = (TextView)trackInfoView.findViewById( R.id.album_text );
      if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
      {
       if ( header != null ) header.setVisibility( View.VISIBLE );
       if ( line != null ) line.setVisibility( View.VISIBLE );
       if ( textView != null )
       {
        textView.setText( trackInfoAlbum );
        textView.setVisibility( View.VISIBLE );
       }
      }
      else
      {
       if ( header != null ) header.setVisibility( View.GONE );
       if ( line != null ) line.setVisibility( View.GONE );
       if ( textView != null ) textView.setVisibility( View.GONE );
      }
     }
     {
      View header = trackInfoView.findViewById( R.id.year_heading );
      View line = trackInfoView.findViewById( R.id.year_line );
      TextView textView = (TextView)trackInfoView.findViewById( R.id.year_text );
      if ( trackInfoYear != null && trackInfoYear.length() > 0 )
      {
       if ( header != null ) header.setVisibility( View.VISIBLE );
       if ( line != null ) line.setVisibility( View.VISIBLE );
       if ( textView != null )
       {
        textView.setText( trackInfoYear );
        textView.setVisibility( View.VISIBLE );
       }
      }
      else
      {
       if ( header != null ) header.setVisibility( View.GONE );
       if ( line != null ) line.setVisibility( View.GONE );
       if ( textView != null ) textView.setVisibility( View.GONE );
      }
     }
     {
      View header = trackInfoView.findViewById( R.id.shoutcast_heading );
      View line = trackInfoView.findViewById( R.id.shoutcast_line );
      TextView textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
      if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
      {
       if ( header != null ) header.setVisibility( View.VISIBLE );
       if ( line != null ) line.setVisibility( View.VISIBLE );
       if ( textView != null )
       {
        textView.setText( trackInfoShoutcast );
        textView.setVisibility( View.VISIBLE );
       }
      }
      else
      {
       if ( header != null ) header.setVisibility( View.GONE );
       if ( line != null ) line.setVisibility( View.GONE );
       if ( textView != null ) textView.setVisibility( View.GONE );
      }
     }
     {
      View header = trackInfoView.findViewById( R.id.description_heading );
      View line = trackInfoView.findViewById( R.id.description_line );
      TextView textView = (TextView)trackInfoView.findViewById( R.id.description_text );
      if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
      {
       if ( header != null ) header.setVisibility( View.VISIBLE );
       if ( line != null ) line.setVisibility( View.VISIBLE );
       if ( textView != null )
       {
        textView.setText( trackInfoDescription );
        textView.setVisibility( View.VISIBLE );

        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
        if ( scrollView != null )
        {
         // Posted so the saved scroll offset is applied after the new text has been laid out.
         scrollView.post( new Runnable()
         {
          @Override
          public void run()
          {
           int y = trackInfoScrollY;
           scrollView.scrollTo( 0, y );
          }
         } );
        }
       }
      }
      else
      {
       if ( header != null ) header.setVisibility( View.GONE );
       if ( line != null ) line.setVisibility( View.GONE );
       if ( textView != null ) textView.setVisibility( View.GONE );
      }
     }
    }
    break;

   case DIALOG_WAIT:
    final AudioItem item = infoItem;
    if ( item != null )
    {
     if ( item.type.isLiveStream() )
     {
      // A URL equal to lastUrl skips the fetch and shows the dialog with an empty result.
      if ( isNewUrl( item.uri ) )
      {
       infoItem = item;
       Audio616643_MetadataResultListener streamCallback = new Audio616643_MetadataResultListener( this, item );
       Downloader downloader = new Downloader( streamCallback );
       infoLoader = downloader;
       downloader.execute( new String[] { item.uri } );
      }
      else showTrackInfo( item, DownloadResult.empty() );
     }
     else
     {
      infoItem = item;

      Audio616643_TrackInfoDialogListener infoCallback = new Audio616643_TrackInfoDialogListener( this, item );
      if ( item.isAsset() )
      {
       AssetInfoTask downloader = new AssetInfoTask( infoCallback );
       infoLoader = downloader;
       try
       {
        // Start with folder name
        String sFilename = item.uri;
        // The playlist folder prefixes the asset path: folder "music" and URI "a.mp3" open
        // "music/a.mp3", while a null or empty folder uses the URI alone.
        String sFolder = playlist != null ? playlist.folder : null;
        if ( sFolder != null && !"".equals( sFolder ) )
        {
         sFilename = sFolder + "/" + sFilename;
        }

        AssetFileDescriptor fileDescriptor = getAssets().openFd( sFilename );
        downloader.execute( new AssetFileDescriptor[] { fileDescriptor } );
       }
       catch ( IOException e )
       {
        // An asset that can't be opened still shows the info dialog, through the runnable, without
        // fetched data.
        e.printStackTrace();

        infoLoader = null;
        infoItem = null;
        if ( handler != null )
        {
         handler.post( new Audio616643_ShowTrackInfoRunnable( this, item ) );
        }
       }
      }
      else
      {
       ChannelInfoTask channelInfo = new ChannelInfoTask( infoCallback );
       infoLoader = channelInfo;
       channelInfo.execute( new String[] { item.uri } );
      }
     }
    }
    else if ( handler != null )
    {
     handler.post( new Audio616643_TrackInfoErrorRunnable( this ) );
    }
    break;

   default:
    break;
  }
 }

 /**
  * Managed dialogs are built once and reused until removeDialog. TRACK_INFO keeps its inflated
  * view in trackInfoView for onPrepareDialog, and OK or cancel clear showingTrackInfo. Cancelling
  * WAIT stops the running fetch and removes the dialog so it is built fresh next time.
  */
 @Override
 protected Dialog onCreateDialog( int id )
 {
  Dialog dialog = null;

  switch ( id )
  {
   case DIALOG_TRACK_INFO:
    // Inflate a view which contains the info:
    LayoutInflater li = LayoutInflater.from( this );
    trackInfoView = li.inflate( R.layout.audio_track_info, null );

    // Create the dialog:
    dialog = new AlertDialog.Builder( this )
     .setTitle( R.string.track_info_dialog_title )
     .setView( trackInfoView )
     .setPositiveButton( android.R.string.ok,
           new DialogInterface.OnClickListener()
           {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
             showingTrackInfo = false;
            }
           } )
     .setOnCancelListener( new DialogInterface.OnCancelListener()
         {
          @Override
          public void onCancel( DialogInterface dialog )
          {
           showingTrackInfo = false;
          }
         } )
     .create();
    break;

   case DIALOG_WAIT:
    {
     ProgressDialog pd = new ProgressDialog( this );
     pd.setMessage( getString( R.string.getting_track_info ) );
     pd.setIndeterminate( true );
     pd.setOnCancelListener( new DialogInterface.OnCancelListener()
     {
      @Override
      public void onCancel( DialogInterface dialog )
      {
       if ( infoLoader != null )
       {
        infoLoader.cancel( true );
        infoLoader = null;
        infoItem = null;
        removeDialog( DIALOG_WAIT );
       }
      }
     } );

     dialog = pd;
    } // case DIALOG_WAIT
    break;

   default:
    dialog = super.onCreateDialog( id );
    break;
  }
  return dialog;
 }

 @Override
 public void onDelayedAdLoad()
 {
  super.onDelayedAdLoad();
  AdManager.loadInto( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
 }

 /**
  * Request codes are the MENU_ ids requestSaveAction passed; a grant sets that sound for the
  * pending track, and the pending values are cleared whatever the result.
  */
 @Override
 public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
 {
  switch ( requestCode )
  {
   case MENU_RINGTONE:
    if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
    {
     setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
    }
    break;

   case MENU_NOTIFICATION:
    if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
    {
     setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
    }
    break;

   case MENU_ALARM:
    if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
    {
     setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
    }
    break;

   default:
    super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    break;
  }

  pendingPermissionType = -1;
  pendingTrackIndex = -1;
 } // onRequestPermissionsResult(...)

 
 /**
  * Back from the settings screen: if writing is now allowed and an action is pending, it continues
  * to the storage-permission step with the saved values; otherwise the pending action is dropped.
  */
 @Override
 public void onActivityResult( int requestCode, int resultCode, Intent data )
 {
  switch ( requestCode )
  {
   case REQUEST_WRITE_SETTINGS:
    if ( canWriteSettings() )
    {
     if ( pendingPermissionType != -1 && pendingTrackIndex != -1 )
     {
      requestSaveAction( pendingPermissionType, pendingTrackIndex );
     }
    }
    else
    {
     pendingPermissionType = -1;
     pendingTrackIndex = -1;
    }
    break;

   default:
    break;
  }
  super.onActivityResult( requestCode, resultCode, data );
 } // onActivityResult (...)
 
 @Override
 public void onBackPressed()
 {
  super.onBackPressed();
 }
 
 @Override
 protected void setContentView()
 {
  setContentView( R.layout.audio_main );
 }

 @Override
 protected String getActivityTitleForAnalytics()
 {
  return getString( R.string.Audio616643_activity_title );
 }

 @Override
 protected String getActivityTypeForAnalytics() { return "Audio"; }

 @Override
 public String[] getParentClassNamesArray()
 {
  return getResources().getStringArray( R.array.activity_000_classes );
 }

 @Override
 protected boolean isDetailActivity() { return false; }

 @Override
 protected boolean isParentReachable() { return parentNavigator.isParentReachable( this, "material" ); }

 @Override
 public Object onRetainCustomNonConfigurationInstance()
 {
  retaining = true;
  return super.onRetainCustomNonConfigurationInstance();
 }

 /**
  * Cancels any info fetch and drops the service reference; the service was already unbound in
  * onStop.
  */
 @Override
 public void onDestroy()
 {
  if ( infoLoader != null )
  {
   infoLoader.cancel( true );
   infoLoader = null;
  }
  infoItem = null;
  audioService = null;
  super.onDestroy();
 }

 @Override
 protected void onUserLeaveHint() {
  
 }
}
