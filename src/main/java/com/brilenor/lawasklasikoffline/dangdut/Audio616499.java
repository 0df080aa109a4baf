/*
 * Plays a fixed list of audio tracks on one screen. The list is built from resource arrays, or
 * loaded and expanded through Audio616499_PlaylistManager, then shown in a RecyclerView and handed
 * to a bound AudioService, while a bound AudioCacheService tracks cached copies. Between onStart
 * and onStop the screen binds both services and listens to local broadcasts that drive the seek
 * bar, times, title and play/pause buttons. The playlist field is kept in step with the service's
 * list whenever either side connects or a new list arrives. Track-info and ringtone requests pass
 * through numbered dialogs, permission prompts and background tasks whose pending state lives in
 * fields.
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's selection and
 * context-menu listener; refreshList passes this activity to the adapter for both roles.
 */
public class Audio616499 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616499_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean initialized = true;
    /**
     * Used only for the share text fallback label; stays -1 until onCreate asks ContentHelper for
     * an id.
     */
    int contentId = -1;

    /**
     * Brings each cached playlist entry in line with the files on disk and with the audio service,
     * with doInBackground running off the UI thread. The activity field must be set before
     * execute, as cacheConnection does. doInBackground returns whether any entry was changed, and
     * onPostExecute redraws the list only then and only when the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio616499 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled() && changed) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true by each branch that calls setItemFlag or setItemState, so an untouched
            // cache causes no redraw.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifi = ConnectivityUtil.isWifi();
                boolean online = ConnectivityUtil.isOnline();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and playingThisPlaylist is false, so any entry still marked PLAYING or
                    // STREAMING is set to STOPPED below.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the walk between two items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while cacheFileExists holds:
                                // wifi is true, the entry has a non-empty file name and that file
                                // exists at getFilePath. Otherwise the pin is cleared and changed
                                // is set.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when its file passes
                                    // the same test and is reset to NONE when it does not; either
                                    // way the list needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cacheFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries get a download request only while online, and
                                // only for items that are cacheable and not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && ((!playingThisPlaylist || !currentTrack))) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED when paused, and no change when the
                            // service is stopped, because state then stays null. This step runs
                            // whether or not hasItem was true for the entry.
                            if (playingThisPlaylist && currentTrack) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if (state != null) {
                                    activity.cacheService.setItemState(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and file checks run; queued and play
                    // states are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cacheFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service's playlist is
     * this screen's list, as checked by isPlayingThisPlaylist. Broadcasts about another playlist
     * are dropped, so this screen keeps showing its idle state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.STATE");
                    intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant; valueOf
                    // throws for a null or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the service's now-playing text and the pause button at
                        // once, and resets the seek bar and current time to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        }
                        // Paused starts the blinker, which flips the current-time label on each
                        // run until stopTitleBlink makes it visible again.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Stopped looks the seek bar up again if onStop cleared it, resets
                        // progress and time, and blanks the title unless it already shows
                        // no_track, so that text survives a stop.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // After any state change the adapter is notified so every row is rebound with
                    // the new playback state; recyclerView is used without a null check here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text becomes no_track. While the service is stopped, any
                    // other text becomes an empty title unless no_track is already shown, matching
                    // the Stopped case above.
                    String nowPlayingText = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the outcomes of the load, expand and save requests sent to
     * Audio616499_PlaylistManager. Only LOADED and EXPANDED bring a new list, which is read from
     * Audio616499_PlaylistManager.getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded || "com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist yet
                // or holds one that isSameAs the old list, so the new list is handed to the
                // service further down.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored or current modes are captured first and written onto the loaded list,
                // so a list read from file cannot override the user's shuffle and repeat choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio616499_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Starts true so a service without a playlist takes the new one; it turns
                        // false only when the service's list is neither equal to nor the same list
                        // as the new one, and then the service keeps its own list.
                        boolean matchesIds = true;
                        if (servicePlaylist != null) {
                            boolean matches = servicePlaylist.isEqualTo(playlist);
                            if (!matches) {
                                matchesIds = servicePlaylist.isSameAs(playlist);
                                if (matchesIds) {
                                    // When the service's index no longer points at its current
                                    // item, that item is looked up in the new list, first as an
                                    // item and then by uri. Example: service index 4, but its
                                    // current track sits at 2 in the reloaded list, so indexOf
                                    // gives 2 and setCurrentIndex(2) follows. If neither lookup
                                    // finds it, index is -1 and isValidIndex leaves the new list's
                                    // index as it was.
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        index = serviceItem != null ? playlist.indexOf(serviceItem) : -1;
                                        if (index == -1 && serviceItem != null) {
                                            index = playlist.indexOf(serviceItem.uri);
                                        }
                                    }

                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }
                            }

                            if (matchesIds) {
                                // The service's playback state is copied so the new list reports
                                // the same Playing, Paused or Stopped state.
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if (matchesIds) {
                            audioService.setPlaylist(playlist);
                            audioService.playlistIndex = 0;
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // Only a LOADED list is saved straight back through savePlaylistState,
                    // carrying the captured modes.
                    if (loaded) {
                        savePlaylistState();
                    }

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    if (loaded) {
                        refreshPlaybackUi();
                        if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                // expandPlaylist starts the refresh animation, and among the list outcomes only
                // EXPANDED stops it here.
                if (!loaded) {
                    stopRefreshAnimation();
                }
            } else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list could not be loaded, the list is rebuilt from the resource
                // arrays through expandPlaylist.
                expandPlaylist();
            } else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set only in onServiceConnected; bindRequested marks a bind still in flight,
     * so onStart does not bind twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2), filled by showTrackInfo or the info callbacks and
     * saved to and restored from the instance state, so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request, as menu group 1, 2 or 3
     * and a track index, across the storage-permission prompt and the write-settings screen; -1
     * means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; saved as
     * GettingTrackInfo and read back in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled with cancel(true) when the progress dialog is cancelled or
     * the screen is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    volatile String lastBadHtml; // The last URL that returned errors.
    /**
     * True while the track info dialog is meant to be open; updateTrackInfoViews fills views only
     * then, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF; // White, 87% alpha
    private int mutedColor = 0xDFFFFFFF;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * True when the resource arrays describe a list that needs expanding; such a list is loaded,
     * saved and refreshed through Audio616499_PlaylistManager instead of being built directly.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * The last text put in the title; compared with the no_track string to decide whether a new
     * title may replace it.
     */
    private String statusText;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * refreshPending means an animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu starts it; needsRefresh decides whether the refresh item stays in the
     * menu at all.
     */
    private boolean refreshPending;
    private boolean needsRefresh;
    /**
     * Its isParentReachable ignores the style argument and checks whether the first class in
     * getParentClassNamesArray loads as an Activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The visibility the blinker sets on its next run: true shows the current-time label, false
     * hides it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Bound to the thread that creates the activity; dialog changes from fetch results are posted
     * through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1; refreshList or the audio connection plays
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AdTracker adTracker;

    /**
     * Builds the share text for an item: the title followed by whichever of album, artist and year
     * exist in parentheses, then the uri when the item is shareable, all wrapped in the
     * listening_to string. Example: title Song, album A, year 1990 and no artist give Song (A,
     * 1990). Without a title only the uri is used, and a null item gives an empty song text.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String songText = "";
        String title = audioItem != null ? audioItem.title : null;
        String album = audioItem != null ? audioItem.album : null;
        String artist = audioItem != null ? audioItem.artist : null;
        String year = audioItem != null ? audioItem.year : null;
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    songText = title + " (";
                    if (hasAlbum) {
                        songText += album;
                        if (hasArtist) {
                            songText += ", " + artist;
                        }
                        if (hasYear) {
                            songText += ", " + year;
                        }
                    } else if (hasArtist) {
                        songText += artist;
                        if (hasYear) {
                            songText += ", " + year;
                        }
                    } else if (hasYear) {
                        songText += year;
                    }
                    songText += ")";
                } else {
                    songText = title;
                }
                if (audioItem.isShareable()) {
                    if (songText.length() > 0) {
                        songText += " ";
                    }
                    songText += audioItem.uri;
                }
            } else {
                String curi = audioItem.uri;
                if (curi != null && curi.length() > 0) {
                    songText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, songText);
    }

    /**
     * ringtoneType here is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code, so onRequestPermissionsResult can map the answer back. Without
     * storage write permission it asks, first through a rationale dialog when the platform says
     * one should be shown. With the permission held it starts at once and clears the pending
     * request.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (show) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with pendingRequestCode, which still holds this call's
                                // group when the button is pressed.
                                ActivityCompat.requestPermissions(Audio616499.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling drops the pending request, so a later
                                // permission answer finds nothing to act on.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio616499_PlaylistManager to load the saved playlist file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. Outcomes under the manager's action names are handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.action.LOAD", null, this, Audio616499_PlaylistManager.class);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616499_playlist.json");
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields of a live stream from fetched metadata and swaps the progress dialog
     * (3) for the track info dialog (2). The pending fetch is cleared at once, while the fields
     * and dialogs are changed inside a Runnable posted to the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String status;
                    // A null or empty result leaves only the title and description. Otherwise the
                    // song title goes below the item title after a blank line, for example Radio
                    // X, two line separators, then Some Song. The status lines give online state,
                    // current and unique listeners, peak, maximum and bitrate.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + result.getSongTitle() : audioItem.title;
                        status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Reset so a new dialog opens at the top; onSaveInstanceState records the real
                    // offset only while the dialog is open.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor. SEQUENTIAL and any other
     * mode reset the shuffle icon and tint it with mutedColor, so the accent colour marks an
     * active mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
                    switch (shuffleMode) {
                        case SEQUENTIAL:
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                            button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case SHUFFLE:
                            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                            break;
                        default:
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                            button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                            break;
                    }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * SHUFFLE is chosen. It then updates the indicator, stores the mode name under PLAYLIST_MODE
     * and shows message when it is non-empty. The service's list is shuffled only when there is no
     * local list or servicePlaylist.matches(playlist) is false.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending in
     * accentColor; OFF and any other mode show the repeat icon in mutedColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
                    switch (repeatMode) {
                        case OFF:
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case ONE_TRACK:
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case ALL_TRACKS:
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                            break;
                        default:
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                            break;
                    }
        }
    }

    /**
     * Pushes the mode to the service and the local list, updates the indicator and stores the mode
     * under REPEAT_MODE, where getStoredRepeatMode reads it. The toast appears only for a
     * non-empty message, so the menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
            updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener runs when the dialog is cancelled instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service is
     * playing this list. The buttons are looked up lazily, and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when data is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri differs.
     */
    private boolean differsFromLastBad(String data) {
        return data != null && !data.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system write-settings screen for this package under request code 50
     * and keeps the ringtone request in the pending fields, so onActivityResult can resume it.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brilenor.lawasklasikoffline.dangdut"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast instance and only changes its text, so a new message replaces the old one;
     * null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives accentColor and mutedColor and applies them to the controls. With -1 the accent
     * comes from the theme named by the toolbar_theme attribute through ThemeUtils.colorOf, and
     * keeps its default when no such theme resolves. Any other value becomes the accent directly.
     * mutedColor starts equal to the accent and becomes ThemeUtils.tint of it when a toolbar theme
     * exists.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, toolbarTheme));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }

        mutedColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mutedColor = ThemeUtils.tint(ThemeUtils.themeFor(this, toolbarTheme), accentColor);
        }

        // The play, pause, previous and next icons and the title and time labels take the accent.
        // The shuffle and repeat indicators take the muted colour, which the indicator updates
        // later replace for active modes.
        ImageView pops = (ImageView) findViewById(R.id.play);
        if (pops != null) {
            pops.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        pops = (ImageView) findViewById(R.id.pause);
        if (pops != null) {
            pops.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        pops = (ImageView) findViewById(R.id.prev);
        if (pops != null) {
            pops.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        pops = (ImageView) findViewById(R.id.next);
        if (pops != null) {
            pops.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * ringtoneType here is a RingtoneManager type. The checks run in order: external storage
     * mounted, playlist present, valid index, not a live stream, and for TYPE_RINGTONE only, a
     * device with telephony. The first failing check shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = playlist != null ? (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null) : null;
            if (playlist != null) {
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timecode) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timecode);
        }
    }

    /**
     * Makes trackIndex current in the local list, hands the list to the service and starts the
     * service's play action with TRACK_INDEX; nothing happens without a service object. The item
     * is read from the adapter only to confirm the index exists, so recyclerView must be set.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio616499.this, audioService.getClass());
                intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null; // Force a total refresh.

                // When the service object is known but no longer bound, bindService is called with
                // the same play intent, and onServiceConnected refreshes the UI later; otherwise
                // the UI is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String timecode) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timecode);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value, so callers must pass a type, not a menu group.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved in
     * instance state and compared by later title updates.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Builds a playlist from an expander carrying this screen's id, modes and owner class, without
     * resource data, and registers it as the manager's current playlist. It then asks the manager
     * to fill it from the four resource arrays and save it to Audio616499_playlist.json. The
     * refresh animation starts here and stops on EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616499_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio616499/playlist_2";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();
        Audio616499_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616499_track_files);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616499_track_titles);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616499_track_descriptions);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616499_track_types);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616499_playlist.json");
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the PlaylistAdapter on the first call and otherwise swaps the list into the existing
     * adapter, then scrolls back to the saved position. A requested autoplay track is played only
     * when the service is stopped, or paused on another playlist. The request is cleared either
     * way, so it is acted on at most once.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616061));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayFirst = false;
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Player preferences under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE; the list
     * position uses getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.brilenor.lawasklasikoffline.dangdut.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to the list's mode, then the service's, then OFF only when getStoredRepeatMode
     * returns null. Because a missing key already yields OFF, the stored value wins whenever
     * preferences are available.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same fallback order as for the repeat mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf needs the stored text to be a RepeatMode constant name, the form setRepeatMode
     * writes.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * list's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a local list both exist and isSameAs reports them as the same
     * list; most playback UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API level M no runtime grant is needed, so Settings.System.canWrite is asked only on
     * newer versions.
     */
    private boolean canWriteSettings() {
        boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!canWrite) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device counts as able to ring when no TelephonyManager is returned or its phone type is
     * not PHONE_TYPE_NONE.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh menu item is not created yet, refreshPending records the request and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again on each call because onStop clears it. When the service plays this list, a position or
     * duration of -1 shows as 0:00, and progressUpdater is scheduled one second out while playing.
     * Otherwise the controls are disabled and reset to the no_track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is shown or it
                    // reads no_track, so an error text set by the ERROR broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is playing; setProgress calls
                // from the code arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager through its static current-playlist slot, which is set
     * before the service is started, and asks it to save the list to Audio616499_playlist.json.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.action.SAVE", null, this, Audio616499_PlaylistManager.class);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616499_playlist.json");
        Audio616499_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the current-time label visible; does nothing until the label
     * has been looked up.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu item ids carry the track index and group ids pick the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected decodes. The ringtone entry
     * appears only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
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
     * Reachable when the first name in activity_000_classes loads as an Activity class;
     * AndromoActivity.onCreate uses the result to show the Up arrow.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. With the grant now held, the saved
     * ringtone request is retried through setRingtoneWithPermission, which next checks the storage
     * permission; without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service and plays its current index, or 0 without a
     * list; pause and stop send the service's actions. Previous and next go through the service
     * only when it is playing this list; otherwise they just move the local list's current index
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio616499.this, audioService.getClass());
                    intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio616499.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio616499.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio616499.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio616499.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF; each change is announced with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The group id chooses the action and the item id is the track index, so index 0 is valid; an
     * item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int trackIndex = menuItemIndex;
            boolean handled = true;
            switch (item.getGroupId()) {
                case 1:
                case 2:
                case 3: {
                    int group = item.getGroupId();
                    // The chosen sound kind must still be enabled. Without write-settings access
                    // the user is sent to grant it first; with it, the storage-permission step
                    // follows.
                    if (group == 1 ? ringtoneEnabled : group == 2 ? notificationEnabled : alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(group, trackIndex);
                        } else {
                            requestWriteSettings(group, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The content label fallback applies only when formatNowPlaying
                                // returns empty text.
                                String extraText = formatNowPlaying(audioItem);
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to, ContentHelper.getContentLabel(this, contentId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 11 downloads a cacheable, non-live track and plays it afterwards. A PLAY
                // intent for AudioService, holding the track index, playlist id, manager prefix,
                // title and a pending playlist-load intent, is wrapped in a PendingIntent. That
                // goes to the cache service, or to an AUTOPLAY DOWNLOAD intent when the cache
                // service is not bound. Each PendingIntent gets its own request code from
                // IdGenerator.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            PendingIntent receiverIntent;
                            int replyCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.PLAY", null, Audio616499.this, AudioService.class);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio616499_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TITLE", title);
                            }

                            Intent playlistIntent = Audio616499_PlaylistManager.createLoadIntent(Audio616499.this, "Audio616499_playlist.json");
                            PendingIntent pendingPlaylistIntent = PendingIntent.getService(Audio616499.this, IdGenerator.next(), playlistIntent, 0);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                            receiverIntent = PendingIntent.getService(Audio616499.this, replyCode, intent, 0);
                            if (receiverIntent != null) {

                                if (cacheService != null) {
                                    cacheService.downloadAudio(selectedItem.uri, false, true, receiverIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT", receiverIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Group 12 only requests the download, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            Intent serviceIntent;
                            if (cacheService != null) {
                                cacheService.requestDownload(selectedItem.uri);
                            } else {
                                serviceIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 play the track; 16 and 17 pause or stop it only when it is the
                // current track of the list the service is playing.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio616499.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio616499.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Group 18 rewinds: the current track is sought to 0 and its cache index reset.
                // For any other track only the cache index is reset, and the rows redraw only when
                // something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemIndex(playlist.getItemKey(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemIndex(playlist.getItemKey(trackIndex), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached copy directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Group 6 records the item and opens the progress dialog; the fetch itself starts
                // in onPrepareDialog for id 3.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved dialog and title state, then obtains the
     * playlist. It is either built directly from the resource arrays or, when expandable, loaded
     * through Audio616499_PlaylistManager, whose results reach PlaylistManagerReceiver once
     * onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616499_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of assigning
            // one.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton lastButton = (ImageButton) findViewById(R.id.prev);
        if (lastButton != null) {
            lastButton.setOnClickListener(this);
        }

        lastButton = (ImageButton) findViewById(R.id.next);
        if (lastButton != null) {
            lastButton.setOnClickListener(this);
        }

        lastButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (lastButton != null) {
            lastButton.setOnClickListener(this);
        }

        lastButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (lastButton != null) {
            lastButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later methods, so the layout must
        // provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (contentId == -1) {
            contentId = ContentHelper.getContentId(this);
        }

        // True when the track info dialog was open or a fetch was pending; it selects a playlist
        // max age of 0 below.
        boolean showingInfo;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is read only on a fresh start, so a recreation does not play the track
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent; the list
        // arrives with that request's broadcast, and the refresh animation resumes if the manager
        // is expanding.
        if (!Audio616499_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio616499_track_types, R.array.Audio616499_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed instead while the info dialog must be
                // refilled. Lists that are not expandable are built synchronously below and shown
                // at once.
                loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio616499/playlist_2";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio616499_track_files, R.array.Audio616499_track_titles,
                        R.array.Audio616499_track_descriptions, R.array.Audio616499_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio616499_track_types, R.array.Audio616499_track_files);
            }
            if (Audio616499_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Colours are first applied with -1, taken from the toolbar theme; onPostCreate later
        // calls onToolbarSwatchReady with colorPrimary.
        applyToolbarColors(-1);

    }
    /**
     * On connect, takes the AudioService from the binder's reference, refreshes the UI and
     * reconciles the two lists. A service with no playlist or an empty one takes this one; one
     * holding the same list makes this screen adopt the service's instance, so both change one
     * object. A pending autoplay track then starts, and the indicators are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) { // Flash the time if paused.
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Here the autoplay track is played without the idle check that refreshList
                // applies; whichever path runs first resets it to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, calls switchCache and mergeAndDelete on the service with the two cache file
     * names, then starts a new CacheSyncTask tied to this activity, which onStop cancels. On
     * disconnect the service reference is dropped, so the menu actions fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio616499_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio616499.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            adTracker = null;
            cacheService = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, hiding it first because
     * titleBlinkOn starts false.
     */
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time to the service's position and reposts itself one second later
     * while the service is playing, so the updates stop by themselves once playback pauses or
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the two managed dialogs. Id 2 is the track info view inside an AlertDialog, filled in
     * onPrepareDialog. Id 3 is an indeterminate progress dialog whose cancel aborts the fetch.
     * trackInfoView is kept so updateTrackInfoViews and onSaveInstanceState can read it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so its
                                // views are no longer refilled or its scroll offset saved.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed instance, so a later showDialog(3)
                        // creates a new one.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar or removed. The refresh item is kept only when
     * needsRefresh, and an animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if(pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave handled false, so the base class also sees them; repeat entries
        // count as handled only when a list exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Share prefers the service's now-playing text plus the uri of a shareable current
            // item. Without a track it formats the list's current item, and with no text at all it
            // falls back to the content label.
            case R.id.share: {
                String extraText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, ContentHelper.getContentLabel(this, contentId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio616499.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The scroll position is saved first so restoreListPosition can return to it when the
            // rebuilt list is shown.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Routes a stream metadata result. A non-empty one fills the info dialog through
     * showTrackInfo; DownloadResult.empty() clears the pending fetch and runs the error runnable
     * directly, not through the handler.
     */
    static void handleDownloadResult(Audio616499 activity, AudioItem item, DownloadResult result) {
        if (result != DownloadResult.empty()) {
            activity.showTrackInfo(item, result);
        } else {
            resetTrackInfo(activity);
            new Audio616499_TrackInfoErrorRunnable(activity).run();
        }
    }

    static void resetTrackInfo(Audio616499 activity) {
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
    }

    static void prepareTrackInfoDialog(Audio616499 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Shows the heading, divider line and text of one section when value is non-empty and hides
     * all three otherwise; all three ids must exist in trackInfoView.
     */
    private static void showTrackInfoSection(Audio616499 activity, int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        activity.trackInfoView.findViewById(headingId).setVisibility(visibility);
        activity.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) activity.trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, only while showingTrackInfo is set and the view
     * exists. An empty title shows track_has_no_title, and each empty section is hidden.
     */
    static void updateTrackInfoViews(final Audio616499 activity) {
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            TextView titleTextView = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
            }
            showTrackInfoSection(activity, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
            showTrackInfoSection(activity, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
            showTrackInfoSection(activity, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
            showTrackInfoSection(activity, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
            View descriptionHeading = activity.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = activity.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) activity.trackInfoView.findViewById(R.id.description_text);
            if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(activity.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after this preparation returns,
                        // restoring the offset saved in onSaveInstanceState.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, activity.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For id 3, starts the info fetch for pendingItem and keeps the task so it can be cancelled.
     * Live streams use a Downloader unless the uri equals lastBadHtml, assets use AssetInfoTask,
     * and other items use ChannelInfoTask. Without a pending item the error runnable is posted
     * instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                updateTrackInfoViews(this);
                break;
            }
            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            Audio616499_MetadataResultListener callback = new Audio616499_MetadataResultListener(this, item);
                            Downloader timer = new Downloader(callback);
                            pendingInfoTask = timer;
                            timer.execute(new String[]{item.uri});
                        } else {
                            // A stream whose uri last failed is shown without metadata instead of
                            // being fetched again.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio616499_TrackInfoDialogListener fileCallback = new Audio616499_TrackInfoDialogListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(fileCallback);
                            pendingInfoTask = task;
                            try {
                                String assetName = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder, a slash and the uri. For
                                // example, folder songs and uri a.mp3 open songs/a.mp3, and a
                                // missing or empty folder opens the uri alone.
                                assetName = path != null && !"".equals(path) ? path + "/" + assetName : assetName;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio616499_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            ChannelInfoTask channelTask = new ChannelInfoTask(fileCallback);
                            pendingInfoTask = channelTask;
                            channelTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio616499_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu item that matches the current mode; any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks the Off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups used by setRingtoneWithPermission and map to
     * the three RingtoneManager types. The pending request is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: resumes the ad manager, then reads the manager's status. EXPANDED
     * calls expandPlaylist again, and SAVED reloads the list with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio616499_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Stale after 24 hours.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back, so the two must change together; the
     * scroll offset is captured only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        outBundle.putBoolean("NeedRefreshAction", needsRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is in flight, binds
     * the cache service, and registers the three receivers on the local broadcast manager, each at
     * most once; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.START", null, Audio616499.this, AudioService.class);
            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's return value, so a failed bind is tried again
            // on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616499.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, stops blinking,
     * unbinds both services and unregisters the receivers. It also clears the cached title and
     * seek bar views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio616499_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopTitleBlink();
        // bindRequested covers a bind whose connection has not arrived yet, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * AndromoActivity.onPostCreate calls this with the theme's colorPrimary and -1. The first
     * colours the music controls background, and the second makes applyToolbarColors take the
     * accent from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * onCreate looks up the toolbar, recycler, control stub and ad layout in this layout, and the
     * recycler is used without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
